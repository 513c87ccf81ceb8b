/*
 * Shared base for the app's injected action-bar activities. It tracks whether the screen is
 * resumed, and it wires the toolbar, progress bar and fonts once the subclass has set its layout.
 * It also maps service errors to dialogs or navigation. Confirmation dialogs report back through
 * onConfirmed and onCancelled, and service tasks report failures through onError. showLoading
 * creates a loading dialog lazily, and hideLoading drops it only once it can be dismissed.
 */
package com.dorvovex.docsafe.ui.activities.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.network.NetworkStatus;
import com.dorvovex.docsafe.services.provider.BackendUris;
import com.dorvovex.docsafe.ui.activities.login.LoginActivity;
import com.dorvovex.docsafe.ui.dialogs.ConfirmationDialog;
import com.dorvovex.docsafe.ui.dialogs.LoadingDialog;
import com.dorvovex.docsafe.ui.helper.FontHelper;
import com.dorvovex.docsafe.ui.helper.NavigationHelper;
import com.dorvovex.docsafe.ui.helper.SiteCatalystHelper;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import roboguice.activity.RoboActionBarActivity;
import roboguice.util.Ln;

import unnamed.DocsafeError;
import unnamed.ServiceTaskBase;

public abstract class BaseActivity extends RoboActionBarActivity
        implements ConfirmationDialog.ConfirmationListener, ServiceTaskBase.ErrorCallback {

    private View progressBar;
    private ViewGroup rootLayout;
    @Inject
    public SiteCatalystHelper siteCatalystHelper;
    @Inject
    public UiHelper uiHelper;

    private LoadingDialog loadingDialog;
    /**
     * True from onCreate and onResume until onPause; hideLoading dismisses the dialog only while
     * this is true.
     */
    private boolean resumed;
    @Inject
    public NavigationHelper navigationHelper;
    @Inject
    protected FontHelper fontHelper;

    @Inject
    protected BackendUris backendUris;

    @Inject
    protected NetworkStatus networkStatus;

    @Inject
    protected Handler mainHandler;

    /**
     * Starts the intent and finishes this activity, so the new screen replaces it; a null intent
     * does nothing at all.
     */
    protected final void launchIntent(final Intent intent) {
        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onConfirmed(final String purpose) {
        // Confirming the outdated-version dialog opens this package's store page in a new task and
        // closes the current screen.
        if ("PURPOSE_OUTDATED".equals(purpose)) {
            final Uri marketPageUrl = Uri.parse("market://details?id="
                    + getApplicationContext().getPackageName());
            Ln.i("Update app from google play store, URL: " + marketPageUrl.toString());
            final Intent openMarket = new Intent(Intent.ACTION_VIEW);
            openMarket.setData(marketPageUrl);
            openMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openMarket);
            finish();
        }
    }

    @Override
    public void onError(final DocsafeError error) {
        // Each listed error shows a matching dialog or message, and LOGIN_NEEDED replaces this
        // screen with the login screen; other values are left for subclasses, which call this
        // first.
        switch (error) {
            case CLIENT_VERSION_OUTDATED:
                UiHelper.showOutdatedDialog(this);
                break;
            case MAINTENANCE_ONGOING:
                UiHelper.showErrorDialog(getString(R.string.maintenance_ongoing_alert), this);
                break;
            case NO_CONNECTION:
                UiHelper.showNoConnectionDialog(this);
                break;
            case GENERAL_ERROR:
                uiHelper.showMessage(error.getErrorMessage(), this);
                break;
            case LOGIN_NEEDED:
                launchIntent(new Intent(this, LoginActivity.class));
            default:
                break;
        }
    }

    protected final void applyFont() {
        fontHelper.applyFont(rootLayout);
    }

    /**
     * Only one loading dialog exists at a time: the first call creates and shows it, and later
     * calls only change its message until hideLoading clears the field.
     */
    public final void showLoading(final int messageRes) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.newInstance(messageRes);
            loadingDialog.showOnce(this);
        } else {
            loadingDialog.setMessage(messageRes);
        }
    }

    @Override
    public void onCancelled(final String purpose) {
    }

    public final void hideLoading() {
        if (loadingDialog != null) {
            // Without a fragment manager the dialog is not attached yet, so nothing is dismissed
            // and the reference is kept.
            if (loadingDialog.getFragmentManager() == null) {
                return;
            }
            // Flushing pending transactions lets a dialog that was just shown count as added for
            // the checks below.
            loadingDialog.getFragmentManager().executePendingTransactions();
            // If the dialog or this activity is not resumed, the dialog stays shown and
            // referenced, so a later call must hide it.
            if (loadingDialog.isAdded() && loadingDialog.isResumed() && resumed) {
                loadingDialog.dismissAllowingStateLoss();
                loadingDialog = null;
            }
        }
    }

    public final void setAppBarTitle(final String title) {
        final TextView titleView = (TextView) findViewById(R.id.appbar_title);
        if (titleView != null) {
            titleView.setText(title);
            titleView.setSelected(true);
        }
    }

    public final void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public final boolean isActivityResumed() {
        return resumed;
    }

    @Override
    public void onBackPressed() {
        // Fragments on the back stack are popped first; back leaves the activity only when the
        // stack is empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up arrow hides the keyboard and simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            uiHelper.hideKeyboard(rootLayout);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Looked up here because onPostCreate runs after the subclass's onCreate has set the
        // content view; views missing from a layout are skipped.
        final View root = findViewById(R.id.layout_root);
        if (root != null && root instanceof ViewGroup) {
            rootLayout = (ViewGroup) root;
        }
        progressBar = findViewById(R.id.appbar_progressbar);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.appbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The default title is hidden because setAppBarTitle writes into the layout's own
            // appbar_title view.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        applyFont();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tracking is resumed in onStart and paused in onStop, so it is active only while the
        // activity is visible.
        SiteCatalystHelper.resumeTracking();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SiteCatalystHelper.pauseTracking();
    }
}
