/*
 * Shows the settings screen: the safe ID alias, which can be tapped to share it, the app version,
 * and three switches for offline upload, offline favorites and two-factor sign-in. Each switch is
 * re-read from the robot tasks or the session by its update method, which detaches the switch's
 * listener while setting the checked state so that only user toggles reach the listeners. The two
 * offline listeners call the robot tasks and share favoritesCallback, which re-syncs both offline
 * switches. The two-factor listener turns two-factor off directly; to turn it on it first runs
 * MobileRegistrationActivity, and onActivityResult sends the request once that screen returns OK.
 */
package com.dorvovex.docsafe.ui.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.ent.docsafe.R;

import unnamed.DocsafeError;
import unnamed.LoginTasks;
import unnamed.RobotConnection;
import unnamed.ServiceTaskBase;

public final class SettingsActivity extends SessionBaseActivity implements View.OnClickListener {
    private TextView versionView;
    private TextView docsafeIdView;
    private SwitchCompat offlineFavoritesSwitch;
    private SwitchCompat twoFactorSwitch;
    private SwitchCompat offlineUploadSwitch;

    @Inject
    private LoginTasks settingsService;

    @Override
    protected final void onSessionInit() {
        docsafeIdView.setText(sessionProvider.getSession().getSafeIdAlias());
        docsafeIdView.setOnClickListener(this);
        versionView.setText(backendUris.getAppVersionName());

        final RobotConnection connection = robotTasks.getRobotConnection();
        // When a robot connection exists for a different safe alias, both offline options are
        // hidden; with no connection they stay visible.
        if (connection != null && !connection.getSafeIdAlias().equals(sessionProvider.getSession().getSafeIdAlias())) {
            findViewById(R.id.settings_offline_upload_container).setVisibility(View.GONE);
            findViewById(R.id.settings_favorite_download_container).setVisibility(View.GONE);
        }
        // For an MP-type safe only the favorites option is hidden, which matches
        // isOfflineFavoritesEnabled always being false for such a safe.
        if (sessionProvider.getSession().isMpSafeType()) {
            findViewById(R.id.settings_favorite_download_container).setVisibility(View.GONE);
        }
        refreshSwitches();
    }

    @Override
    protected final void onSessionRefresh() {
        super.onSessionRefresh();
        refreshSwitches();
    }

    private void refreshSwitches() {
        updateUploadSwitch();
        updateFavoritesSwitch();
        updateTwoFactorSwitch();
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setAppBarTitle(getString(R.string.more_view_navigation_title));
        versionView = (TextView) findViewById(R.id.settings_version);
        docsafeIdView = (TextView) findViewById(R.id.settings_docsafe_id);
        offlineFavoritesSwitch = (SwitchCompat) findViewById(R.id.switch_favorites_offline);
        twoFactorSwitch = (SwitchCompat) findViewById(R.id.switch_2fa);
        offlineUploadSwitch = (SwitchCompat) findViewById(R.id.switch_offline_functionalities);
        siteCatalystHelper.trackPage("settings");
    }

    @Override
    public final void onClick(final View v) {
        uiHelper.share(this, sessionProvider.getSession().getSafeIdAlias());
    }

    private void updateUploadSwitch() {
        final boolean isSet = robotTasks.isSafeOfflineAvailable(sessionProvider.getSession());
        // Upload is locked while offline favorites are on, and the favorites switch is locked
        // unless the safe is available offline. Example: an offline-available, non-MP safe with
        // favorites downloaded shows upload checked but locked, and favorites checked and enabled.
        offlineUploadSwitch.setEnabled(!isOfflineFavoritesEnabled());
        // Detaching first keeps setChecked from firing uploadListener and sending a request for a
        // change the user didn't make.
        offlineUploadSwitch.setOnCheckedChangeListener(null);
        offlineUploadSwitch.setChecked(isSet);
        offlineUploadSwitch.setOnCheckedChangeListener(uploadListener);
    }

    private void updateFavoritesSwitch() {
        final boolean isSet = robotTasks.isSafeOfflineAvailable(sessionProvider.getSession());
        offlineFavoritesSwitch.setEnabled(isSet);
        offlineFavoritesSwitch.setOnCheckedChangeListener(null);
        offlineFavoritesSwitch.setChecked(isOfflineFavoritesEnabled());
        offlineFavoritesSwitch.setOnCheckedChangeListener(favoritesListener);
    }

    private void updateTwoFactorSwitch() {
        // Only the exact mode string "2fa" counts as on; any other mode, or null, leaves the
        // switch off.
        final boolean isSet = "2fa".equals(sessionProvider.getSession().getCurrentSafe().getAuthenticationMode());
        twoFactorSwitch.setOnCheckedChangeListener(null);
        twoFactorSwitch.setChecked(isSet);
        twoFactorSwitch.setOnCheckedChangeListener(twoFactorListener);
        // Re-enabled here because twoFactorListener disables the switch until its request or the
        // registration screen comes back.
        twoFactorSwitch.setEnabled(true);
    }

    private boolean isOfflineFavoritesEnabled() {
        return robotTasks.isFavoriteDownloaded(sessionProvider.getSession()) && !sessionProvider.getSession().isMpSafeType();
    }

    private final CompoundButton.OnCheckedChangeListener favoritesListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Both offline switches are locked during the request; favoritesCallback re-enables
            // them through the update methods in either outcome.
            offlineFavoritesSwitch.setEnabled(false);
            offlineUploadSwitch.setEnabled(false);
            showProgress();
            robotTasks.setFavoriteOffline(isChecked, favoritesCallback);
            if (isChecked) {
                siteCatalystHelper.trackProcessSelected("enableOfflineFavorites");
            } else {
                siteCatalystHelper.trackProcessDeselected("enableOfflineFavorites");
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener uploadListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            offlineFavoritesSwitch.setEnabled(false);
            offlineUploadSwitch.setEnabled(false);
            showProgress();
            // Shares the favorites callback, since either outcome re-syncs both offline switches.
            robotTasks.setOfflineSync(isChecked, favoritesCallback);
            if (isChecked) {
                siteCatalystHelper.trackProcessSelected("enableOfflineUpload");
            } else {
                siteCatalystHelper.trackProcessDeselected("enableOfflineUpload");
            }
        }
    };

    private final ServiceTaskBase.SuccessCallback favoritesCallback = new ServiceTaskBase.SuccessCallback() {
        @Override
        public void onSuccess() {
            hideProgress();
            updateUploadSwitch();
            updateFavoritesSwitch();
        }

        @Override
        public void onError(final DocsafeError error) {
            hideProgress();
            // The update calls that follow reset the switches to the stored state, which undoes
            // the user's toggle on screen when the request fails.
            SettingsActivity.super.onError(error);
            updateUploadSwitch();
            updateFavoritesSwitch();
        }
    };

    private final ServiceTaskBase.SuccessCallback twoFactorCallback = new ServiceTaskBase.SuccessCallback() {
        @Override
        public void onSuccess() {
            hideProgress();
            updateTwoFactorSwitch();
        }

        @Override
        public void onError(final DocsafeError error) {
            hideProgress();
            SettingsActivity.super.onError(error);
            updateTwoFactorSwitch();
        }
    };

    private final CompoundButton.OnCheckedChangeListener twoFactorListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            twoFactorSwitch.setEnabled(false);
            showProgress();
            // Progress stays up while the registration screen is open, and is hidden later by
            // onActivityResult or twoFactorCallback.
            if (isChecked) {
                // enabling two-factor requires a registered mobile number first
                final Intent registerIntent = new Intent(SettingsActivity.this, MobileRegistrationActivity.class);
                startActivityForResult(registerIntent, 7999);
                siteCatalystHelper.trackProcessSelected("enable2fa");
                siteCatalystHelper.trackProcessStarted("registerMobileNumber");
            } else {
                settingsService.setTwoFactor(false, twoFactorCallback);
                siteCatalystHelper.trackProcessDeselected("enable2fa");
            }
        }
    };

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel, re-syncs the switch to the current method without
        // sending a request, and hides the progress shown by the listener.
        if (requestCode == 7999 && resultCode == Activity.RESULT_OK) {
            settingsService.setTwoFactor(true, twoFactorCallback);
        } else {
            hideProgress();
            updateTwoFactorSwitch();
        }
    }
}
