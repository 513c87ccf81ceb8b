/*
 * Drives the new-document flows under Robolectric. Each test signs in through StandIn and opens
 * NewDocumentActivity from the intent that the list or Home started for it. It then feeds back
 * picker, camera, crop or share results the way the framework would, saves, and checks the
 * session's document and the bytes DocsafeApiService returns for it. The static list and upload
 * fields carry state from showList and newDocument into save. So newDocument must follow showList,
 * and save replays the result to the list only when list is non-null. The helpers are public and
 * static, so other test classes can call them.
 */
package com.dorvovex.docsafe.ui.activities.documents;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static com.dorvovex.docsafe.services.provider.StandIn.shows;
import static com.dorvovex.docsafe.ui.activities.documents.DocumentDetailJobsTest.choose;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.DocsafeApiService;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.docsafe.ui.activities.login.SplashActivity;
import com.dorvovex.ent.docsafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import unnamed.Document;

/** Jobs 8, 9 and 11: a new document from a picked file or image, from camera scans made a PDF, or shared by another app. */
@RunWith(RobolectricTestRunner.class)
public class NewDocumentJobsTest {

    @Before
    public void startStandIn() throws Exception {
        // Every test starts StandIn here and stops it in stopStandIn, but the static fields below
        // are not reset between tests.
        StandIn.start();
    }

    @After
    public void stopStandIn() {
        StandIn.stop();
    }

    /**
     * Static and never cleared by stopStandIn. A test that does not run showList must set it to
     * null itself, or save would replay its result to a list left over from an earlier test.
     */
    public static DocumentListActivity list;
    /**
     * Set by newDocument. save replays its intent to the list, and the scan test rebuilds the
     * screen from the same intent.
     */
    public static ShadowActivity.IntentForResult upload;

    /** Signed in, the document list shown. */
    public static void showList() throws Exception {
        StandIn.deviceStorage();
        StandIn.appLogin();
        // setup() takes the activity through create, start and resume. The await then holds until
        // the floating button has a click listener, because newDocument clicks it straight away.
        list = Robolectric.buildActivity(DocumentListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DocumentListActivity.class)).setup().get();
        await(() -> list.findViewById(R.id.fab).hasOnClickListeners());
    }

    /** The list's new-document button, then the kind of document; the new-document screen as started. */
    public static NewDocumentActivity newDocument(int kind) throws InterruptedException {
        list.findViewById(R.id.fab).performClick();
        // The chooser appears only after the click, so the kind's view is awaited before it is
        // clicked.
        await(() -> list.findViewById(kind) != null);
        list.findViewById(kind).performClick();
        // Robolectric records the started activity without running it. The request code is
        // checked, and the screen is then built by hand from the captured intent.
        upload = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(76, upload.requestCode);
        return Robolectric.buildActivity(NewDocumentActivity.class, upload.intent).setup().get();
    }

    /** Saves; a list that started the screen gets the result as from the framework and shows the title. */
    public static Document save(NewDocumentActivity screen, String title) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.new_document_title)).setText(title);
        // A toolbar click is what saves here. The screen must then finish with RESULT_OK.
        screen.findViewById(R.id.toolbar).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        if (list != null) {
            // receiveResult delivers the screen's result intent to the list's onActivityResult
            // under the original request intent, as the framework would.
            shadowOf(list).receiveResult(upload.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
            await(() -> shows(list, title));
        }
        // Looks the document up by title in the session. The first match is returned, so with
        // duplicate titles the earlier one wins; no match throws an AssertionError carrying the
        // title.
        for (Document document : StandIn.get(SessionProvider.class).getSession().getDocuments()) {
            if (title.equals(document.getTitle())) {
                return document;
            }
        }
        throw new AssertionError(title);
    }

    /** The document's content as the stand-in has it. */
    public static byte[] content(Document document) throws Exception {
        // Downloads the document through DocsafeApiService into the app's cache directory, then
        // reads the resulting file's bytes.
        return Files.readAllBytes(StandIn.get(DocsafeApiService.class).downloadDocumentFile(
                StandIn.get(SessionProvider.class).getSession().getSessionHolder(), document, document.getId(),
                RuntimeEnvironment.getApplication().getCacheDir()).getValue().getFile().toPath());
    }

    /** A file the test writes where a picker app would leave it. */
    public static Uri file(String name, String content) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        // Copies a fixture from stubs/backend/content into Downloads under a new name. Files.copy
        // throws FileAlreadyExistsException if that name already exists there.
        Files.copy(Paths.get("stubs/backend/content", content), file.toPath());
        return Uri.fromFile(file);
    }

    @Test
    public void fileAndImageArePickedPreviewedDescribedUploadedAndListed() throws Exception {
        showList();
        NewDocumentActivity pdf = newDocument(R.id.new_from_document);
        // Picking a document makes the screen start its picker at once. The picker intent is a
        // chooser that wraps an ACTION_GET_CONTENT intent as EXTRA_INTENT.
        ShadowActivity.IntentForResult picker = shadowOf(pdf).getNextStartedActivityForResult();
        assertEquals(237, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The file is named letter.pdf but holds policy.pdf's bytes, so the title defaults to the
        // picked file's name, not the fixture's.
        shadowOf(pdf).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file("letter.pdf", "policy.pdf")));
        assertEquals("letter.pdf", ((EditText) pdf.findViewById(R.id.new_document_title)).getText().toString());
        ((EditText) pdf.findViewById(R.id.new_document_annotation)).setText("for the tax office");
        choose(pdf, R.id.new_document_folder_container, "Car");
        choose(pdf, R.id.new_document_label_container, "Tax 2024");
        Document letter = save(pdf, "Tax letter");
        // List equality is ordered, so mime type, annotation and group are checked in exactly this
        // order, as are the role ids below.
        assertEquals(Arrays.asList("application/pdf", "for the tax office", "grp-car"),
                Arrays.asList(letter.getMimeType(), letter.getAnnotation(), letter.getGroupId()));
        assertEquals(Arrays.asList("lbl-tax", "fld-insurance"), letter.getRoleIds());

        // The second document goes through the same list, and newDocument overwrites upload with
        // the new request.
        NewDocumentActivity image = newDocument(R.id.new_from_image);
        picker = shadowOf(image).getNextStartedActivityForResult();
        // The image picker is aimed at the internal image media URI rather than a GET_CONTENT
        // chooser.
        assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, picker.intent.getData());
        shadowOf(image).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file("till.png", "receipt.png")));
        assertTrue(((ImageView) image.findViewById(R.id.img_upload_preview)).getDrawable() instanceof BitmapDrawable);
        Document till = save(image, "Till receipt");
        assertEquals("image/png", till.getMimeType());
        // The stored image must match the fixture byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/content/receipt.png")), content(till));
    }

    @Test
    public void scanAsksPermissionsTakesAndCropsPagesAndUploadsThemAsOnePdf() throws Exception {
        showList();
        NewDocumentActivity scan = newDocument(R.id.new_scan);
        // The scan kind asks for permissions as soon as it opens. Request code and permission
        // order are both checked.
        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Arrays.asList(336, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                Arrays.asList(request.requestCode, request.requestedPermissions[0], request.requestedPermissions[1]));
        // Without clearing, the next started activity would be that screen instead of the camera.
        shadowOf(list.getApplication()).clearNextStartedActivities(); // the host's permission screen
        shadowOf(list.getApplication()).grantPermissions(request.requestedPermissions);
        // Robolectric does not answer the request itself, so permissions are granted on the shadow
        // application and the callback is invoked by hand.
        scan.onRequestPermissionsResult(336, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        RecyclerView pages = (RecyclerView) scan.findViewById(R.id.page_thumb_list);
        // Two shots are taken, portrait 600×800 and then landscape 800×600.
        for (int[] photo : new int[][] {{600, 800}, {800, 600}}) {
            // The first shot needs no click because the screen opens the camera after the
            // permissions. Later shots start from the last thumbnail.
            if (pages.getChildCount() > 0) {
                pages.getChildAt(pages.getChildCount() - 1).performClick(); // the add-page thumbnail
            }
            ShadowActivity.IntentForResult camera = shadowOf(scan).getNextStartedActivityForResult();
            // Action and request code are joined in one string so a failure shows both.
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " 15", camera.intent.getAction() + " " + camera.requestCode);
            // Writes a JPEG to the EXTRA_OUTPUT Uri the screen handed to the camera. The result
            // then carries no data, since the photo already sits at that Uri.
            try (OutputStream out = scan.getContentResolver().openOutputStream(
                    (Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                ImageIO.write(new BufferedImage(photo[0], photo[1], BufferedImage.TYPE_INT_RGB), "jpg", out);
            }
            shadowOf(scan).receiveResult(camera.intent, Activity.RESULT_OK, null);

            ShadowActivity.IntentForResult crop = shadowOf(scan).getNextStartedActivityForResult();
            CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
            // The first OK leaves the cropped page in preview, as
            // croppedPageInPreviewOutlivesARecreation also relies on; the second accepts it and
            // sets the result.
            shadowOf(cropper).clickMenuItem(R.id.menu_ok);
            shadowOf(cropper).clickMenuItem(R.id.menu_ok);
            shadowOf(scan).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
            int shown = scan.pageAdapter.getItemCount();
            // Waits until the laid-out thumbnails match the adapter: 2 after the first page (page
            // plus add-page) and 3 after the second. Only then does the next click land on the
            // add-page thumbnail.
            await(() -> pages.getChildCount() == shown);
        }

        Bundle state = new Bundle(); // recreated, e.g. on rotation; a cancelled shot then keeps the pages
        scan.onSaveInstanceState(state);
        // Building a new instance from the same intent with the saved bundle simulates the
        // recreation.
        NewDocumentActivity again = Robolectric.buildActivity(NewDocumentActivity.class, upload.intent).setup(state).get();
        RecyclerView shownPages = (RecyclerView) again.findViewById(R.id.page_thumb_list);
        await(() -> shownPages.getChildCount() == 3 && again.findViewById(R.id.toolbar).hasOnClickListeners());
        // Child 2 is the add-page thumbnail, so this click starts the camera again. Cancelling
        // that shot must neither finish the screen nor drop the two pages.
        shownPages.getChildAt(2).performClick();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(again.isFinishing());

        Document scanned = save(again, "Scanned letter");
        assertEquals("application/pdf", scanned.getMimeType());
        // ISO_8859_1 maps every byte to one char, so the binary PDF decodes without loss.
        String pdf = new String(content(scanned), StandardCharsets.ISO_8859_1);
        // \b stops "/Type /Pages" from matching, because "s" is a word character. With limit -1
        // trailing empties are kept, so two page objects give 3 parts and the count 2.
        assertEquals(2, pdf.split("/Type /Page\\b", -1).length - 1);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone's 1080 x 1920 pixels
    public void croppedPageInPreviewOutlivesARecreation() throws Exception {
        StandIn.deviceStorage();
        StandIn.appLogin();
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "page.jpg");
        // The page is 900×1200. Raw ARGB pixels alone would take 900*1200*4 = 4,320,000 bytes,
        // well over the bound checked below.
        ImageIO.write(new BufferedImage(900, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Intent crop = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).setData(Uri.fromFile(photo));
        ActivityController<CropActivity> cropper = Robolectric.buildActivity(CropActivity.class, crop).setup();
        // One OK brings the cropped page into preview, and the state is saved in that step.
        shadowOf(cropper.get()).clickMenuItem(R.id.menu_ok);
        Bundle state = new Bundle();
        cropper.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // dataSize gives the bytes the bundle takes once marshalled, which bounds what the preview
        // may keep in saved state.
        assertTrue(parcel.dataSize() < 1024 * 1024); // what a device hands over at most
        CropActivity again = Robolectric.buildActivity(CropActivity.class, crop).setup(state).get();
        // After the recreation, a single OK must finish with RESULT_OK, so the preview step
        // survived.
        shadowOf(again).clickMenuItem(R.id.menu_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    /** Another app sends to the launcher's SEND filter while DocSafe runs signed in; the new-document screen reached. */
    private static NewDocumentActivity shared(Intent send) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // queryIntentActivities matches the SEND intent against the manifest's filters, and the
        // first match's class is set on the intent explicitly. With no matching filter, get(0)
        // throws IndexOutOfBoundsException.
        send.setClassName(application, application.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, send).setup().get();
        await(splash::isFinishing);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home, launched with the share, starts the new-document screen for a result with the same
        // request code the list uses.
        ShadowActivity.IntentForResult upload = shadowOf(Robolectric.buildActivity(HomeActivity.class, home).setup().get())
                .getNextStartedActivityForResult();
        assertEquals(76, upload.requestCode);
        return Robolectric.buildActivity(NewDocumentActivity.class, upload.intent).setup().get();
    }

    @Test
    public void sharedStreamBecomesADocumentAndSharedTextANote() throws Exception {
        StandIn.deviceStorage();
        StandIn.appLogin();
        // Tutorial and offline opt-in are marked as shown so Home goes straight to the share
        // rather than to those prompts.
        StandIn.get(UserPreferences.class).setTutorialShown(true);
        StandIn.get(UserPreferences.class).setOfflineOptInShown();
        StandIn.loadSession();
        // Shares do not go through the list, so save must not replay to a list left by another
        // test.
        list = null;
        NewDocumentActivity stream = shared(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, file("contract.pdf", "policy.pdf")));
        assertEquals("contract.pdf", ((EditText) stream.findViewById(R.id.new_document_title)).getText().toString());
        Document contract = save(stream, "Shared contract");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/content/policy.pdf")), content(contract));

        // Plain text arrives as EXTRA_TEXT with no stream. It is saved as a note with its own mime
        // type, and its content is the shared text in UTF-8.
        Document note = save(shared(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Call the landlord")), "Shared note");
        assertEquals("text/sc-docsafe.note", note.getMimeType());
        assertEquals("Call the landlord", new String(content(note), StandardCharsets.UTF_8));
    }
}
