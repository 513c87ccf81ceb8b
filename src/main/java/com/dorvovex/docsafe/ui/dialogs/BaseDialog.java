/*
 * Base for the app's dialog fragments. onCreate sets the untitled dialog style and restores the
 * "purpose" string, from saved state or the arguments. onViewCreated applies fonts and finds the
 * title, message and button views that subclasses fill in. onError passes errors to the host when
 * it is a BaseActivity and drops them otherwise.
 */
package com.dorvovex.docsafe.ui.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.helper.FontHelper;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import roboguice.fragment.provided.RoboDialogFragment;

import unnamed.DocsafeError;
import unnamed.ServiceTaskBase;

public abstract class BaseDialog extends RoboDialogFragment implements ServiceTaskBase.ErrorCallback {

    @Inject protected UiHelper uiHelper;
    @Inject protected FontHelper fontHelper;

    protected String purpose;
    protected TextView titleView, messageView, positiveButton, negativeButton;

    /**
     * A nonzero resource id wins over the fallback text. For example, (null, 0) yields null, which
     * subclasses read as "hide this view".
     */
    protected final String stringOrDefault(String additional, int resource) {
        return resource != 0 ? getString(resource) : additional;
    }

    @Override
    public final void onError(DocsafeError error) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).onError(error);
        }
    }

    /**
     * The tag is the simple class name, so a second dialog of the same class is refused while one
     * is attached, even with another purpose. It is also refused when the host is finishing or not
     * resumed. The result tells whether show was called.
     */
    public final boolean showOnce(BaseActivity host) {
        String tag = getClass().getSimpleName();
        if (!host.isFinishing() && host.isActivityResumed() && host.getFragmentManager().findFragmentByTag(tag) == null) {
            show(host.getFragmentManager(), tag);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setStyle(STYLE_NO_TITLE, R.style.Docsafe_Dialog);
        // Saved state wins over the arguments; with neither, purpose stays null.
        Bundle bundle = (savedState == null) ? (getArguments() != null ? getArguments() : null) : savedState;
        if (bundle != null) {
            purpose = bundle.getString("purpose");
        }
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("purpose", purpose);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fontHelper.applyFont(view);
        titleView = (TextView) view.findViewById(R.id.dialog_title);
        messageView = (TextView) view.findViewById(R.id.dialog_message);
        negativeButton = (TextView) view.findViewById(R.id.dialog_button_negative);
        positiveButton = (TextView) view.findViewById(R.id.dialog_button_positive);
    }

}
