/*
 * Adds session loading to the base activity. On each resume it either uses the session that is
 * already loaded or asks the SessionManager to reload it, then waits for onCompletion.
 * onCompletion calls onSessionInit the first time after creation and onSessionRefresh after that,
 * then turns auto-refresh on. While paused, the activity stops auto-refresh, stops listening and
 * drops its offline-sync receiver. A session-expired error shows one non-cancelable dialog, and
 * either answer sends the user to the home screen.
 */
package com.dorvovex.docsafe.ui.activities.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.docsafe.ui.activities.login.ChallengeActivity;
import com.dorvovex.docsafe.ui.dialogs.ConfirmationDialog;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.util.Ln;

import unnamed.AuthMethod;
import unnamed.DocsafeError;
import unnamed.RobotTasks;
import unnamed.ServiceTaskBase;
import unnamed.SessionManager;

public abstract class SessionBaseActivity extends BaseActivity
        implements ServiceTaskBase.CompletionCallback {

    /**
     * Set by requestRefresh and not reset here; while true, onResume skips reloading only if the
     * session has a safe and a user, not merely if it is loaded.
     */
    private boolean forceRefresh;

    @Inject
    public SessionProvider sessionProvider;

    /**
     * compareAndSet on this flag pairs each registerReceiver with exactly one unregisterReceiver
     * across completions and pauses.
     */
    private final AtomicBoolean receiverRegistered = new AtomicBoolean(false);
    /**
     * Reset in onCreate, so the first onCompletion of each created instance calls onSessionInit
     * and later ones call onSessionRefresh.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    @Inject
    protected SessionManager sessionManager;

    @Inject
    protected RobotTasks robotTasks;

    private ConfirmationDialog sessionDialog;

    /**
     * Registered only while the session has no token; when an offline sync finishes, it reloads
     * the session and shows progress until the next completion hides it.
     */
    private final BroadcastReceiver offlineSyncReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            Ln.i("Received intent %s", intent);

            sessionManager.reloadSession();
            showProgress();
        }
    };

    /**
     * Only the session-expired purpose acts: it invalidates and reloads the session and clears the
     * dialog reference so a new dialog may appear. It then replaces this screen with the home
     * screen cleared to top, where gotoLogin is true after confirming and false after cancelling.
     */
    private void handleSessionPurpose(final String purpose, final boolean gotoLogin) {
        if ("PURPOSE_SESSION_EXPIRED".equals(purpose)) {
            sessionManager.invalidateAndReload();
            sessionDialog = null;
            final Intent homeIntent = new Intent(this, HomeActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            homeIntent.putExtra("EXTRA_GOTO_LOGIN", gotoLogin);
            launchIntent(homeIntent);
        }
    }

    @Override
    public final void onCompletion() {
        hideProgress();
        if (initialized.compareAndSet(false, true)) {
            onSessionInit();
        } else {
            onSessionRefresh();
        }
        applyFont();
        // The offline-sync receiver is needed only without a token, and the flag keeps repeated
        // completions from registering it twice.
        if (sessionProvider.isTokenEmpty() && receiverRegistered.compareAndSet(false, true)) {
            registerReceiver(offlineSyncReceiver, new IntentFilter("OFFLINE_SYNC_COMPLETED"));
        }

        // Auto-refresh is on only between a completion and the next pause.
        sessionManager.updateAutoRefresh(true);
    }

    @Override
    public void onConfirmed(final String purpose) {
        super.onConfirmed(purpose);
        handleSessionPurpose(purpose, true);
    }

    @Override
    public void onError(final DocsafeError error) {
        super.onError(error);
        if (DocsafeError.CHALLENGE_PENDING.equals(error)) {
            // A pending challenge opens the SMS challenge screen only if the current user has a
            // mobile number; otherwise an error dialog explains that none is available.
            if (!TextUtils.isEmpty(sessionProvider.getSession().getCurrentUser().getMobile())) {
                final Intent challenge = new Intent(this, ChallengeActivity.class);
                challenge.putExtra("EXTRA_CHALLENGE_TYPE", AuthMethod.SMS_SAFE_ACCESS.name());
                launchIntent(challenge);
            } else {
                UiHelper.showErrorDialog(getString(R.string.no_mobile_for_sms), this);
            }
        } else if (DocsafeError.SESSION_EXPIRED.equals(error)
                && isActivityResumed() && sessionDialog == null
                && !sessionProvider.isTokenEmpty()) {
            // At most one such dialog is shown: the dialog is skipped while paused, while a dialog
            // is already referenced, or when there is no token, and the reference stays set until
            // handleSessionPurpose clears it.
            sessionDialog = ConfirmationDialog.newInstance(R.string.error_dialog_title_authentification_needed,
                    "PURPOSE_SESSION_EXPIRED");
            sessionDialog.setCancelable(false);
            sessionDialog.setMessageResId(R.string.error_dialog_message_authentification_needed);
            sessionDialog.setPositiveResId(R.string.offline_goto_login);
            sessionDialog.setDefaultNegativeButton();
            sessionDialog.showOnce(this);
        }
    }

    @Override
    public final void onCancelled(final String purpose) {
        handleSessionPurpose(purpose, false);
    }

    protected abstract void onSessionInit();

    protected void onSessionRefresh() {
    }

    protected final void requestRefresh() {
        forceRefresh = true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialized.set(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onCompletion turns auto-refresh back on, and onResume adds the listener again.
        sessionManager.updateAutoRefresh(false);
        SessionManager.removeListener(this);

        if (receiverRegistered.compareAndSet(true, false)) {
            unregisterReceiver(offlineSyncReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Example: with forceRefresh false and a loaded session, onCompletion runs at once;
        // otherwise a reload starts and progress shows until the listener is called.
        if ((forceRefresh && sessionProvider.getSession().hasSafeAndUser())
                || (!forceRefresh && sessionProvider.getSession().isLoaded())) {
            onCompletion();
        } else {
            sessionManager.addListenerAndReload(this);
            showProgress();
        }
        SessionManager.addListener(this);
    }
}
