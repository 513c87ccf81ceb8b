/*
 * Builds and uploads a new document from a camera scan, a picked file or image, a note editor, or
 * content shared in by another app. onCreate picks the upload type from the intent (or restores
 * all state after recreation), creates the thumbnail adapter that holds the page URIs, and
 * launches the matching picker or a permission request. onActivityResult passes camera captures on
 * to cropping and feeds each finished result to showUpload, which sets the mime type and extension
 * and updates the preview. After session data loads, onSessionInit settles the default folder and
 * labels. Saving opens an input stream in the background, building a PDF from all scan pages, and
 * hands it to the upload service, whose callback returns the chosen folder, group and labels to
 * the caller.
 */
package com.dorvovex.docsafe.ui.activities.documents;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.PdfCreator;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.activities.notes.NoteEditActivity;
import com.dorvovex.docsafe.ui.fragments.FolderChooserFragment;
import com.dorvovex.docsafe.ui.fragments.LabelChooserFragment;
import com.dorvovex.docsafe.ui.helper.ChooserNavigator;
import com.dorvovex.docsafe.ui.helper.DateHelper;
import com.dorvovex.docsafe.ui.helper.FileUtils;
import com.dorvovex.docsafe.ui.helper.ImageDecoder;
import com.dorvovex.docsafe.ui.helper.PermissionUtils;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.AttributeKey;
import unnamed.DocsafeError;
import unnamed.DocumentBuilder;
import unnamed.DocumentTasks;
import unnamed.Folder;
import unnamed.NewItemType;
import unnamed.ServiceTaskBase;
import unnamed.ThumbnailAdapter;

/**
 * Handles its own clicks and the folder and label chooser selections; all session-dependent setup
 * waits for onSessionInit.
 */
public final class NewDocumentActivity extends SessionBaseActivity implements View.OnClickListener,
        FolderChooserFragment.FolderSelectListener, LabelChooserFragment.LabelSelectListener
{
    /**
     * Each request code is matched by equality in onActivityResult; the permission code goes to
     * requestPermissions.
     */
    private final static int REQUEST_ID_PICK = 237;
    private final static int REQUEST_ID_CAMERA = 15;
    private final static int REQUEST_ID_CROP = 334;
    private final static int REQUEST_ID_NOTE = 188;
    private final static int REQUEST_ID_REQUEST_PERMISSIONS = 336;

    /**
     * Chosen in onCreate from the intent or saved state. It decides which picker runs, how
     * showUpload sets the mime type and preview, and how the save step builds the stream.
     */
    NewItemType uploadType;
    private ImageView previewImage;
    private ViewGroup uploadPreviewContainer;
    private EditText titleEditText;
    private EditText annotationEditText;
    private TextView folderText;
    private LinearLayout labelIconContainer;
    private View folderContainer;
    private View labelContainer;
    private View saveButton;
    private RecyclerView pageThumbList;

    /**
     * Temp file the camera writes into. It is saved across recreation because the capture happens
     * in another activity, and it is deleted by discardCameraImage.
     */
    private Uri cameraImageUri;
    /**
     * Set by showUpload, either from the upload type or from the URI, and passed to the builder on
     * save together with extension.
     */
    private String mimeType;
    private String extension;
    private String folderId;
    private String groupId;
    private ArrayList<String> labelIds;

    /**
     * Becomes true once any result delivered content. While it is false, a cancelled result closes
     * the activity instead of leaving an empty form.
     */
    private boolean hasContent;

    /**
     * Holds the page URIs. Its contents decide whether save is enabled and what gets uploaded.
     */
    ThumbnailAdapter pageAdapter;

    @Inject
    DocumentTasks uploadService;
    @Inject
    private ImageDecoder imageDecoder;
    @Inject
    FileUtils fileHelper;
    @Inject
    private DateHelper dateHelper;
    @Inject
    PdfCreator pdfCreator;
    @Inject
    private ChooserNavigator chooserHelper;
    @Inject
    private UserPreferences userPreferences;

    /**
     * Init activity after session loaded
     */
    @Override
    protected void onSessionInit()
    {
        this.saveButton.setOnClickListener(this);
        this.folderContainer.setOnClickListener(this);

        // Both operands call the same method, so this is just isCurrentSafeHome(). When it is false,
        // folders and labels come from the extra-auth lists.
        final boolean personalSafe = sessionProvider.getSession().isCurrentSafeHome()
                || sessionProvider.getSession().isCurrentSafeHome();
        if (!personalSafe)
        {
            // The chooser is switched to its restricted mode before any folder or label choice can
            // be shown.
            chooserHelper.enableExtraAuthOnly();
        }

        // A missing folder or the ALL_DOCUMENTS value is replaced with a concrete default: the
        // inbox if the session has one, otherwise the first folder of the personal or shared list,
        // otherwise no folder and the folder row is hidden.
        if (this.folderId == null || "ALL_DOCUMENTS".equals(this.folderId))
        {
            if (sessionProvider.getSession().hasInbox())
            {
                chooserHelper.setInboxVisible(true);
                this.folderId = "INBOX";
            }
            else
            {
                chooserHelper.setInboxVisible(false);
                final List<Folder> folders = personalSafe ? sessionProvider.getSession().getFolders()
                        : sessionProvider.getSession().getSharedFolders();
                if(folders.isEmpty())
                {
                    this.folderId = null;
                    this.folderContainer.setVisibility(View.GONE);
                }
                else
                {
                    this.folderId = folders.get(0).getId();
                }
            }
        }
        // Labels come from the same personal or shared source as folders; when there are none, the
        // label row is hidden and never receives a click listener.
        final List<?> labelList = personalSafe ? sessionProvider.getSession().getLabels()
                : sessionProvider.getSession().getSharedLabels();

        if (labelList.isEmpty())
        {
            this.labelContainer.setVisibility(View.GONE);
        }
        else
        {
            this.labelContainer.setOnClickListener(this);
        }
        // labelIds is null when neither the intent nor saved state carried it; an empty list means
        // the label layout and the save step always receive a list.
        if(this.labelIds == null)
        {
            this.labelIds = new ArrayList<>();
        }
        updateFolderAndLabels();
        updateSaveButton();
    }

    /**
     * && binds tighter than ||, so the camera check counts only when the camera was requested
     * before. For example, storage granted and camera never requested gives false, and the camera
     * opens directly.
     */
    private boolean permissionsNeeded()
    {
        // True means permissions are still needed: storage needs a request, or camera was asked
        // for before and still needs one.
        return PermissionUtils.needsPermissionRequest(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || PermissionUtils.isPermissionRequested(this, Manifest.permission.CAMERA)
                && PermissionUtils.needsPermissionRequest(this, Manifest.permission.CAMERA);
    }

    /**
     * Scans always open the camera, or first ask for permissions, and each capture adds one more
     * page. The other types open their picker only while the adapter holds no URI, since they
     * carry a single item. Each capture writes into a fresh temp URI that is kept in
     * cameraImageUri for the crop step.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void launchUploadPicker()
    {
        if (NewItemType.SCAN.equals(uploadType))
        {
            if (!permissionsNeeded())
            {
                final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                this.cameraImageUri = this.fileHelper.createTempImageUri();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                startActivityForResult(cameraIntent, REQUEST_ID_CAMERA);
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult, which calls this method again
                // when every permission is granted.
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        REQUEST_ID_REQUEST_PERMISSIONS);
            }
        }
        else if (!pageAdapter.hasUris())
        {
            if (NewItemType.FILE.equals(uploadType) || NewItemType.IMAGE.equals(uploadType))
            {
                startActivityForResult(this.uploadType.createIntent(this), REQUEST_ID_PICK);
            }
            else if (uploadType.equals(NewItemType.NOTE))
            {
                startActivityForResult(new Intent(this, NoteEditActivity.class), REQUEST_ID_NOTE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);


        // A cancel before any content exists ends the activity because there is nothing to save;
        // with content already present, a cancel only reaches the temp-file cleanup at the end.
        if (resultCode == RESULT_CANCELED && !this.hasContent)
        {
            discardCameraImage();
            finish();
            return;
        }

        // A captured photo is not shown directly. It goes to CropActivity with the temp URI, and
        // the cropped image returns under REQUEST_ID_CROP.
        if (requestCode == REQUEST_ID_CAMERA && resultCode == RESULT_OK)
        {
            final Intent cropIntent = new Intent(this, CropActivity.class);
            cropIntent.setData(cameraImageUri);
            startActivityForResult(cropIntent, REQUEST_ID_CROP);
            // Returning here skips the cleanup, so the temp image still exists while the crop
            // activity reads it; it is removed after the crop result.
            return;
        }
        if (requestCode == REQUEST_ID_NOTE && resultCode == RESULT_OK)
        {
            this.hasContent = true;
            // The note editor returns its content as a string extra. It is wrapped as a Uri so it
            // travels through the same page list as files, and the save step turns it back into
            // text bytes.
            final Uri noteUri = Uri.parse(
                    data.getStringExtra("EXTRA_NOTE_CONTENT"));
            showUpload(noteUri);
            return;
        }

        // pick and crop results
        if (requestCode == REQUEST_ID_CROP || NewItemType.FILE.equals(uploadType) || NewItemType.IMAGE.equals(uploadType))
        {
            // For file and image types, any result code other than RESULT_OK is ignored here; this
            // also covers their picker result, which is accepted by upload type rather than by
            // request code.
            if (resultCode == RESULT_OK)
            {
                this.hasContent = true;
                showUpload(data.getData());
            }
        }
        // Reached after crop and picker results, so the camera temp file is removed once its
        // cropped copy has been handled.
        discardCameraImage();
    }

    /**
     * Ignores a null URI, which is the case in onCreate when nothing was shared in. Notes and
     * scans get a fixed mime type and extension, while other types derive them from the URI.
     * Image, file and note uploads set the single preview; scan pages are appended to the
     * thumbnail strip.
     */
    private void showUpload(Uri uri)
    {
        if (uri != null)
        {
            if (NewItemType.NOTE.equals(this.uploadType))
            {
                extension = "html";
                mimeType = "text/sc-docsafe.note";
            }
            else if (NewItemType.SCAN.equals(this.uploadType))
            {
                mimeType = "application/pdf";
                extension = "pdf";
            }
            else
            {
                extension = fileHelper.getFileExtensionFromUri(uri);
                mimeType = fileHelper.getMimeType(uri, extension);
            }

            // A file upload whose extension is an image type also takes this branch, so it gets
            // the bitmap preview and takes its title from the file.
            final boolean isImage =
                    NewItemType.IMAGE.equals(this.uploadType) || FileUtils.isImageExtension(extension);
            if (isImage)
            {
                pageAdapter.addUri(uri);
                fillTitleFromUri(uri);

                final int padding = getResources().getDimensionPixelSize(R.dimen.padding_screen);
                // The image is decoded at screen width minus padding on both sides: a 1080 px
                // screen with 16 px padding decodes to 1048 px.
                final int width = UiHelper.getDisplayMetrics(this).widthPixels - padding * 2;
                Bitmap bitmap = imageDecoder.decodeScaledBitmap(uri, width);
                final ExifInterface exifData = imageDecoder.getExifData(uri);
                if (exifData != null)
                {
                    final Matrix matrix = new Matrix();
                    // -1 means no rotation. Any orientation other than 90, 180 or 270, including a
                    // missing tag read as 0, leaves the bitmap as decoded.
                    int degree = -1;
                    switch (exifData.getAttributeInt("Orientation", 0))
                    {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            degree = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            degree = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            degree = 270;
                            break;
                    }
                    if (degree != -1)
                    {
                        matrix.postRotate(degree);
                        final Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                bitmap.getHeight(), matrix, true);
                        // The decoded bitmap is recycled only after the rotated copy exists, so
                        // the preview keeps just the rotated one.
                        bitmap.recycle();
                        bitmap = rotatedBmp;
                    }
                }

                previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                previewImage.setImageBitmap(bitmap);
            }
            else if (NewItemType.NOTE.equals(this.uploadType) || NewItemType.FILE
                    .equals(this.uploadType))
            {
                // Notes keep their hint as the title; only files take their display name.
                if (NewItemType.FILE.equals(this.uploadType))
                {
                    fillTitleFromUri(uri);
                }

                pageAdapter.addUri(uri);
                final int padding = getResources().getDimensionPixelSize(R.dimen.padding_xl);
                previewImage.setPadding(padding, padding, padding, padding);
                previewImage.setImageResource(R.drawable.image_document);
            }
            else if (NewItemType.SCAN.equals(this.uploadType))
            {
                pageAdapter.addUri(uri);
                // The scroll to the newest page runs 200 ms later on the main handler, after the
                // adapter has received the new item.
                mainHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pageThumbList.smoothScrollToPosition(pageAdapter.getItemCount() - 1);
                    }
                }, 200);
            }
            updateSaveButton();
        }
    }

    /**
     * Leaves the title untouched when the display name is null or empty.
     */
    private void fillTitleFromUri(Uri uri)
    {
        final String name = fileHelper.getDisplayName(uri);
        if (!TextUtils.isEmpty(name))
        {
            titleEditText.setText(name);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_document);

        this.titleEditText = (EditText)findViewById(R.id.new_document_title);
        this.annotationEditText = (EditText)findViewById(R.id.new_document_annotation);
        this.folderText = (TextView)findViewById(R.id.new_document_folder);
        this.labelContainer = findViewById(R.id.new_document_label_container);
        this.labelIconContainer = (LinearLayout)findViewById(R.id.new_document_labelicon_container);
        this.folderContainer = findViewById(R.id.new_document_folder_container);
        this.saveButton = findViewById(R.id.toolbar);
        this.pageThumbList = (RecyclerView)findViewById(R.id.page_thumb_list);
        this.previewImage = (ImageView)findViewById(R.id.img_upload_preview);
        this.uploadPreviewContainer = (ViewGroup)findViewById(R.id.upload_preview_container);

        this.pageThumbList.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // The same listener serves both choosers, so the keyboard is hidden whenever either one is
        // shown.
        chooserHelper.setFolderChooserListener(chooserListener);
        chooserHelper.setLabelChooserListener(chooserListener);

        // A fresh start reads the type, target folder, group and labels from the intent. A
        // recreation restores them from saved state and re-adds each saved page through
        // showUpload.
        if (savedInstanceState == null)
        {
            Uri sharedUri = null;

            // An explicit upload type takes precedence. Otherwise shared stream content becomes a
            // file upload, and shared text becomes a note whose text is parsed as the note Uri.
            if (this.getIntent().hasExtra("EXTRA_UPLOAD_TYPE"))
            {
                uploadType = (NewItemType)this.getIntent()
                        .getSerializableExtra("EXTRA_UPLOAD_TYPE");
            }
            else if (this.getIntent().hasExtra(Intent.EXTRA_STREAM))
            {
                uploadType = NewItemType.FILE;
                sharedUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            }
            else if (this.getIntent().hasExtra(Intent.EXTRA_TEXT))
            {
                uploadType = NewItemType.NOTE;
                sharedUri = Uri.parse(this.getIntent().getStringExtra(Intent.EXTRA_TEXT));
            }

            folderId = this.getIntent().getStringExtra(
                    "EXTRA_FOLDER_ID");
            groupId = this.getIntent().getStringExtra(
                    "EXTRA_GROUP_ID");
            labelIds = this.getIntent().getStringArrayListExtra(
                    "EXTRA_LABEL_IDS");

            final boolean isPagedUpload = uploadType.equals(NewItemType.SCAN);

            this.setAppBarTitle(getString(uploadType.getLabelResId()));
            this.pageAdapter = new ThumbnailAdapter(this, pageThumbList, imageDecoder, isPagedUpload);
            this.pageThumbList.setAdapter(pageAdapter);

            // The shared item is shown before the picker decision, so launchUploadPicker finds a
            // non-empty adapter and skips the file or note picker.
            showUpload(sharedUri);
            if (sharedUri != null)
            {
                siteCatalystHelper.trackProcessStarted("externalEntryPoint");
            }

            // For scans lacking permissions, the request is made here instead of opening the
            // camera; granting everything re-enters launchUploadPicker.
            if (NewItemType.SCAN.equals(uploadType) && permissionsNeeded())
            {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        REQUEST_ID_REQUEST_PERMISSIONS);
            }
            else
            {
                launchUploadPicker();
            }
        }
        else
        {
            uploadType = (NewItemType)savedInstanceState.getSerializable(
                    "EXTRA_UPLOAD_TYPE");
            mimeType = savedInstanceState.getString("MIME_TYPE");
            extension = savedInstanceState.getString("EXTENSION");
            folderId = savedInstanceState.getString(
                    "EXTRA_FOLDER_ID");
            groupId = savedInstanceState.getString(
                    "EXTRA_GROUP_ID");
            labelIds = savedInstanceState.getStringArrayList(
                    "EXTRA_LABEL_IDS");

            // The camera temp URI is restored so a capture result delivered to the recreated
            // activity can still be cropped and cleaned up.
            cameraImageUri = savedInstanceState.getParcelable(
                    "img_uri");
            hasContent = savedInstanceState.getBoolean("HAS_CONTENT");
            pageAdapter = new ThumbnailAdapter(this, pageThumbList, imageDecoder,
                    uploadType.equals(NewItemType.SCAN));
            pageThumbList.setAdapter(this.pageAdapter);

            this.setAppBarTitle(getString(uploadType.getLabelResId()));
            // Each restored page goes through showUpload again, which rebuilds the preview and
            // recomputes mime type and extension, replacing the restored MIME_TYPE and EXTENSION
            // whenever pages exist.
            final List<Uri> pages = savedInstanceState.getParcelableArrayList(
                    "DOCUMENT_PAGES");
            if (pages != null)
            {
                for (Uri uri : pages)
                {
                    showUpload(uri);
                }
            }
        }

        // set placeholder for empty name field
        if (NewItemType.SCAN.equals(this.uploadType))
        {
            // The hint becomes the actual title when the field is left empty, as onClick shows.
            this.titleEditText.setHint(dateHelper.formatDate(Calendar.getInstance().getTime()));
        }
        else if (NewItemType.NOTE.equals(this.uploadType))
        {
            this.titleEditText.setHint(String.format(
                    getString(R.string.note_default_title), dateHelper.formatDateTime(new Date())));
        }
        else
        {
            this.titleEditText.setHint(String.format(getString(R.string.new_document_document_default_name), dateHelper.formatDateTime(new Date())));
        }

        // Scans show the page strip; every other type shows the single preview container.
        if (NewItemType.SCAN.equals(this.uploadType))
        {
            this.pageThumbList.setVisibility(View.VISIBLE);
        }
        else
        {
            this.uploadPreviewContainer.setVisibility(View.VISIBLE);
        }

        siteCatalystHelper.trackPage(uploadType.getHandlerName());
    }

    /**
     * Results at index 0 and 1 follow the requested order, storage then camera. Each denial shows
     * its own message, and the picker relaunches only when every result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!PermissionUtils.isGranted(grantResults, 0))
        {
            uiHelper.showMessage(getString(R.string.permission_alert_photos_message), this);
        }
        if (!PermissionUtils.isGranted(grantResults, 1))
        {
            uiHelper.showMessage(getString(R.string.permission_alert_camera_message), this);
        }
        if (PermissionUtils.allGranted(grantResults))
        {
            launchUploadPicker();
        }
    }

    /**
     * Saves every value the restore branch of onCreate reads. Pages are stored as the adapter's
     * URIs, and the previews are rebuilt from them rather than saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("img_uri", this.cameraImageUri);
        outState.putBoolean("HAS_CONTENT", this.hasContent);
        outState.putSerializable("EXTRA_UPLOAD_TYPE", this.uploadType);
        outState.putString("MIME_TYPE", this.mimeType);
        outState.putString("EXTENSION", this.extension);
        outState.putString("EXTRA_FOLDER_ID", this.folderId);
        outState.putString("EXTRA_GROUP_ID", this.groupId);
        outState.putStringArrayList("EXTRA_LABEL_IDS", this.labelIds);
        outState.putParcelableArrayList("DOCUMENT_PAGES",
                this.pageAdapter.getUris());
    }

    /**
     * Takes a page URI as a string and removes that page, then rechecks the save state because the
     * list may now be empty.
     */
    @Override
    public void onConfirmed(String uri)
    {
        super.onConfirmed(uri);
        pageAdapter.removeUri(Uri.parse(uri));
        updateSaveButton();
    }

    /**
     * Folder and group are stored together because both the displayed label and the upload target
     * use the pair.
     */
    @Override
    public void onFolderSelected(String folderId, String groupId)
    {
        chooserHelper.hideFolderChooser();
        this.folderId = folderId;
        this.groupId = groupId;
        updateFolderAndLabels();
    }

    /**
     * Copies into an ArrayList so the labels can be saved with putStringArrayList and returned as
     * an extra.
     */
    @Override
    public void onLabelsSelected(List<String> labelIds)
    {
        chooserHelper.hideLabelChooser();
        this.labelIds = new ArrayList<>(labelIds);
        updateFolderAndLabels();
    }

    /**
     * Reads the session for folder and label names, so it is called from onSessionInit and the
     * chooser callbacks.
     */
    private void updateFolderAndLabels()
    {
        this.folderText.setText(
                UiHelper.buildContactLabel(this.sessionProvider.getSession(), folderId, groupId));
        uiHelper.layoutLabelNames(labelIconContainer, labelIds, this.sessionProvider.getSession(),
                Gravity.START);
    }

    @Override
    public void onClick(View v)
    {
        // The title falls back to the date-based hint, and the file name is derived from that
        // title and the extension set by showUpload.
        if (v.equals(this.saveButton))
        {
            final String title;
            if (!TextUtils.isEmpty(titleEditText.getText()))
            {
                title = titleEditText.getText().toString();
            }
            else
            {
                title = titleEditText.getHint().toString();
            }

            final String fileName = FileUtils.toSafeFileName(title, extension);

            final DocumentBuilder builder = new DocumentBuilder();
            builder.setTitle(title);
            builder.setFileName(fileName);
            builder.setComment(annotationEditText.getText().toString());
            // Labels and the folder are both passed as role ids; folderId is null when the safe
            // had no folders and no inbox.
            builder.addRoleIds(this.labelIds);
            builder.setMimeType(this.mimeType);
            builder.setExtension(extension);
            builder.setSendersBuid(sessionProvider.getSession().getCurrentSafe().getBuId());
            builder.addRoleId(this.folderId);
            builder.setGroupId(this.groupId);
            builder.setSafeIdAlias(userPreferences.getSafeIdAlias());
            final AttributeKey attribute = sessionProvider.getSession().getCurrentSafe().getDocSafeId();
            if(attribute != null)
            {
                builder.setSafeIdAliasScope(attribute.getAttribute());
            }

            // Opening the stream may mean building a PDF or reading a content URI, so it runs in
            // the background; the upload itself starts in onPostExecute on the main thread.
            final AsyncTask<Void, Void, InputStream> openStreamTask =
                    new AsyncTask<Void, Void, InputStream>()
                    {
                        @Override
                        protected InputStream doInBackground(Void... params)
                        {
                            final InputStream inputStream;
                            if (NewItemType.SCAN.equals(NewDocumentActivity.this.uploadType))
                            {
                                // All scan pages, in adapter order, are combined into one PDF in
                                // the upload directory, under the document's file name.
                                final File pdfFile =
                                        NewDocumentActivity.this.fileHelper.getFileInDir(
                                                "upload", fileName);
                                NewDocumentActivity.this.pdfCreator.createPdf(pdfFile,
                                        NewDocumentActivity.this.pageAdapter.getUris());
                                inputStream = NewDocumentActivity.this.fileHelper.openInputStream(
                                        NewDocumentActivity.this.fileHelper.getUriForFile(pdfFile));
                            }
                            else if (NewItemType.NOTE.equals(NewDocumentActivity.this.uploadType))
                            {
                                // A note's only entry is its text, which is uploaded as UTF-8
                                // bytes.
                                final String noteUri = NewDocumentActivity.this.pageAdapter.getUris()
                                        .get(0).toString();
                                final InputStream in =
                                        new ByteArrayInputStream(
                                                noteUri.getBytes(Charset.forName("UTF-8")));
                                inputStream = new BufferedInputStream(in);
                            }
                            else
                            {
                                // File and image uploads send the content of their single page.
                                inputStream = NewDocumentActivity.this.fileHelper.openInputStream(
                                        NewDocumentActivity.this.pageAdapter.getUris().get(0));
                            }
                            return inputStream;
                        }

                        @Override
                        protected void onPostExecute(InputStream inputStream)
                        {
                            super.onPostExecute(inputStream);

                            // A null stream shows a generic error and no upload starts; the
                            // process is tracked as confirmed in both cases.
                            if (inputStream != null)
                            {
                                NewDocumentActivity.this.showLoading(
                                        R.string.new_document_hud_uploading_document);
                                builder.setInputStream(inputStream);
                                NewDocumentActivity.this.uploadService
                                        .uploadDocument(builder, uploadCallback);
                            }
                            else
                            {
                                NewDocumentActivity.this.uiHelper.showGenericError(NewDocumentActivity.this);
                            }
                            NewDocumentActivity.this.siteCatalystHelper
                                    .trackProcessConfirmed(NewDocumentActivity.this.uploadType.getHandlerName());
                        }
                    };
            openStreamTask.execute();
        }
        else if (v.getId() == R.id.new_document_folder_container)
        {
            // Opens the chooser with the current folder and group preselected; the choice comes
            // back in onFolderSelected.
            chooserHelper.showFolderChooser(folderId, groupId);
        }
        else if (v.getId() == R.id.new_document_label_container)
        {
            chooserHelper.showLabelChooser(labelIds);
        }
    }

    private void updateSaveButton()
    {
        // Enabled only with at least one page and write access in the current session.
        this.saveButton
                .setEnabled(this.pageAdapter.hasUris() && sessionProvider.getSession().hasWriteAccess());
    }

    /**
     * Clearing the field after deletion means a later discard does not target the same file again.
     */
    private void discardCameraImage()
    {
        fileHelper.deleteUri(cameraImageUri);
        this.cameraImageUri = null;
    }

    //---------------------------------------------------------------------
    // Callbacks
    //---------------------------------------------------------------------

    final ServiceTaskBase.SuccessCallback uploadCallback = new ServiceTaskBase.SuccessCallback()
    {
        @Override
        public void onSuccess()
        {
            // The result returns the type, folder, group and labels to the caller, and the offline
            // sync service starts after finish.
            NewDocumentActivity.this.hideLoading();
            final Intent intent = new Intent();
            intent.putExtra("EXTRA_UPLOAD_TYPE", uploadType);
            intent.putExtra("EXTRA_FOLDER_ID", folderId);
            intent.putExtra("EXTRA_GROUP_ID", groupId);
            intent.putExtra("EXTRA_LABEL_IDS", labelIds);
            setResult(RESULT_OK, intent);
            finish();

            robotTasks.startOfflineSyncService();
        }

        @Override
        public void onError(DocsafeError error)
        {
            NewDocumentActivity.this.hideLoading();
            // When a token exists and the session error handler takes the error, it is reported as
            // a general error instead; otherwise the original error goes to the base handler.
            if(!sessionProvider.isTokenEmpty() && robotTasks.handleSessionError(error))
            {
                error = DocsafeError.GENERAL_ERROR;
            }
            NewDocumentActivity.super.onError(error);
        }
    };

    /**
     * Hides the title field's keyboard whenever a folder or label chooser is shown; hiding a
     * chooser does nothing.
     */
    private final ChooserNavigator.ChooserListener chooserListener = new ChooserNavigator.ChooserListener()
    {
        @Override
        public void onShown()
        {
            uiHelper.hideKeyboard(titleEditText);
        }

        @Override
        public void onHidden()
        {

        }
    };
}
