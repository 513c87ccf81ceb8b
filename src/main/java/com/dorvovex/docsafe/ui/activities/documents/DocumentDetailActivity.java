/*
 * Shows one stored document's details and lets the user edit its metadata, move it between folders
 * and groups, change its labels, delete it, forward it, send it by secure link or fax, and open
 * its content. onCreate binds the views and restores the document id and temporary URIs.
 * onSessionInit then looks the document up in the session, fills the fields and enables controls
 * according to token, ownership, write access and sharing. Viewing runs from onClick through the
 * permission check to viewDocument, then either copies a local file or checks the sender relation
 * flow before loadDetails downloads content into openDocument or openNoteView. Edited fields are
 * compared and written back in onPause, and the content URIs collected in documentUris are deleted
 * when leaving via back or home.
 */
package com.dorvovex.docsafe.ui.activities.documents;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.activities.notes.NoteEditActivity;
import com.dorvovex.docsafe.ui.activities.notes.NoteViewActivity;
import com.dorvovex.docsafe.ui.dialogs.ChooserDialog;
import com.dorvovex.docsafe.ui.dialogs.ConfirmationDialog;
import com.dorvovex.docsafe.ui.dialogs.DatePickerDialog;
import com.dorvovex.docsafe.ui.fragments.FolderChooserFragment;
import com.dorvovex.docsafe.ui.fragments.LabelChooserFragment;
import com.dorvovex.docsafe.ui.helper.ChooserNavigator;
import com.dorvovex.docsafe.ui.helper.DateHelper;
import com.dorvovex.docsafe.ui.helper.FileUtils;
import com.dorvovex.docsafe.ui.helper.PermissionUtils;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import roboguice.util.Ln;

import unnamed.DocsafeError;
import unnamed.DocumentTasks;
import unnamed.Document;
import unnamed.Folder;
import unnamed.FilePayload;
import unnamed.Label;
import unnamed.LoginTasks;
import unnamed.RelationFlow;
import unnamed.ServiceTaskBase;
import unnamed.TextPayload;

/**
 * Implements the dialog and chooser listener interfaces so that the date picker, confirmation and
 * chooser dialogs and the folder and label fragments report their results back to this activity.
 */
public final class DocumentDetailActivity extends SessionBaseActivity implements View.OnClickListener, ChooserDialog.ItemChooserListener, DatePickerDialog.DateSelectListener, FolderChooserFragment.FolderSelectListener, LabelChooserFragment.LabelSelectListener {
    @Inject private DateHelper dateHelper;
    @Inject private FileUtils fileHelper;
    @Inject private DocumentTasks documentManager;
    /**
     * Used only for relation flow calls in this activity: approving, deleting, rejecting the
     * sender and deleting, and loading the flows.
     */
    @Inject private LoginTasks receiveManager;
    @Inject private ChooserNavigator chooserNavigator;

    /* main info */
    private EditText titleInput;
    /**
     * The enabled state of these inputs, set in onSessionInit, also decides in onPause which
     * values are eligible to be saved.
     */
    private EditText senderInput;
    private TextView effectiveDateView;
    private EditText annotationInput;
    private EditText formatInput;

    /**
     * Shows the folder and group label built in refreshDetails; when enabled, its section opens
     * the folder chooser.
     */
    private TextView folderView;

    /* labels */
    private ViewGroup labelIconContainer;

    private View labelSection;
    private View folderSection;

    /* buttons */
    private View viewButton;
    private View forwardButton;
    private View secureLinkButton;
    private View faxButton;
    private View deleteButton;

    /**
     * Receives focus when a chooser is shown, so that no edit field keeps focus or the keyboard
     * behind it.
     */
    private View detailsContainer;

    private View dateSection;
    private TextView supersededView;

    /**
     * Content URIs handed to viewer apps. They survive recreation through the saved state and are
     * deleted by deleteTempFiles on back or home navigation.
     */
    private ArrayList<Uri> documentUris;
    /**
     * Comes from the launching intent on first start and from the saved state after recreation;
     * every lookup and server call uses it.
     */
    private String documentId;
    /**
     * Null until onSessionInit finds the document; reloadCallback replaces it with a fresh session
     * copy after folder or label changes.
     */
    Document document;

    /**
     * onPause has already applied the new values to the local document, so a successful summary
     * save has nothing left to update.
     */
    private final ServiceTaskBase.SuccessCallback saveCallback = new ServiceTaskBase.SuccessCallback() {
        @Override
        public void onSuccess() {
            // nothing to do
        }

        @Override
        public void onError(DocsafeError e) {
            DocumentDetailActivity.super.onError(e);
        }
    };

    /**
     * Used after folder and label changes: it re-reads the document from the session so that
     * refreshDetails shows the new folder, group and labels.
     */
    private final ServiceTaskBase.SuccessCallback reloadCallback = new ServiceTaskBase.SuccessCallback() {
        @Override
        public void onSuccess() {
            hideProgress();
            // Looked up again by id rather than reusing the old reference, so the view reflects
            // whatever object the session holds after the change.
            document = sessionProvider.getSession().findDocumentById(documentId);
            refreshDetails();
        }

        @Override
        public void onError(DocsafeError e) {
            hideProgress();
            DocumentDetailActivity.super.onError(e);
        }
    };

    /**
     * Shared by plain delete and reject-and-delete. Marking the document deleted makes onPause
     * skip its save when finish() pauses the activity.
     */
    private final ServiceTaskBase.SuccessCallback deleteCallback = new ServiceTaskBase.SuccessCallback() {
        @Override
        public void onSuccess() {
            document.markDeleted();
            finish();
        }

        @Override
        public void onError(DocsafeError e) {
            hideProgress();
            DocumentDetailActivity.super.onError(e);
            // The buttons were disabled when the delete started, so a failure must turn them back
            // on for a retry.
            setActionButtonsEnabled(true);
        }
    };

    /**
     * Handles the binary download started by loadDetails and hands the received file to
     * openDocument.
     */
    private final DocumentTasks.DownloadCallback openDocumentCallback = new DocumentTasks.DownloadCallback() {
        @Override
        public void onDownloadReceived(FilePayload payload) {
            hideLoading();
            // The document can be null here if the callback arrives without a looked-up document,
            // so this is checked before use.
            if (payload == null || document == null) {
                uiHelper.showGenericError(DocumentDetailActivity.this);
                return;
            }
            openDocument(payload.getFile());
        }

        @Override
        public void onError(DocsafeError error) {
            hideLoading();
            DocumentDetailActivity.super.onError(error);
        }
    };

    /**
     * Handles the text fetch for note documents; the received text is shown in a note screen
     * instead of a file viewer.
     */
    private final DocumentTasks.InfoCallback viewNoteCallback = new DocumentTasks.InfoCallback() {
        @Override
        public void onInfoReceived(TextPayload payload) {
            hideLoading();
            if (payload == null || document == null) {
                uiHelper.showGenericError(DocumentDetailActivity.this);
                return;
            }
            openNoteView(payload.getText());
        }

        @Override
        public void onError(DocsafeError error) {
            hideLoading();
            DocumentDetailActivity.super.onError(error);
        }
    };

    /**
     * Registered for both choosers in onCreate. It hides the keyboard when a chooser appears so
     * that the chooser is not covered.
     */
    private final ChooserNavigator.ChooserListener focusCallback = new ChooserNavigator.ChooserListener() {
        @Override
        public void onShown() {
            detailsContainer.requestFocus();
            uiHelper.hideKeyboard(detailsContainer);
        }

        @Override
        public void onHidden() {
            // nothing to do here
        }
    };

    /**
     * View binding happens here, but the document itself is looked up only in onSessionInit, once
     * the session is available.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_detail);
        senderInput = (EditText) findViewById(R.id.document_sender);
        effectiveDateView = (TextView) findViewById(R.id.document_effective_date);
        formatInput = (EditText) findViewById(R.id.document_format);
        labelIconContainer = (ViewGroup) findViewById(R.id.document_labelicon_container);
        labelSection = findViewById(R.id.document_label_section);
        folderView = (TextView) findViewById(R.id.document_folder);
        folderSection = findViewById(R.id.document_folder_section);
        annotationInput = (EditText) findViewById(R.id.document_annotation);
        titleInput = (EditText) findViewById(R.id.document_title);
        viewButton = findViewById(R.id.document_view_button);
        forwardButton = findViewById(R.id.document_forward_button);
        secureLinkButton = findViewById(R.id.document_securelink_button);
        faxButton = findViewById(R.id.document_fax_button);
        deleteButton = findViewById(R.id.document_delete_button);
        detailsContainer = findViewById(R.id.document_detail_infos_container);
        dateSection = findViewById(R.id.document_date_section);
        supersededView = (TextView) findViewById(R.id.document_superseded);

        // A null bundle means a fresh start, so the id comes from the intent and the URI list
        // starts empty; otherwise both come from onSaveInstanceState.
        if (savedInstanceState == null) {
            documentId = getIntent().getStringExtra("EXTRA_DOCUMENT_ID");
            documentUris = new ArrayList<>();
        } else {
            documentId = savedInstanceState.getString("EXTRA_DOCUMENT_ID");
            documentUris = savedInstanceState.getParcelableArrayList("EXTRA_DOCUMENT_URIS");
        }

        // The same listener serves both choosers, so showing either one moves focus the same way.
        chooserNavigator.setFolderChooserListener(focusCallback);
        chooserNavigator.setLabelChooserListener(focusCallback);
        siteCatalystHelper.trackPage("documents/details");
    }

    /**
     * Keys match those read in onCreate, so the id and pending temporary URIs survive a
     * configuration change.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_DOCUMENT_ID", documentId);
        outState.putParcelableArrayList("EXTRA_DOCUMENT_URIS", documentUris);
    }

    /**
     * Only the displayed text changes here; onPause parses that text back with toBackendDate and
     * saves it if it differs.
     */
    @Override public void onDateSelected(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        effectiveDateView.setText(dateHelper.formatDate(cal.getTime()));
    }

    /**
     * Dispatches on the purpose string the confirmation dialog was created with, either in
     * confirmDelete or in openDocument's no-viewer dialog.
     */
    @Override public void onConfirmed(String purpose) {
        super.onConfirmed(purpose);

        if ("PURPOSE_DELETE".equals(purpose)) {
            // Buttons are disabled before the request so the user cannot start a second delete or
            // a view while this one runs.
            setActionButtonsEnabled(false);
            showProgress();
            documentManager.removeDocument(document, deleteCallback);
            siteCatalystHelper.trackProcessConfirmed("deleteDocument");
        } else if ("PURPOSE_DELETE_AND_REJECT_SENDER".equals(purpose)) {
            setActionButtonsEnabled(false);
            showProgress();
            // The relation flow for this document is looked up from the session and passed on with
            // the id, so the sender is rejected and the document removed in one call.
            RelationFlow relationFlow = sessionProvider.getSession().findRecipientFlowForDocument(document);
            receiveManager.rejectSenderAndDelete(relationFlow, documentId, deleteCallback);
        } else if (purpose.startsWith("PURPOSE_MIME")) {
            String mimetype = purpose.substring(12); // "PURPOSE_MIME" is 12 chars
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            String extension = mimeMap.getExtensionFromMimeType(mimetype);
            // When MimeTypeMap knows no extension for the type, the raw MIME type is used as the
            // search term.
            String search = String.format("market://search?q=%s&c=apps", extension != null ? extension : mimetype);

            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(search));
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                uiHelper.showStringError(R.string.error_no_reader_app, this);
            }
        }
    }

    /**
     * Computes the folder and group differences between the document's current placement and the
     * chosen one, and sends them in one accessor role change. For example, moving from folder F1
     * with group G1 to INBOX with no group gives removeGroupId G1, no addGroupId, removeFolders
     * [F1] and empty addFolders.
     */
    @Override public void onFolderSelected(String folderId, String groupId) {
        List<String> removeFolders = new ArrayList<>();
        List<String> addFolders = new ArrayList<>();
        String addGroupId = null;
        String removeGroupId = null;

        // The old group id is sent for removal only when the document had one and it differs
        // from the chosen one; picking the same folder sends no delete.
        if (document.getGroupId() != null && !document.getGroupId().equals(groupId)) {
            removeGroupId = document.getGroupId();
        }

        // A group id is sent for adding only when one was chosen and it differs from the
        // current one, so a null selection never creates anything.
        if (groupId != null && !groupId.equals(document.getGroupId())) {
            addGroupId = groupId;
        }

        // The returned folder is dereferenced directly, so the session must resolve a folder for
        // every document shown here.
        Folder oldFolder = sessionProvider.getSession().getFolderForDocument(document);
        if (!oldFolder.getId().equals("INBOX")) {
            removeFolders.add(oldFolder.getId()); // the inbox is never removed
        }

        // An unknown folderId gives null here, in which case only removals are sent.
        Folder newFolder = sessionProvider.getSession().findFolderById(folderId);
        if (newFolder != null && !newFolder.getId().equals("INBOX")) {
            addFolders.add(newFolder.getId());
        }

        showProgress();
        // The chooser is hidden right after the request starts; reloadCallback later hides the
        // progress and redraws the folder text.
        documentManager.changeAccessorRoles(documentId, addFolders, removeFolders, addGroupId, removeGroupId, reloadCallback);
        chooserNavigator.hideFolderChooser();
    }

    /**
     * Sends only the differences between the old and chosen label ids. For example, old [A, B] and
     * chosen [B, C] give add [C] and remove [A]; an unchanged selection still sends a request with
     * two empty lists.
     */
    @Override public void onLabelsSelected(List<String> labels) {
        List<String> oldLabels = sessionProvider.getSession().getLabelIds(document);
        List<String> addLabels = new ArrayList<>();
        List<String> removeLabels = new ArrayList<>();

        for (String label : labels) {
            if (!oldLabels.contains(label)) {
                addLabels.add(label);
            }
        }

        for (String label : oldLabels) {
            if (!labels.contains(label)) {
                removeLabels.add(label);
            }
        }

        showProgress();
        // Labels go through the same accessor role call as folders, with both group ids null so
        // that group membership is left untouched.
        documentManager.changeAccessorRoles(documentId, addLabels, removeLabels, null, null, reloadCallback);
        chooserNavigator.hideLabelChooser();
    }

    /**
     * The three items come from the chooser built in checkSenderChoice and are matched by their
     * displayed strings, so the texts must equal those same resource strings.
     */
    @Override public void onItemChosen(String purpose, String item) {
        if ("PURPOSE_ACCEPT_SENDER".equals(purpose)) {
            RelationFlow relationFlow = sessionProvider.getSession().findRecipientFlowForDocument(document);
            if (getString(R.string.document_receive_always).equals(item)) {
                // After approval, acceptCallback continues into loadDetails, so the document still
                // opens after the choice.
                receiveManager.approve(relationFlow, acceptCallback);
            } else if (getString(R.string.document_receive_once).equals(item)) {
                receiveManager.deleteRelationFlow(relationFlow, acceptCallback);
            } else if (getString(R.string.document_receive_never).equals(item)) {
                // The "never" choice does not act at once; it asks for confirmation, and
                // onConfirmed then rejects the sender and deletes the document.
                confirmDelete("PURPOSE_DELETE_AND_REJECT_SENDER");
            }
        }
    }

    /**
     * Runs once the session is available. If the id does not resolve to a document, the activity
     * closes without binding anything.
     */
    @Override protected void onSessionInit() {
        document = sessionProvider.getSession().findDocumentById(documentId);
        if (document == null) {
            finish();
            return;
        } else {
            setAppBarTitle(document.getTitle());
            refreshDetails();
            titleInput.setText(document.getTitle());
            senderInput.setText(document.getSender());
            effectiveDateView.setText(dateHelper.toLocalDate(document.getEffectiveDate()));
            // The MIME type is upper-cased before the extension lookup, so the format field shows
            // the extension as FileUtils derives it from that upper-cased value.
            formatInput.setText(fileHelper.getFileExtension(document.getMimeType().toUpperCase()));
            annotationInput.setText(document.getAnnotation());
            // The superseded link is shown and made clickable only when the referenced document is
            // also present in the session.
            if (!TextUtils.isEmpty(document.getSupersededDocumentId())) {
                Document supersededDocument = sessionProvider.getSession().findDocumentById(document.getSupersededDocumentId());
                if (supersededDocument != null) {
                    supersededView.setText(getString(R.string.document_details_superseded_document_info, supersededDocument.getSender()));
                    supersededView.setVisibility(View.VISIBLE);
                    supersededView.setOnClickListener(this);
                }
            }
        }
        // The view button is the only action wired in every mode.
        viewButton.setOnClickListener(this);

        // With an empty token every action button except view is hidden, and every editable field
        // and the folder view are locked; viewDocument then reads only the locally stored file.
        if (sessionProvider.isTokenEmpty()) {
            deleteButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            secureLinkButton.setVisibility(View.GONE);
            faxButton.setVisibility(View.GONE);

            titleInput.setEnabled(false);
            senderInput.setEnabled(false);
            effectiveDateView.setEnabled(false);
            annotationInput.setEnabled(false);

            folderView.setEnabled(false);
        } else {
            // Title, sender and effective date are editable only for the document's owner, and
            // only the owner gets the date picker click.
            if (isOwner()) {
                titleInput.setEnabled(true);
                senderInput.setEnabled(true);
                effectiveDateView.setEnabled(true);
                dateSection.setOnClickListener(this);
            } else {
                titleInput.setEnabled(false);
                senderInput.setEnabled(false);
                effectiveDateView.setEnabled(false);
            }

            // Write access on the session enables the folder and label choosers, regardless of
            // ownership.
            if (canEdit()) {
                folderView.setEnabled(true);
                folderSection.setOnClickListener(this);
                labelSection.setOnClickListener(this);
            } else {
                folderView.setEnabled(false);
            }

            // The annotation, secure link, delete and forward controls need write access or a
            // right on the document's share id; forward also needs the document to be forwardable.
            if (!canEdit() && !isShared()) {
                forwardButton.setVisibility(View.GONE);
                annotationInput.setEnabled(false);
                secureLinkButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            } else {
                annotationInput.setEnabled(true);
                secureLinkButton.setOnClickListener(this);
                deleteButton.setOnClickListener(this);
                if (document.isForwardable()) {
                    forwardButton.setOnClickListener(this);
                } else {
                    forwardButton.setVisibility(View.GONE);
                }
            }

            // Fax is offered only when the session has at least one template.
            if (!sessionProvider.getSession().getTemplates().isEmpty()) {
                faxButton.setOnClickListener(this);
            } else {
                faxButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The request codes match the startActivityForResult calls in onClick: forward, secure link
     * and fax. Only successful results show a confirmation, which uses the email or fax recipient
     * returned in the result data.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 723) {
            uiHelper.showStringError(R.string.document_forward_success, this);
        } else if (resultCode == RESULT_OK && requestCode == 724) {
            String message = String.format(getString(R.string.securelink_confirmation), data.getStringExtra("EXTRA_EMAIL"));
            uiHelper.showMessage(message, this);
        } else if (resultCode == RESULT_OK && requestCode == 725) {
            String message = String.format(getString(R.string.document_send_fax_dialogue_confirm_sending), data.getStringExtra("EXTRA_FAX_RECIPIENT"));
            uiHelper.showMessage(message, this);
        }
    }

    /**
     * Temporary viewer files are deleted when leaving by the back key, after the default back
     * handling.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        deleteTempFiles();
    }

    /**
     * requestPermissions exists only from API 23, and this path is reached only when
     * PermissionUtils reports that a request is needed.
     */
    @TargetApi(23)
    @Override public void onClick(View view) {
        if (view.equals(deleteButton)) {
            confirmDelete("PURPOSE_DELETE");
        } else if (view.equals(viewButton)) {
            // Storage write permission is needed before viewDocument writes files; when granted,
            // onRequestPermissionsResult continues with viewDocument.
            if (PermissionUtils.needsPermissionRequest(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 334);
            } else {
                viewDocument();
            }
        } else if (view.equals(forwardButton)) {
            // Forwarding, secure links and fax are allowed only for a document that has been
            // opened; otherwise a specific error is shown.
            if (document.isOpened()) {
                Intent forwardIntent = new Intent(this, DocumentForwardActivity.class);
                forwardIntent.putExtra("EXTRA_DOCUMENT_ID", documentId);
                startActivityForResult(forwardIntent, 723);
            } else {
                uiHelper.showStringError(R.string.document_forward_open_first, this);
            }
        } else if (view.equals(labelSection)) {
            // The chooser starts from the document's current label ids, which onLabelsSelected
            // later diffs against the new selection.
            ArrayList<String> labels = sessionProvider.getSession().getLabelIds(document);
            chooserNavigator.showLabelChooser(labels);
        } else if (view.equals(folderSection)) {
            Folder folder = sessionProvider.getSession().getFolderForDocument(document);
            // The current folder and group are passed so the chooser can preselect them;
            // onFolderSelected receives the choice.
            chooserNavigator.showFolderChooser(folder.getId(), document.getGroupId());
        } else if (view.equals(secureLinkButton)) {
            if (document.isOpened()) {
                Intent linkIntent = new Intent(this, SendSecureLinkActivity.class);
                linkIntent.putExtra("EXTRA_DOCUMENT_ID", documentId);
                startActivityForResult(linkIntent, 724);
            } else {
                uiHelper.showStringError(R.string.securelink_open_first, this);
            }
        } else if (view.equals(faxButton)) {
            if (document.isOpened()) {
                Intent faxIntent = new Intent(this, FaxDocumentActivity.class);
                faxIntent.putExtra("EXTRA_DOCUMENT_ID", documentId);
                startActivityForResult(faxIntent, 725);
            } else {
                uiHelper.showStringError(R.string.document_send_fax_unopened_error, this);
            }
        } else if (view.equals(dateSection)) {
            // The picker is seeded with the date text currently displayed, which may already hold
            // an unsaved change.
            DatePickerDialog.newInstance(String.valueOf(effectiveDateView.getText())).showOnce(this);
        } else if (view.equals(supersededView)) {
            // The superseded document opens in a new instance of this same activity, keyed only by
            // its id.
            Intent intent = new Intent(DocumentDetailActivity.this, DocumentDetailActivity.class);
            intent.putExtra("EXTRA_DOCUMENT_ID", document.getSupersededDocumentId());
            startActivity(intent);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result where all permissions are granted continues with viewing; otherwise an
        // explanation message is shown.
        if (PermissionUtils.allGranted(grantResults)) {
            viewDocument();
        } else {
            uiHelper.showMessage(getString(R.string.permission_alert_photos_message), this);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button also deletes temporary files; the super call still handles the
        // navigation itself.
        if (item.getItemId() == android.R.id.home) {
            deleteTempFiles();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Forward is re-enabled only for forwardable documents, matching how onSessionInit hides it.
     */
    private void setActionButtonsEnabled(boolean enabled) {
        deleteButton.setEnabled(enabled);
        viewButton.setEnabled(enabled);
        forwardButton.setEnabled(enabled && document.isForwardable());
    }

    /**
     * The purpose string is carried by the dialog and comes back through onConfirmed, which
     * decides between plain delete and reject-and-delete.
     */
    private void confirmDelete(String purpose) {
        ConfirmationDialog confirmDialog = ConfirmationDialog.newInstance(R.string.document_detail_delete_dialog_title, purpose);
        confirmDialog.setMessageText(String.format(getString(R.string.document_detail_delete_dialog_text), document.getTitle()));
        confirmDialog.setPositiveResId(R.string.document_detail_delete_btn);
        confirmDialog.setDefaultNegativeButton();
        confirmDialog.showOnce(this);
        siteCatalystHelper.trackProcessStarted("deleteDocument");
    }

    /**
     * Used after the user approves the sender or accepts once; on success it continues the
     * interrupted view by loading the document.
     */
    private final ServiceTaskBase.SuccessCallback acceptCallback = new ServiceTaskBase.SuccessCallback() {
        @Override
        public void onSuccess() {
            loadDetails();
        }

        @Override
        public void onError(DocsafeError e) {
            hideProgress();
            DocumentDetailActivity.super.onError(e);
        }
    };

    /**
     * Records the content URI before launching so deleteTempFiles can remove it even when no
     * viewer app starts.
     */
    private void openDocument(File file) {
        Uri contentFileUri = fileHelper.getUriForFile(file);
        documentUris.add(contentFileUri);

        Intent view = new Intent(Intent.ACTION_VIEW);
        // Read permission is granted on the URI so the external viewer can open the content URI
        // without storage access of its own.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        try {
            // toMimeFilter may give null, in which case only the data URI is set and the receiving
            // app must work out the type.
            String mimeType = FileUtils.toMimeFilter(document.getMimeType());
            Ln.i("Trying to open document with mime type '%s' (original: '%s')", mimeType, document.getMimeType());

            if (mimeType == null) {
                view.setData(contentFileUri);
            } else {
                view.setDataAndType(contentFileUri, mimeType);
            }

            startActivity(view);
        } catch (ActivityNotFoundException e) {
            boolean notAcceptable = false;
            try {
                // try again with */* before showing the dialogue
                view.setDataAndType(contentFileUri, "*/*");
                startActivity(view);
            } catch (ActivityNotFoundException e2) {
                notAcceptable = true;
            }

            if (notAcceptable) {
                Ln.i("No app found to open document %s", document);
                // The purpose carries the document's MIME type, which onConfirmed extracts to
                // build the market search.
                ConfirmationDialog confirmDialog = ConfirmationDialog.newInstance(R.string.app_name, "PURPOSE_MIME" + document.getMimeType());
                confirmDialog.setCancelable(false); // don't allow dismiss by outside touch or back button
                confirmDialog.setMessageResId(R.string.error_no_reader_app);
                confirmDialog.setPositiveResId(R.string.generic_button_search);
                confirmDialog.setDefaultNegativeButton();
                confirmDialog.showOnce(this);
            }
        }

        // Runs on every path, including after a successful launch and after the dialog is shown.
        hideLoading();
    }

    /**
     * Offers the always/once/never chooser only when the recipient acceptance state equals "-" and
     * the sender state equals "P"; a null relation or any other state goes straight to
     * loadDetails.
     */
    private void checkSenderChoice(RelationFlow relation) {
        String acceptSenderFlag = "P";
        String acceptRecipientFlag = "-";
        
        if (relation != null && acceptRecipientFlag.equals(relation.getRecipientsFlowAcceptanceState()) && acceptSenderFlag.equals(relation.getSendersFlowAcceptanceState())) {
            // The loading indicator is hidden while the chooser waits for the user; the choice
            // then restarts loading through acceptCallback.
            hideLoading();
            ArrayList<String> choices = new ArrayList<>();
            choices.add(getString(R.string.document_receive_always));
            choices.add(getString(R.string.document_receive_once));
            choices.add(getString(R.string.document_receive_never));
            ChooserDialog.newInstance(String.format(getString(R.string.document_receive_title), document.getSender()), choices, "PURPOSE_ACCEPT_SENDER").showOnce(this);
        } else {
            loadDetails();
        }
    }

    /**
     * Compares the current user's id with the document's owner id; this drives the title, sender
     * and date editing rights.
     */
    private boolean isOwner() {
        return sessionProvider.getSession().getCurrentUser().getUserId().equals(document.getOwnerId());
    }

    /**
     * True when the session holds any right on this document's share id.
     */
    private boolean isShared() {
        return sessionProvider.getSession().hasAnyRight(Collections.singletonList(document.getShareId()));
    }

    /**
     * Session-wide write access, not a right on this particular document.
     */
    private boolean canEdit() {
        return sessionProvider.getSession().hasWriteAccess();
    }

    /**
     * Two paths. With an empty token, the locally stored copy is copied to the downloads directory
     * and opened. Otherwise, safe owners and writers first go through the sender relation flow
     * check, and everyone else downloads directly.
     */
    private void viewDocument() {
        showLoading(R.string.document_detail_loading_binary);

        if (sessionProvider.isTokenEmpty()) {
            File offlineFile = DocumentDetailActivity.this.fileHelper.getOfflineFile(document);
            File file = null;
            if (offlineFile.exists()) {
                // The copy is named "dss_" plus a name derived from the document's file name and
                // MIME type, and placed in the downloads directory.
                File dir = FileUtils.getDownloadsDir();
                String name = "dss_" + FileUtils.getSafeFileName(document.getFileName(), document.getMimeType());
                file = new File(dir, name);
                FileUtils.copyFile(offlineFile, file);
            }
            // No copy means the local file is missing; the message differs depending on whether
            // the document was ever opened.
            if (file == null || !file.exists()) {
                if (!document.isOpened()) {
                    hideLoading();
                    uiHelper.showStringError(R.string.document_view_offline_unopened, this);
                } else {
                    hideLoading();
                    uiHelper.showStringError(R.string.offline_storage_document_not_loaded, this);
                }
            } else {
                // Notes are shown in the app's own note screen instead of an external viewer, so
                // their copy is deleted once read.
                if ("text/sc-docsafe.note".equals(document.getMimeType())) {
                    openNoteView(FileUtils.readFile(file));
                    file.delete();
                } else {
                    openDocument(file);
                }
            }
            // Tracked for both the success and the error branches of the empty-token path.
            siteCatalystHelper.trackProcessStarted("viewDocument");
        } else {
            // Only safe owners and users with write access can be asked about the sender; other
            // users load the content immediately.
            if (sessionProvider.getSession().isSafeOwner() || sessionProvider.getSession().hasWriteAccess()) {
                RelationFlow flow = sessionProvider.getSession().findRecipientFlowForDocument(document);
                if (flow != null) {
                    checkSenderChoice(flow);
                } else {
                    // When the session has no flow cached for this document, flows are loaded
                    // first and the lookup repeated; a flow still missing leads checkSenderChoice
                    // to loadDetails.
                    receiveManager.loadRelationFlows(new ServiceTaskBase.SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            RelationFlow flow = DocumentDetailActivity.this.sessionProvider.getSession().findRecipientFlowForDocument(document);
                            checkSenderChoice(flow);
                        }

                        @Override
                        public void onError(DocsafeError e) {
                            hideLoading();
                            DocumentDetailActivity.super.onError(e);
                        }
                    });
                }
            } else {
                loadDetails();
            }
        }
    }

    /**
     * Note documents are fetched as text for the note screen, and every other type is downloaded
     * as a file for an external viewer.
     */
    private void loadDetails() {
        if ("text/sc-docsafe.note".equals(document.getMimeType())) {
            documentManager.fetchDocumentText(document, viewNoteCallback);
        } else { // download binary
            documentManager.downloadDocument(document, openDocumentCallback);
        }
    }

    /**
     * Deletes every URI recorded by openDocument during this activity's life, including those
     * restored after recreation.
     */
    private void deleteTempFiles() {
        for (Uri uri : documentUris) {
            fileHelper.deleteUri(uri);
        }
    }

    /**
     * Rebuilds the folder text from the current folder and group and lays out the label icons;
     * called from onSessionInit and after folder or label changes.
     */
    private void refreshDetails() {
        String folderId = sessionProvider.getSession().getFolderForDocument(document).getId();
        folderView.setText(UiHelper.buildContactLabel(sessionProvider.getSession(), folderId, document.getGroupId()));

        List<Label> labels = sessionProvider.getSession().getLabelsForDocument(document);
        uiHelper.layoutLabels(labelIconContainer, labels, Gravity.START); // align to start
    }

    /**
     * Own documents open in the note editor only when a token is present; all other cases,
     * including empty-token viewing, use the read-only note view.
     */
    private void openNoteView(String data) {
        Intent noteViewIntent;
        boolean isOwn = sessionProvider.getSession().getCurrentUser().getUserId().equals(document.getOwnerId());
        if (!sessionProvider.isTokenEmpty() && isOwn) {
            noteViewIntent = new Intent(this, NoteEditActivity.class);
        } else {
            noteViewIntent = new Intent(this, NoteViewActivity.class);
        }
        noteViewIntent.putExtra("EXTRA_DOCUMENT_ID", documentId);
        noteViewIntent.putExtra("content_data", data);
        startActivity(noteViewIntent);
        hideLoading();
    }

    /**
     * Saves edits whenever the activity pauses, except for a deleted document or a user without
     * write access, ownership or share rights.
     */
    @Override protected void onPause() {
        super.onPause();

        if (document != null && !document.isDeleted() && (canEdit() || isOwner() || isShared())) {
            boolean save = false;

            String title = titleInput.getText().toString();
            // A disabled or empty title becomes null, meaning "leave unchanged", so the title
            // cannot be cleared from here.
            if (!titleInput.isEnabled() || TextUtils.isEmpty(title)) {
                title = null;
            }

            String sender = senderInput.getText().toString();
            if (!senderInput.isEnabled() || TextUtils.isEmpty(sender)) {
                sender = null;
            }

            // Unlike title and sender, an empty annotation is kept as an empty string, so clearing
            // the annotation is saved as a change.
            String annotation = null;
            if (annotationInput.isEnabled()) {
                annotation = annotationInput.getText().toString();
            }

            String effectiveDate = effectiveDateView.getText().toString();
            if (!effectiveDateView.isEnabled() || TextUtils.isEmpty(effectiveDate)) {
                effectiveDate = null;
            }

            // The displayed date is converted to the backend format. A null result means it could
            // not be parsed, so an error is shown and only the date is dropped while the other
            // fields can still be saved.
            if (effectiveDate != null) {
                effectiveDate = dateHelper.toBackendDate(effectiveDate);
                if (effectiveDate == null) {
                    UiHelper.showErrorDialog(getString(R.string.error_date_invalid), this);
                    effectiveDate = null;
                }
            }

            // The local document is updated before the request, so its new title is used at once
            // by later dialogs such as the delete confirmation.
            if (title != null && !title.equals(document.getTitle())) {
                document.setTitle(title);
                save = true;
            }

            if (sender != null && !sender.equals(document.getSender())) {
                document.setSender(sender);
                save = true;
            }

            if (effectiveDate != null && !effectiveDate.equals(document.getEffectiveDate())) {
                document.setEffectiveDate(effectiveDate);
                save = true;
            }

            if (annotation != null && !annotation.equals(document.getAnnotation())) {
                document.setAnnotation(annotation);
                save = true;
            }

            if (save) {
                // The save sends the full set of values, with null for those that stay as they
                // are; a failure is reported.
                documentManager.changeDocumentSummary(documentId, title, sender, annotation, effectiveDate, saveCallback);
            }
        }
    }

}
