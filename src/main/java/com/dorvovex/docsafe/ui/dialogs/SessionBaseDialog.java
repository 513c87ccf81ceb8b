/*
 * Holds back subclass view setup until the session is loaded. onViewCreated calls onCompletion
 * directly when the session is already loaded and otherwise registers for a reload. onCompletion
 * runs setupViews at most once per onCreate and then reapplies fonts to the content view.
 */
package com.dorvovex.docsafe.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.provider.SessionProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ServiceTaskBase;
import unnamed.SessionManager;

public abstract class SessionBaseDialog extends BaseDialog implements ServiceTaskBase.CompletionCallback {

    @Inject private SessionProvider sessionProvider;
    @Inject private SessionManager sessionManager;

    private final AtomicBoolean setupDone = new AtomicBoolean(false);

    private ViewGroup contentView;

    @Override
    public final void onCompletion() {
        // compareAndSet lets repeated completions, such as later session reloads, skip setupViews
        // while fonts are still reapplied.
        if (setupDone.compareAndSet(false, true)) {
            setupViews();
        }
        fontHelper.applyFont(contentView);
    }

    protected abstract void setupViews();

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Reset on each onCreate so that setupViews runs again for the new views.
        setupDone.set(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        SessionManager.removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null && view instanceof ViewGroup) {
            contentView = (ViewGroup) view;
        }
        if (sessionProvider.getSession().isLoaded()) {
            onCompletion();
        } else {
            sessionManager.addListenerAndReload(this);
        }
        // The dialog stays registered for completions until onDismiss removes it.
        SessionManager.addListener(this);
    }

}
