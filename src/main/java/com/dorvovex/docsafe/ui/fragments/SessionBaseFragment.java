package com.dorvovex.docsafe.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.provider.SessionProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ServiceTaskBase;
import unnamed.SessionManager;

/**
 * Defers content setup until a logged-in session is available, then refreshes on each later
 * session completion.
 */
public abstract class SessionBaseFragment extends BaseFragment implements ServiceTaskBase.CompletionCallback {
    @Inject protected SessionProvider sessionProvider;
    @Inject private SessionManager sessionManager;

    private ViewGroup rootView;
    private final AtomicBoolean started = new AtomicBoolean(false);

    // The first completion sets up the content, later ones refresh it
    @Override
    public final void onCompletion() {
        // compareAndSet lets only the first completion since the view was created run
        // setUpContent; every later one calls refreshContent.
        if (started.compareAndSet(false, true)) {
            setUpContent();
        } else {
            refreshContent();
        }
        // Runs after both setup and refresh so newly built views get the app font too.
        fontHelper.applyFont(rootView);
    }

    protected abstract void setUpContent();

    protected void refreshContent() {};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the flag so that a newly created instance sets up its content again.
        started.set(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        SessionManager.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SessionManager.addListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null && view instanceof ViewGroup) {
            this.rootView = (ViewGroup)view;
        }
        // A new view, also one recreated without onCreate, needs its content set up again.
        started.set(false);
        // With a session already logged in the content is built at once; otherwise it waits for
        // the reload to call onCompletion.
        if (this.sessionProvider.getSession().isLoaded()) {
            onCompletion();
        } else {
            sessionManager.addListenerAndReload(this);
        }
    }

}
