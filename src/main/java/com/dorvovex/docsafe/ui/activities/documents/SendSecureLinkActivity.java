/*
 * Lets the user enter an email address and send a secure link for one document, then returns that
 * address to the caller. The document id comes from the launching intent, or from saved state
 * after recreation, and is saved again on each state save. Input listeners are attached only in
 * onSessionInit, after the session confirms the document exists. Both the send control and the
 * Enter key call sendSecureLink with the shared sendCallback, which either finishes with RESULT_OK
 * or reports the error and allows sending again.
 */
package com.dorvovex.docsafe.ui.activities.documents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import unnamed.DocsafeError;
import unnamed.DocumentTasks;
import unnamed.ServiceTaskBase;

public final class SendSecureLinkActivity extends SessionBaseActivity {
    private String documentId;

    private View sendButton;

    private EditText emailField;

    private View secureLinkHint;

    @Inject private DocumentTasks linkSender;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_secure_link);

        setAppBarTitle(getString(R.string.securelink_title));

        // Saved state takes precedence over the intent, so a recreated activity keeps the id it
        // was first given.
        if (savedInstanceState != null) {
            this.documentId = savedInstanceState.getString("EXTRA_DOCUMENT_ID");
        } else {
            this.documentId = getIntent().getStringExtra("EXTRA_DOCUMENT_ID");
        }

        sendButton = findViewById(R.id.toolbar);
        emailField = (EditText) findViewById(R.id.secure_link_email);
        secureLinkHint = findViewById(R.id.secure_link_hint);

        // Sending stays disabled until the text watcher sees a valid address.
        sendButton.setEnabled(false);

        siteCatalystHelper.trackPage("sendSecureLink");
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_DOCUMENT_ID", this.documentId);
    }

    @Override
    protected final void onSessionInit() {
        // Finishing and returning here means no listeners are attached, so nothing can be sent for
        // a document the session no longer holds.
        if (sessionProvider.getSession().findDocumentById(documentId) == null) { // Sanity check if Document exists
            finish();
            return;
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiHelper.hideKeyboard(emailField);

                // Disabling before the request blocks a second send while one is in flight; only
                // onError enables it again, while success finishes the activity.
                sendButton.setEnabled(false);
                showProgress();
                linkSender.sendSecureLink(documentId, emailField.getText().toString(), sendCallback);

                siteCatalystHelper.trackProcessConfirmed("sendSecureLink");
            }
        });

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only an Enter key event triggers a send; editor actions that arrive without a
                // KeyEvent return false and are left to the default handling.
                if ((keyEvent != null) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // This path checks only that the text is non-empty, not that it passes
                    // isValidEmail, so it can send text the button would reject.
                    if ((emailField.getText() != null) && !TextUtils.isEmpty(emailField.getText())) {
                        uiHelper.hideKeyboard(emailField);

                        sendButton.setEnabled(false);
                        showProgress();
                        linkSender.sendSecureLink(documentId, emailField.getText().toString(), sendCallback);

                        siteCatalystHelper.trackProcessConfirmed("sendSecureLink");
                        return true;
                    }
                }
                return false;
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // count is the number of characters just inserted, so an edit that only deletes text
                // always disables sending and hides the hint, even if what remains is a valid
                // address.
                if (count > 0) {
                    // For example, inserting the final character of a complete address enables
                    // sending and shows the hint, while inserting a character into a still-invalid
                    // address disables and hides them.
                    if (UiHelper.isValidEmail(charSequence.toString())) {
                        sendButton.setEnabled(true);
                        secureLinkHint.setVisibility(View.VISIBLE);
                    } else {
                        sendButton.setEnabled(false);
                        secureLinkHint.setVisibility(View.INVISIBLE);
                    }
                } else {
                    sendButton.setEnabled(false);
                    secureLinkHint.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * A field initializer, so the callback exists before onSessionInit hands it to either send
     * path.
     */
    private ServiceTaskBase.SuccessCallback sendCallback = new ServiceTaskBase.SuccessCallback() {
        @Override
        public void onSuccess() {
            Intent extras = new Intent();
            // The address is read from the field when the request completes, not from the value
            // that was sent.
            extras.putExtra("EXTRA_EMAIL", emailField.getText().toString());

            setResult(Activity.RESULT_OK, extras);
            finish();
        }

        @Override
        public void onError(DocsafeError error) {
            // The base activity's onError handles the error itself; this override only restores
            // the progress indicator and send control.
            SendSecureLinkActivity.super.onError(error);
            hideProgress();
            sendButton.setEnabled(true);
        }
    };
}
