package com.dorvovex.docsafe.ui.activities.home;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.google.inject.Inject;
import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.activities.documents.DocumentListActivity;
import com.dorvovex.docsafe.ui.activities.documents.NewDocumentActivity;
import com.dorvovex.docsafe.ui.activities.login.LoginActivity;
import com.dorvovex.docsafe.ui.activities.manage.ManageFoldersActivity;
import com.dorvovex.docsafe.ui.activities.manage.ManageLabelsActivity;
import com.dorvovex.docsafe.ui.activities.notifications.NewsActivity;
import com.dorvovex.docsafe.ui.activities.notifications.NotificationActivity;
import com.dorvovex.docsafe.ui.activities.passwords.PasswordListActivity;
import com.dorvovex.docsafe.ui.activities.qrcode.PortalPairingActivity;
import com.dorvovex.docsafe.ui.activities.settings.InfoDetailActivity;
import com.dorvovex.docsafe.ui.activities.settings.SettingsActivity;
import com.dorvovex.docsafe.ui.dialogs.ConfirmationDialog;
import com.dorvovex.docsafe.ui.helper.ChooserNavigator;
import com.dorvovex.docsafe.ui.helper.FontHelper;
import com.dorvovex.docsafe.ui.helper.NavigationHelper;
import com.dorvovex.docsafe.ui.helper.PermissionUtils;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import java.util.Iterator;

import unnamed.DocsafeError;
import unnamed.NewItemType;
import unnamed.SafeModel;
import unnamed.Safe;
import unnamed.ServiceTaskBase;
import unnamed.SessionTasks;

/**
 * Home screen: menu buttons enabled by session state and role, unread badges, a switcher for the
 * user's other safes, logout, QR pairing scan and handling of shared content.
 */
public final class HomeActivity extends SessionBaseActivity {
    /**
     * True while a safe switch is in progress. updateSafeSwitcher does nothing while it is set.
     */
    boolean loading;
    private TextView safeNameView;
    private View safeInfoHeader;
    private View documentsButton;
    private View notificationsButton;
    private View passwordsButton;
    private View settingsButton;
    private View newsButton;
    private View foldersButton;
    private View labelsButton;
    private View helpButton;
    private View serviceButton;
    private View loginTopButton;
    private View logoutButton;
    private View loginButton;
    private View qrCodeButton;
    View progressView;
    private ScrollView scrollView;
    private View fab;
    private View safeChangeTitle;
    ViewGroup safeChangeContainer;
    @Inject
    private ChooserNavigator chooserNavigator;
    @Inject
    private UserPreferences userPreferences;
    @Inject
    SessionTasks sessionTasks;
    /**
     * Runs after the session refresh that follows picking a safe in the switcher.
     */
    ServiceTaskBase.SuccessCallback switchSafeCallback = new ServiceTaskBase.SuccessCallback() {
        @Override
        public final void onSuccess() {
            HomeActivity.this.showLoading(R.string.login_status_2);

            String currentSafeCryptoMode = HomeActivity.this.sessionProvider.getSession().getCurrentSafe().getSafeCryptoMode();
            String currentSafeRACryptoMode = HomeActivity.this.sessionProvider.getSession().getCurrentSafe().getRoleAssignmentCryptoMode();

            // The branch depends on the pair (safe crypto mode, role assignment crypto mode).
            // "mc"/"mc" sends the passphrase first. "mp"/"mc" shows a hint and rolls the switch
            // back. "mp"/"mp" and "mc"/"mp" open the next screen directly. Any other pair starts
            // no navigation here.
            if (currentSafeCryptoMode.equals("mc") && currentSafeRACryptoMode.equals("mc")) {
                // This is read before sendPassphrase runs, so the choice below uses the
                // isChanging() state from before that call.
                final boolean isQsAlreadyCreated = HomeActivity.this.sessionProvider.getSession().isChanging();
                HomeActivity.this.sessionTasks.sendPassphrase(null, new ServiceTaskBase.SuccessCallback() {
                    @Override
                    public final void onSuccess() {
                        // When false, the safe is only reloaded. When true, the screen from
                        // buildIntent opens as a safe switch and its result returns under request
                        // code 6552.
                        if (!isQsAlreadyCreated) {
                            HomeActivity.this.reloadSafe();
                        } else {
                            HomeActivity.this.progressView.setVisibility(View.VISIBLE);
                            Intent intent = HomeActivity.this.navigationHelper.buildIntent(HomeActivity.this.sessionProvider.getSession(), false, HomeActivity.this);
                            if (intent != null) {
                                intent.putExtra("EXTRA_IS_SAFE_SWITCH", true);
                                HomeActivity.this.startActivityForResult(intent, 6552);

                            }
                        }

                    }

                    @Override
                    public final void onError(DocsafeError error) {
                        HomeActivity.this.resetAndReload();
                        // This calls the base class handler directly, so this class's onError
                        // override, which hides progressView, does not run.
                        HomeActivity.super.onError(error);
                    }
                });
            } else if (!currentSafeCryptoMode.equals("mc") || !currentSafeRACryptoMode.equals("mp")) {
                if (currentSafeCryptoMode.equals("mp") && currentSafeRACryptoMode.equals("mc")) {
                    HomeActivity.this.uiHelper.showErrorDialog(HomeActivity.this.getString(R.string.home_safe_change_passphrase_create_hint), HomeActivity.this);
                    HomeActivity.this.resetAndReload();
                } else if (currentSafeCryptoMode.equals("mp") && currentSafeRACryptoMode.equals("mp")) {
                    HomeActivity.this.progressView.setVisibility(View.VISIBLE);
                    Intent intent = HomeActivity.this.navigationHelper.buildIntent(HomeActivity.this.sessionProvider.getSession(), false, HomeActivity.this);
                    if (intent != null) {
                        intent.putExtra("EXTRA_IS_SAFE_SWITCH", true);
                        HomeActivity.this.startActivityForResult(intent, 6552);
                    }
                }

            } else {
                HomeActivity.this.progressView.setVisibility(View.VISIBLE);
                Intent intent = HomeActivity.this.navigationHelper.buildIntent(HomeActivity.this.sessionProvider.getSession(), false, HomeActivity.this);
                if (intent != null) {
                    intent.putExtra("EXTRA_IS_SAFE_SWITCH", true);
                    HomeActivity.this.startActivityForResult(intent, 6552);
                }
            }

            // This runs after every success branch, including the "mc"/"mc" path while the
            // passphrase call is still pending.
            HomeActivity.this.siteCatalystHelper.trackProcessConfirmed("switchSafe");

        }

        @Override
        public final void onError(DocsafeError error) {
            HomeActivity.this.resetAndReload();
            // Same as above: the base handler is called directly, skipping this class's onError
            // override.
            HomeActivity.super.onError(error);
        }
    };
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (v.equals(HomeActivity.this.documentsButton)) {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, DocumentListActivity.class));
            } else if (v.equals(HomeActivity.this.passwordsButton)) {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, PasswordListActivity.class));
            } else if (v.equals(HomeActivity.this.notificationsButton)) {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, NotificationActivity.class));
            } else if (v.equals(HomeActivity.this.settingsButton)) {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
            } else if (v.equals(HomeActivity.this.newsButton)) {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, NewsActivity.class));
            } else if (v.equals(HomeActivity.this.foldersButton)) {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, ManageFoldersActivity.class));
            } else if (v.equals(HomeActivity.this.labelsButton)) {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, ManageLabelsActivity.class));
            } else if (v.equals(HomeActivity.this.serviceButton)) {
                // The service and help pages load the base URL plus a path from resources, and
                // they need a network connection.
                if (HomeActivity.this.networkStatus.isNetworkAvailable()) {
                    Intent intent = new Intent(HomeActivity.this, InfoDetailActivity.class);
                    intent.putExtra("more_url", HomeActivity.this.backendUris.getBaseUrl() + HomeActivity.this.getString(R.string.more_table_section_settings_item_service_description_content_url));
                    intent.putExtra("more_title", HomeActivity.this.getString(R.string.more_table_section_information_item_service_description_title));
                    intent.putExtra("sica_page", "service");
                    HomeActivity.this.startActivity(intent);
                } else {
                    UiHelper.showNoConnectionDialog(HomeActivity.this);
                }
            } else if (v.equals(HomeActivity.this.helpButton)) {
                if (HomeActivity.this.networkStatus.isNetworkAvailable()) {
                    Intent intent = new Intent(HomeActivity.this, InfoDetailActivity.class);
                    intent.putExtra("more_url", HomeActivity.this.backendUris.getBaseUrl() + HomeActivity.this.getString(R.string.more_table_section_settings_item_help_content_url));
                    intent.putExtra("more_title", HomeActivity.this.getString(R.string.more_table_section_information_item_help_title));
                    intent.putExtra("sica_page", "help");
                    HomeActivity.this.startActivity(intent);
                } else {
                    UiHelper.showNoConnectionDialog(HomeActivity.this);
                }
            } else if (v.equals(HomeActivity.this.loginTopButton)) {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, LoginActivity.class));
            } else if (v.equals(HomeActivity.this.loginButton)) {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, LoginActivity.class));
            } else if (v.equals(HomeActivity.this.logoutButton)) {
                // This purpose string must match the one checked in onConfirmed, which performs
                // the logout.
                ConfirmationDialog dialog = ConfirmationDialog.newInstance(R.string.app_name, "PURPOSE_LOGOUT");
                dialog.setMessageResId(R.string.logout_confirmation_alert_message);
                dialog.setPositiveResId(R.string.generic_button_title_ok);
                dialog.setDefaultNegativeButton();
                dialog.showOnce(HomeActivity.this);
                // The logout is tracked as started here and as confirmed in onConfirmed.
                HomeActivity.this.siteCatalystHelper.trackProcessStarted("logout");
            } else if (v.equals(HomeActivity.this.qrCodeButton)) {
                // When the permission must be requested, the scan starts from
                // onRequestPermissionsResult instead.
                if (PermissionUtils.needsPermissionRequest(HomeActivity.this, Manifest.permission.CAMERA)) {
                    HomeActivity.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 336);
                } else {
                    new IntentIntegrator(HomeActivity.this).initiateScan();
                }
            } else if (v.equals(HomeActivity.this.fab)) {
                // The first argument is true unless the user is both admin and safe owner.
                HomeActivity.this.chooserNavigator.showUploadChooser(!HomeActivity.this.sessionProvider.getSession().isAdmin() || !HomeActivity.this.sessionProvider.getSession().isSafeOwner(), null, null, null);
            }

        }
    };
    private ServiceTaskBase.SuccessCallback logoutCallback = new ServiceTaskBase.SuccessCallback() {
        private void refreshOrLogin() {
            // Both logout outcomes end here. With offline data the session reloads and this screen
            // stays; otherwise the login screen replaces it.
            if (HomeActivity.this.robotTasks.hasOfflineData()) {
                HomeActivity.this.sessionManager.reloadSession();
                HomeActivity.this.scrollView.fullScroll(View.FOCUS_UP);
            } else {
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                HomeActivity.this.finish();
            }

        }

        @Override
        public final void onSuccess() {
            this.refreshOrLogin();
        }

        @Override
        public final void onError(DocsafeError error) {
            this.refreshOrLogin();
        }
    };
    private ServiceTaskBase.SuccessCallback gotoSettingsCallback = new ServiceTaskBase.SuccessCallback() {
        @Override
        public final void onSuccess() {
            ConfirmationDialog dialog = ConfirmationDialog.newInstance(R.string.startup_alert_favorites_offline_title, "PURPOSE_GOTO_SETTINGS");
            dialog.setMessageText(HomeActivity.this.getString(R.string.startup_alert_favorites_offline_text));
            dialog.setPositiveResId(R.string.more_table_section_settings);
            // The prompt counts as shown only when showOnce reports it was displayed. The same
            // dialog follows both success and error of the offline sync request.
            if (dialog.showOnce(HomeActivity.this)) {
                HomeActivity.this.userPreferences.setOfflineOptInShown();
            }

        }

        @Override
        public final void onError(DocsafeError error) {
            ConfirmationDialog dialog = ConfirmationDialog.newInstance(R.string.startup_alert_favorites_offline_title, "PURPOSE_GOTO_SETTINGS");
            dialog.setMessageText(HomeActivity.this.getString(R.string.startup_alert_favorites_offline_text));
            dialog.setPositiveResId(R.string.more_table_section_settings);
            if (dialog.showOnce(HomeActivity.this)) {
                HomeActivity.this.userPreferences.setOfflineOptInShown();
            }

        }
    };

    /**
     * EXTRA_GOTO_LOGIN takes priority over shared content. A shared item (ACTION_SEND) is passed
     * to NewDocumentActivity under request code 76, and this activity finishes.
     */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("EXTRA_GOTO_LOGIN", false)) {
            this.startActivity(new Intent(this, LoginActivity.class));
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Intent newActivityIntent = new Intent(this, NewDocumentActivity.class);
            NavigationHelper.copyIntentData(intent, newActivityIntent);
            this.startActivityForResult(newActivityIntent, 76);
            this.finish();
        }

    }

    /**
     * Reloads the session and restores the safe switcher afterwards. The listener removes itself
     * in both outcomes, so it fires for this reload only.
     */
    final void reloadSafe() {
        this.showLoading(R.string.login_status_4);
        this.sessionManager.addListenerAndReload(new ServiceTaskBase.CompletionCallback() {
            @Override
            public final void onCompletion() {
                HomeActivity.this.sessionManager.removeListener(this);
                // Cleared before onSessionRefresh, because updateSafeSwitcher returns early while
                // loading is true and would not rebuild the rows.
                HomeActivity.this.loading = false;

                // Undoes what a safe-row click set: every row is re-enabled and its spinner
                // hidden.
                for (int i = 0; i < HomeActivity.this.safeChangeContainer.getChildCount(); ++i) {
                    View childAt = HomeActivity.this.safeChangeContainer.getChildAt(i);
                    childAt.setEnabled(true);
                    childAt.setClickable(true);
                    childAt.findViewById(R.id.home_progress).setVisibility(View.GONE);
                }

                HomeActivity.this.onSessionRefresh();
                HomeActivity.this.scrollView.fullScroll(View.FOCUS_UP);
                HomeActivity.this.hideLoading();
            }

            @Override
            public final void onError(DocsafeError error) {
                HomeActivity.this.sessionManager.removeListener(this);
                // loading stays true here; the reloadSafe started by resetAndReload clears it when
                // that reload completes.
                HomeActivity.this.resetAndReload();
                HomeActivity.this.scrollView.fullScroll(View.FOCUS_UP);
                HomeActivity.this.hideLoading();
            }
        });
    }

    /**
     * Used after a failed or cancelled switch: the pending change is cancelled before the reload
     * starts, not after.
     */
    final void resetAndReload() {
        this.sessionProvider.getSession().cancelSafeChange();
        this.reloadSafe();
    }

    /**
     * Builds one row for each safe except the current one. The whole method is skipped while a
     * switch is loading, so the disabled rows and the spinner in the clicked row survive
     * refreshes. The switcher is hidden when there is no token or there is at most one safe.
     */
    private void updateSafeSwitcher() {
        if (!this.loading) {
            SafeModel safeModel = this.sessionProvider.getSession();
            final Safe currentSafe = safeModel.getCurrentSafe();
            if (this.sessionProvider.isTokenEmpty() || safeModel.getSafes().size() <= 1) {
                safeChangeTitle.setVisibility(View.GONE);
                this.safeChangeContainer.setVisibility(View.GONE);
                return;
            }

            // Rows from the previous call are removed first, so repeated refreshes do not
            // duplicate them.
            this.safeChangeContainer.removeAllViews();
            final Iterator<Safe> safeIterator = this.sessionProvider.getSession().getSafes().iterator();

            while (safeIterator.hasNext()) {
                final Safe safe = safeIterator.next();
                if (!safe.getSafeId().equals(currentSafe.getSafeId())) {
                    View safeInfoView = this.getLayoutInflater().inflate(R.layout.user_safe_info, this.safeChangeContainer, false);
                    this.fontHelper.applyFont(safeInfoView);
                    TextView nameView = (TextView) safeInfoView.findViewById(R.id.home_safeinfo_name);
                    safeInfoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            HomeActivity.this.showLoading(R.string.login_status_1);
                            v.findViewById(R.id.home_progress).setVisibility(View.VISIBLE);
                            HomeActivity.this.progressView.setVisibility(View.VISIBLE);
                            // Set before the refresh starts, so onSessionRefresh does not rebuild
                            // the switcher during this switch.
                            HomeActivity.this.loading = true;

                            // All rows are disabled so no second safe can be picked until
                            // reloadSafe enables them again.
                            for (int i = 0; i < HomeActivity.this.safeChangeContainer.getChildCount(); ++i) {
                                View c = HomeActivity.this.safeChangeContainer.getChildAt(i);
                                c.setEnabled(false);
                                c.setClickable(false);
                            }

                            // The session is pointed at the chosen safe before the refresh,
                            // because switchSafeCallback reads the current safe's crypto modes.
                            HomeActivity.this.sessionProvider.getSession().switchSafe(safe);
                            HomeActivity.this.sessionTasks.refreshSession(HomeActivity.this.switchSafeCallback);
                        }
                    });
                    safeInfoView.setBackgroundResource(R.drawable.home_menu_bg);
                    // The home safe always goes to index 0 with a fixed label, and the others are
                    // appended in iteration order. For example, safes A (current), B and H (home)
                    // give rows H then B.
                    if (safe.isHomeBu()) {
                        nameView.setText(R.string.home_safe_my_safe);
                        this.safeChangeContainer.addView(safeInfoView, 0);
                    } else {
                        this.safeChangeContainer.addView(safeInfoView);
                        nameView.setText(safe.getBuName());
                    }
                }
            }

            safeChangeTitle.setVisibility(View.VISIBLE);
            this.safeChangeContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateUnreadCounts() {
        TextView notificationText = (TextView) this.findViewById(R.id.notification_unread_count);
        // The notification badge shows only for the home safe with a count above zero. A null
        // count hides it.
        if (this.sessionProvider.getSession().isCurrentSafeHome() && this.sessionProvider.getSession().getUnreadNotificationCount() != null && this.sessionProvider.getSession().getUnreadNotificationCount() > 0L) {
            notificationText.setVisibility(View.VISIBLE);
            notificationText.setText(String.valueOf(this.sessionProvider.getSession().getUnreadNotificationCount()));
        } else {
            notificationText.setVisibility(View.GONE);
        }

        this.fontHelper.applyTextFontStyle(notificationText, FontHelper.FontStyle.B7_BOLD);
        TextView newsText = (TextView) this.findViewById(R.id.news_unread_count);
        if (this.sessionProvider.getSession().getUnreadNewsCount() != null && this.sessionProvider.getSession().getUnreadNewsCount().intValue() > 0) {
            newsText.setVisibility(View.VISIBLE);
            newsText.setText(String.valueOf(this.sessionProvider.getSession().getUnreadNewsCount()));
        } else {
            newsText.setVisibility(View.GONE);
        }

        this.fontHelper.applyTextFontStyle(newsText, FontHelper.FontStyle.B7_BOLD);
        TextView documentText = (TextView) this.findViewById(R.id.document_unread_count);
        int unreadCount = this.sessionProvider.getSession().countUnreadDocuments("ALL_DOCUMENTS", null);
        if (unreadCount > 0) {
            documentText.setVisibility(View.VISIBLE);
            documentText.setText(String.valueOf(unreadCount));
        } else {
            documentText.setVisibility(View.GONE);
        }

        this.fontHelper.applyTextFontStyle(documentText, FontHelper.FontStyle.B7_BOLD);
    }

    /**
     * First sets defaults from isLoaded() and isCurrentSafeHome(), then overrides them once the
     * session is loaded. Without a token, only documents can stay enabled, and only if favorite
     * download is on. With a token, passwords need the home safe, admin and owner, while labels,
     * folders, settings and QR scanning need admin. Help and service are never disabled here.
     */
    private void updateButtonStates() {
        boolean sessionLoaded = this.sessionProvider.getSession().isLoaded();
        boolean safeOpen = this.sessionProvider.getSession().isCurrentSafeHome();
        this.documentsButton.setEnabled(sessionLoaded);
        this.passwordsButton.setEnabled(sessionLoaded && safeOpen);
        this.notificationsButton.setEnabled(sessionLoaded && safeOpen);
        this.newsButton.setEnabled(sessionLoaded);
        this.foldersButton.setEnabled(sessionLoaded);
        this.labelsButton.setEnabled(sessionLoaded);
        this.qrCodeButton.setEnabled(sessionLoaded);
        if (sessionLoaded) {
            this.progressView.setVisibility(View.GONE);
            this.safeInfoHeader.setVisibility(View.VISIBLE);
            this.safeNameView.setVisibility(View.VISIBLE);
            this.safeNameView.setText(this.sessionProvider.getSession().getCurrentSafe().getBuName());
            if (this.sessionProvider.isTokenEmpty()) {
                this.documentsButton.setEnabled(this.userPreferences.getFavoriteDownloadEnabled());
                this.settingsButton.setEnabled(false);
                this.passwordsButton.setEnabled(false);
                this.notificationsButton.setEnabled(false);
                this.newsButton.setEnabled(false);
                this.foldersButton.setEnabled(false);
                this.labelsButton.setEnabled(false);
                this.qrCodeButton.setEnabled(false);
                this.logoutButton.setVisibility(View.GONE);
                this.loginButton.setVisibility(View.VISIBLE);
                this.loginTopButton.setVisibility(View.VISIBLE);
            } else {
                this.logoutButton.setVisibility(View.VISIBLE);
                this.loginButton.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the top login button's space in the layout.
                this.loginTopButton.setVisibility(View.INVISIBLE);
                boolean isAdmin = this.sessionProvider.getSession().isAdmin();
                boolean isSafeOwner = this.sessionProvider.getSession().isSafeOwner();
                this.passwordsButton.setEnabled(safeOpen && isAdmin && isSafeOwner);
                this.labelsButton.setEnabled(isAdmin);
                this.foldersButton.setEnabled(isAdmin);
                this.settingsButton.setEnabled(isAdmin);
                this.qrCodeButton.setEnabled(isAdmin);
            }

            // The upload button depends only on write access, with or without a token.
            this.fab.setVisibility(this.sessionProvider.getSession().hasWriteAccess() ? View.VISIBLE : View.GONE);
        } else {
            this.safeInfoHeader.setVisibility(View.INVISIBLE);
            this.safeNameView.setVisibility(View.INVISIBLE);
            this.progressView.setVisibility(View.VISIBLE);
            // The other session-dependent buttons are already disabled by the defaults above.
            this.settingsButton.setEnabled(false);
        }

    }

    @Override
    public final void onConfirmed(String purpose) {
        super.onConfirmed(purpose);
        if ("PURPOSE_LOGOUT".equals(purpose)) {
            this.sessionTasks.logout(this.logoutCallback);
            this.progressView.setVisibility(View.VISIBLE);
            this.siteCatalystHelper.trackProcessConfirmed("logout");
        } else if ("PURPOSE_GOTO_SETTINGS".equals(purpose)) {
            this.startActivity(new Intent(this, SettingsActivity.class));
        }

    }

    @Override
    public final void onError(DocsafeError error) {
        super.onError(error);
        this.progressView.setVisibility(View.GONE);
    }

    /**
     * If buildIntent names another activity, that activity is started and this screen is not wired
     * up. Otherwise the listeners are attached and the screen is filled.
     */
    @Override
    protected final void onSessionInit() {
        if (!this.sessionProvider.isTokenEmpty()) {
            // This shows only when a token exists. The hide posted below always runs at 1000 ms,
            // so these two posts keep it visible for about 800 ms at most.
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    HomeActivity.this.showLoading(R.string.login_status_4);
                }
            }, 200L);
        }

        Intent nextActivity = this.navigationHelper.buildIntent(this.sessionProvider.getSession(), this.sessionProvider.isTokenEmpty(), this);
        // getComponent() is dereferenced, so buildIntent must return an explicit intent here.
        if (nextActivity != null && !nextActivity.getComponent().getClassName().equals(HomeActivity.class.getName())) {
            this.startActivity(nextActivity);
        } else {
            this.documentsButton.setOnClickListener(this.buttonClickListener);
            this.notificationsButton.setOnClickListener(this.buttonClickListener);
            this.settingsButton.setOnClickListener(this.buttonClickListener);
            this.passwordsButton.setOnClickListener(this.buttonClickListener);
            this.newsButton.setOnClickListener(this.buttonClickListener);
            this.foldersButton.setOnClickListener(this.buttonClickListener);
            this.labelsButton.setOnClickListener(this.buttonClickListener);
            this.helpButton.setOnClickListener(this.buttonClickListener);
            this.serviceButton.setOnClickListener(this.buttonClickListener);
            this.loginTopButton.setOnClickListener(this.buttonClickListener);
            this.loginButton.setOnClickListener(this.buttonClickListener);
            this.logoutButton.setOnClickListener(this.buttonClickListener);
            this.qrCodeButton.setOnClickListener(this.buttonClickListener);
            this.fab.setOnClickListener(this.buttonClickListener);
            this.updateSafeSwitcher();
            this.updateUnreadCounts();
            this.updateButtonStates();
            // Offline sync is requested only while the opt-in prompt has not been shown and
            // isMpSafeType() is false.
            if (!this.userPreferences.getOfflineOptInShown() && !this.sessionProvider.getSession().isMpSafeType()) {
                this.robotTasks.setOfflineSync(true, this.gotoSettingsCallback);
            }
        }

        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                HomeActivity.this.hideLoading();
            }
        }, 1000L);
    }

    @Override
    public final void onSessionRefresh() {
        super.onSessionRefresh();
        this.updateUnreadCounts();
        this.updateButtonStates();
        this.updateSafeSwitcher();
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The upload chooser is closed for every returned result, whatever the request code.
        this.chooserNavigator.hideUploadChooser();
        // parseActivityResult returns null for results that are not from the scanner, so those
        // fall through to the request codes below. An empty scan also falls through and matches
        // none of them.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null && !TextUtils.isEmpty(scanResult.getContents())) {
            Intent pairIntent = new Intent(this, PortalPairingActivity.class);
            pairIntent.putExtra("SCAN_RESULT", scanResult.getContents());
            this.startActivity(pairIntent);
        } else if (requestCode == 76 && resultCode == RESULT_OK) {
            NewItemType uploadImportType = (NewItemType) data.getSerializableExtra("EXTRA_UPLOAD_TYPE");
            switch (uploadImportType) {
                case NOTE:
                    this.uiHelper.showStringError(R.string.note_upload_done, this);
                    break;
                default:
                    this.uiHelper.showStringError(R.string.new_document_hud_upload_done, this);
                    break;
            }
        } else if (requestCode == 6552 && resultCode == RESULT_CANCELED) {
            this.resetAndReload();
        } else if (requestCode == 6552) {
            this.reloadSafe();
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_home);
        this.handleIntent(this.getIntent());
        this.safeNameView = (TextView) this.findViewById(R.id.home_safeinfo_name);
        this.safeInfoHeader = this.findViewById(R.id.home_safeinfo_header);
        this.documentsButton = this.findViewById(R.id.home_documents);
        this.notificationsButton = this.findViewById(R.id.home_notifications);
        this.settingsButton = this.findViewById(R.id.home_settings);
        this.passwordsButton = this.findViewById(R.id.home_passwords);
        this.newsButton = this.findViewById(R.id.home_news);
        this.foldersButton = this.findViewById(R.id.home_folders);
        this.labelsButton = this.findViewById(R.id.home_labels);
        this.helpButton = this.findViewById(R.id.home_help);
        this.serviceButton = this.findViewById(R.id.home_service);
        this.logoutButton = this.findViewById(R.id.home_logout);
        this.loginTopButton = this.findViewById(R.id.home_login_top);
        this.loginButton = this.findViewById(R.id.home_login);
        this.qrCodeButton = this.findViewById(R.id.qr_code_scan);
        this.progressView = this.findViewById(R.id.home_progress);
        this.scrollView = (ScrollView) this.findViewById(R.id.home_scrollview);
        this.fab = this.findViewById(R.id.fab);
        this.safeChangeContainer = (ViewGroup) this.findViewById(R.id.home_safe_change_container);
        this.safeChangeTitle = this.findViewById(R.id.home_safe_change_title);
        // Sets the initial button states from the session present at creation; onSessionInit and
        // onSessionRefresh update them later.
        this.updateButtonStates();
        this.siteCatalystHelper.trackPage("home");
        // The loading text is shown only when a token exists, as in onSessionInit.
        if (!this.sessionProvider.isTokenEmpty()) {
            this.showLoading(R.string.login_status_3);
        }

    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleIntent(intent);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtils.allGranted(grantResults)) {
            new IntentIntegrator(this).initiateScan();
        } else {
            this.uiHelper.showMessage(this.getString(R.string.permission_alert_camera_message), this);
        }

    }
}
