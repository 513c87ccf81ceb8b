/*
 * Progress dialog that cannot be cancelled and shows one message string resource. setMessage can
 * change the message while the dialog is shown. It keeps the field, the arguments and the visible
 * text in step, so the newest message survives view recreation and state saving.
 */
package com.dorvovex.docsafe.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvovex.ent.docsafe.R;

public final class LoadingDialog extends BaseDialog {

    public static LoadingDialog newInstance(int message) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle data = new Bundle();
        data.putInt("message", message);
        dialog.setArguments(data);
        // The back key cannot dismiss it; only an explicit dismiss removes it.
        dialog.setCancelable(false);
        return dialog;
    }

    private int messageResId;

    public void setMessage(int message) {
        this.messageResId = message;
        // Also kept in the arguments, which onCreateView reads when the view does not exist yet.
        getArguments().putInt("message", message);
        // messageView stays null until onViewCreated has run.
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle data = savedInstanceState == null ? getArguments() : savedInstanceState;
        // Saved state wins over the arguments, so after rotation the saved id is shown.
        messageResId = data.getInt("message");
        return inflater.inflate(R.layout.dialog_loading, container);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("message", messageResId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so messageResId is already loaded.
        messageView.setText(messageResId);
    }

}
