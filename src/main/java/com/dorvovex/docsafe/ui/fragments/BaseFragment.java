package com.dorvovex.docsafe.ui.fragments;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.helper.FontHelper;

import roboguice.fragment.provided.RoboFragment;

import unnamed.DocsafeError;
import unnamed.ServiceTaskBase;

/**
 * Base for the app's framework fragments: injects the font helper and hands service errors to the
 * hosting activity.
 */
public abstract class BaseFragment extends RoboFragment implements ServiceTaskBase.ErrorCallback {

    /**
     * Set by RoboGuice injection rather than by a constructor, so a field initializer cannot read
     * it.
     */
    @Inject protected FontHelper fontHelper;

    /**
     * getActivity() is null once the fragment is detached. instanceof is false for null, so a late
     * error is dropped without a crash.
     */
    @Override
    public void onError(DocsafeError error) {
        // Errors are forwarded only when the host is a BaseActivity, otherwise they are dropped.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).onError(error);
        }
    }
}
