/*
 * Lets the user fax one document of the current session. onCreate reads the document id from saved
 * state or the launching intent and binds the views. Once session data is loaded, onSessionInit
 * looks up the document and the session's templates, and either finishes or wires up the controls.
 * A send can start from the send view or from the Enter key: both disable the send view, show
 * progress and pass the document id, the selected template id and the typed recipient to the
 * injected task service. The shared sendCallback closes the activity with the recipient as its
 * result on success, or restores the controls on error.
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
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.Document;
import unnamed.DocsafeError;
import unnamed.DocumentTasks;
import unnamed.ChooserAdapter;
import unnamed.ServiceTaskBase;
import unnamed.Template;

/**
 * Activity to handle document faxing
 */
public final class FaxDocumentActivity extends SessionBaseActivity
{
    private EditText faxRecipient;
    private Spinner connectionSpinner;
    /**
     * Set in onCreate before onSessionInit reads it, and written back in onSaveInstanceState so a
     * recreated activity targets the same document.
     */
    private String documentId;
    private View sendButton;
    private View connectionsLabel;

    /**
     * Task service that performs the send; its outcome arrives on sendCallback.
     */
    @Inject
    private DocumentTasks faxService;

    /**
     * Init activity UI after session data has been loaded
     */
    @Override
    protected void onSessionInit()
    {
        // A missing document, a null template list or an empty template list closes the activity,
        // so nothing below runs without a document and at least one template.
        final Document document = sessionProvider.getSession().findDocumentById(documentId);
        final List<Template> connections = sessionProvider.getSession().getTemplates();
        if (document == null || connections == null || connections.isEmpty())
        {
            finish();
        }
        else
        {
            this.sendButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The spinner's items are Template objects supplied by ChooserAdapter; with no
                    // selection the click does nothing and the send view stays enabled.
                    final Template connection = (Template)connectionSpinner.getSelectedItem();
                    if (connection != null)
                    {
                        uiHelper.hideKeyboard(faxRecipient);
                        // Disabling before the call blocks a second send while the first is
                        // pending; only the error path of sendCallback enables it again.
                        sendButton.setEnabled(false);
                        showProgress();
                        faxService.sendFax(documentId, connection.getId(), faxRecipient.getText().toString(), sendCallback);
                        siteCatalystHelper.trackProcessConfirmed("sendFax");
                    }
                }
            });

            this.faxRecipient.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Only an Enter key event with non-empty text sends; actions delivered without
                    // a KeyEvent (event null) return false, so default editor handling applies.
                    // Unlike the text watcher, this path checks only for non-empty text, not for
                    // ten characters.
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && faxRecipient.getText() != null && !TextUtils.isEmpty(faxRecipient.getText()))
                    {
                        final Template connection = (Template)connectionSpinner.getSelectedItem();
                        if (connection != null)
                        {
                            uiHelper.hideKeyboard(faxRecipient);
                            sendButton.setEnabled(false);
                            showProgress();
                            faxService.sendFax(documentId, connection.getId(), faxRecipient.getText().toString(), sendCallback);
                            siteCatalystHelper.trackProcessConfirmed("sendFax");
                        }
                        // Enter is consumed even when no template is selected, in which case
                        // nothing is sent.
                        return true;
                    }
                    return false;
                }
            });

            this.faxRecipient.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // The send view is enabled once the field holds ten or more characters of any
                    // kind: a 9-character entry keeps it off, and a 10th character turns it on.
                    sendButton.setEnabled(s.length() >= 10);
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });

            // Only templates with a sender fax number are offered. selectedPosition is an index
            // into the filtered list and points at the last offered template the document is
            // assigned to. fallbackIndex is an index into the full list and records the last
            // assigned template that has no fax number.
            final List<Template> filteredConnections = new ArrayList<>();
            int selectedPosition = 0;
            int fallbackIndex = 0;
            for (int i = 0; i < connections.size(); i++)
            {
                final Template connection = connections.get(i);

                final boolean documentAssigned = document.getConnectionIds().contains(
                        connection.getId());
                if (!TextUtils.isEmpty(connection.getSenderFaxNumber()))
                {
                    filteredConnections.add(connection);
                    if (documentAssigned)
                    {
                        // Takes the index in the filtered list, not in connections: with [A
                        // without fax, B with fax and assigned], B is filtered entry 0, so
                        // selectedPosition becomes 0.
                        selectedPosition = filteredConnections.size() - 1;
                    }
                }
                else if (documentAssigned)
                {
                    fallbackIndex = i;
                }
            }

            if (filteredConnections.isEmpty())
            {
                // if no fax connections by phone number are available only offer the document connection
                this.connectionSpinner.setVisibility(View.GONE);
                this.connectionsLabel.setVisibility(View.GONE);
                // fallbackIndex stays 0 unless an assigned template lacked a fax number, so with
                // no such template the first template is used. The hidden spinner still holds this
                // one entry and supplies it when sending.
                filteredConnections.add(connections.get(fallbackIndex));
            }

            final ChooserAdapter connectionAdapter = new ChooserAdapter(this, fontHelper,
                    filteredConnections);
            this.connectionSpinner.setAdapter(connectionAdapter);
            // The index is 0 when no assigned template had a fax number, and also in the fallback
            // case, where the list holds a single entry.
            this.connectionSpinner.setSelection(selectedPosition);
        }
    }

    /**
     * Init activity
     *
     * @param savedInstanceState view state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_send_fax);
        this.setAppBarTitle(getString(R.string.document_send_fax_dialogue_title));

        if (savedInstanceState != null)
        {
            // restore document id
            this.documentId = savedInstanceState.getString(
                    "EXTRA_DOCUMENT_ID");
        }
        else
        {
            // An id restored from saved state takes precedence over the intent extra, so
            // recreation keeps the same document.
            this.documentId = getIntent().getStringExtra("EXTRA_DOCUMENT_ID");
        }

        // get fax recipient and connection views

        this.sendButton = findViewById(R.id.toolbar);
        this.faxRecipient = (EditText)findViewById(R.id.fax_recipient);
        this.connectionSpinner = (Spinner)findViewById(R.id.fax_connections);
        this.connectionsLabel = findViewById(R.id.fax_connections_label);

        // The view found under the toolbar id acts as the send control. It starts disabled until
        // the recipient text reaches ten characters.
        this.sendButton.setEnabled(false);

        this.siteCatalystHelper.trackPage("sendFax");
    }

    /**
     * Store view state
     * @param outState view state data
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the id under the same key that onCreate reads in both of its branches.
        super.onSaveInstanceState(outState);
        // store document id
        outState.putString("EXTRA_DOCUMENT_ID", this.documentId);
    }

    /**
     * Callback on fax send
     */
    private final ServiceTaskBase.SuccessCallback sendCallback = new ServiceTaskBase.SuccessCallback()
    {
        /**
         * Called on successful finish of task
         */
        @Override
        public void onSuccess()
        {
            // build result intent with the fax recipient
            final Intent intent = new Intent();
            // The recipient is read when the callback runs, so the result carries whatever the
            // field holds at completion.
            intent.putExtra("EXTRA_FAX_RECIPIENT", faxRecipient.getText().toString());
            FaxDocumentActivity.this.setResult(Activity.RESULT_OK, intent);
            FaxDocumentActivity.this.finish();
        }

        /**
         * Called if error occurs
         * @param error occurred error
         */
        @Override
        public void onError(DocsafeError error)
        {
            // The base activity's error handling runs before the progress bar is hidden and
            // sending is allowed again.
            FaxDocumentActivity.super.onError(error);
            // hide progress bar and reactivate UI
            hideProgress();
            sendButton.setEnabled(true);
        }
    };
}
