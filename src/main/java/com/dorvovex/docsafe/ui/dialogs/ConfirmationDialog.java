/*
 * Yes/no dialog that reports the answer, with its purpose string, to a host implementing
 * ConfirmationListener. newInstance stores a title resource and the purpose, and the message,
 * positive label and standard cancel label come from setters called before showing. onViewCreated
 * resolves the title and message from resource ids or text and hides each one that ends up null.
 * Any button click dismisses the dialog, whether or not the host listens.
 */
package com.dorvovex.docsafe.ui.dialogs;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.dorvovex.ent.docsafe.R;

public final class ConfirmationDialog extends BaseDialog {

    public interface ConfirmationListener {

        void onConfirmed(String purpose);

        void onCancelled(String purpose);

    }

    public static ConfirmationDialog newInstance(int title, String purpose) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle data = new Bundle();
        data.putString("purpose", purpose);
        data.putInt("title", title);
        dialog.setArguments(data);
        return dialog;
    }

    /**
     * The setters only write fields, so they must be called before onViewCreated reads them.
     */
    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    public void setPositiveResId(int positiveResId) {
        this.positiveResId = positiveResId;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    /**
     * Without this call negativeResId stays 0 and the negative button is hidden.
     */
    public void setDefaultNegativeButton() {
        negativeResId = R.string.generic_button_title_cancel;
    }

    private String titleText, messageText;
    private int titleResId, messageResId, positiveResId, negativeResId;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // On restore only the resolved texts and the button ids come back. titleResId and
        // messageResId stay 0, so stringOrDefault keeps the saved texts instead of resolving them
        // again.
        if (savedState != null) {
            titleText = savedState.getString("title");
            messageText = savedState.getString("message");
            positiveResId = savedState.getInt("pos_res_id");
            negativeResId = savedState.getInt("neg_res_id");
        } else {
            titleResId = getArguments().getInt("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_confirmation, container);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", titleText);
        outState.putString("message", messageText);
        outState.putInt("pos_res_id", positiveResId);
        outState.putInt("neg_res_id", negativeResId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The resolved texts are stored back so onSaveInstanceState saves the final strings. For
        // example, a set titleResId with a null titleText yields the resource string.
        titleText = stringOrDefault(titleText, titleResId);
        messageText = stringOrDefault(messageText, messageResId);
        if (titleText != null) {
            titleView.setText(titleText);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (messageText != null) {
            messageView.setText(messageText);
            // Turns web addresses, e-mail addresses and phone numbers in the message into
            // clickable links.
            Linkify.addLinks(messageView, Linkify.ALL);
        } else {
            messageView.setVisibility(View.GONE);
        }
        if (negativeResId != 0) {
            negativeButton.setText(negativeResId);
            negativeButton.setOnClickListener(buttonListener);
        } else {
            negativeButton.setVisibility(View.GONE);
        }
        positiveButton.setText(positiveResId);
        positiveButton.setOnClickListener(buttonListener);
    }

    private final OnClickListener buttonListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (getActivity() instanceof ConfirmationListener) {
                ConfirmationListener listener = (ConfirmationListener) getActivity();
                // The positive button confirms and the negative button cancels. Any other view
                // reports nothing but still dismisses below.
                if (view.equals(positiveButton)) {
                    listener.onConfirmed(purpose);
                } else if (view.equals(negativeButton)) {
                    listener.onCancelled(purpose);
                }
            }
            dismissAllowingStateLoss();
        }

    };

}
