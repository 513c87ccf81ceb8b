/*
 * Robolectric tests of the document details screen and its View button, plus static helpers that
 * the other document tests import. details opens the screen for an id and waits for the load.
 * server reads a document again through a separate model. text reads a view's text, and choose
 * drives a chooser list. The tests edit fields, pause or act on the screen, then poll server until
 * the StandIn reflects the change, since the work finishes off the test thread. View tests
 * register apps with the shadow package manager and check the intent the screen starts, including
 * the downloaded copy.
 */
package com.dorvovex.docsafe.ui.activities.documents;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static com.dorvovex.docsafe.services.provider.StandIn.dialog;
import static com.dorvovex.docsafe.services.provider.StandIn.shows;
import static com.dorvovex.docsafe.services.provider.StandIn.tapText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvovex.docsafe.services.provider.DocsafeApiService;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.notes.NoteEditActivity;
import com.dorvovex.docsafe.ui.helper.FileUtils;
import com.dorvovex.docsafe.ui.services.OfflineSyncingService;
import com.dorvovex.ent.docsafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import unnamed.Document;
import unnamed.DocumentTasks;
import unnamed.RobotTasks;
import unnamed.SafeModel;
import unnamed.ServiceException;

/** Jobs 2 and 3: a document's details (summary, edits, folder, group, labels, delete, superseded) and viewing it. */
@RunWith(RobolectricTestRunner.class)
public class DocumentDetailJobsTest {

    @Before
    public void startStandIn() throws Exception {
        StandIn.start();
    }

    @After
    public void stopStandIn() {
        StandIn.stop();
    }

    /** The details screen as the list starts it, its session loaded. */
    public static ActivityController<DocumentDetailActivity> details(String documentId) throws Exception {
        // The id travels in EXTRA_DOCUMENT_ID, the same extra DocumentListJobTest finds on the
        // intent the list starts for a tapped row.
        ActivityController<DocumentDetailActivity> screen = Robolectric.buildActivity(DocumentDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DocumentDetailActivity.class).putExtra("EXTRA_DOCUMENT_ID", documentId));
        // setup drives the activity through create, start, post-create, resume and visible; the
        // document arrives later, hence the wait before returning.
        screen.setup();
        await(() -> screen.get().document != null);
        return screen;
    }

    static String text(Activity screen, int id) {
        // The cast also serves editable fields such as the title, since EditText is a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The document as the stand-in now has it (read into a model of its own: the app's may be in use by a task). */
    static Document server(String documentId) {
        // Shares the session holder of the app's session, but with a new SafeModel and its own
        // empty document list, so a refresh here leaves the app's model untouched.
        SafeModel probe = new SafeModel(StandIn.get(SessionProvider.class).getSession().getSessionHolder(), RuntimeEnvironment.getApplication());
        probe.setDocuments(new ArrayList<Document>());
        try {
            // A ServiceException, as for a deleted document, is rethrown unchecked so callers can
            // use this inside lambdas and assertThrows.
            return StandIn.get(DocsafeApiService.class).refreshDocument(probe, documentId).getValue();
        } catch (ServiceException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a chooser by its opener and taps the row once the list is laid out; the list holds the row once. */
    static void choose(Activity screen, int opener, String row) throws InterruptedException {
        // Waits until any earlier chooser is gone, so the list found after the click is the new
        // one and not the previous one still closing.
        await(() -> screen.findViewById(R.id.fragment_chooser_listview) == null);
        screen.findViewById(opener).performClick();
        // The list can exist before its rows are laid out; rows are counted only when both
        // conditions hold.
        await(() -> screen.findViewById(R.id.fragment_chooser_listview) != null
                && ((android.view.ViewGroup) screen.findViewById(R.id.fragment_chooser_listview)).getChildCount() > 0);
        android.view.ViewGroup rows = (android.view.ViewGroup) screen.findViewById(R.id.fragment_chooser_listview);
        int shown = 0;
        // Counts rows showing the text; with no match or two the tap would miss or be ambiguous,
        // so the assertion fails with the row text as its message.
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown += StandIn.shows(rows.getChildAt(i), row) ? 1 : 0;
        }
        assertEquals(row, 1, shown);
        tapText(rows, row);
    }

    @Test
    public void detailsShowEditSaveMoveLabelDeleteAndLinkTheSuperseded() throws Exception {
        StandIn.appLogin();
        ActivityController<DocumentDetailActivity> screen = details("doc-statement-2024");
        DocumentDetailActivity details = screen.get();
        // The screen shows dates as day.month.year; the StandIn stores year-month-day, as checked
        // after the save below.
        assertEquals(Arrays.asList("Health insurance statement 2024", "Krankenkasse Beispiel", "31.01.2025", "pdf", "Health"),
                Arrays.asList(text(details, R.id.document_title), text(details, R.id.document_sender),
                        text(details, R.id.document_effective_date), text(details, R.id.document_format), text(details, R.id.document_folder)));
        details.findViewById(R.id.document_superseded).performClick();
        // The superseded link starts details for the older statement, identified only by its id
        // extra.
        assertEquals("doc-statement-2023", shadowOf(details).getNextStartedActivity().getStringExtra("EXTRA_DOCUMENT_ID"));

        ((EditText) details.findViewById(R.id.document_title)).setText("Statement 2024");
        details.findViewById(R.id.document_date_section).performClick();
        ((DatePicker) dialog(details, "DatePickerDialog").findViewById(R.id.date_picker)).updateDate(2025, 1, 15);
        dialog(details, "DatePickerDialog").findViewById(R.id.dialog_button_positive).performClick();
        assertEquals("15.02.2025", text(details, R.id.document_effective_date));
        // The test relies on pause to send the edits; the wait then polls the StandIn until the
        // new title is there.
        screen.pause();
        await(() -> "Statement 2024".equals(server("doc-statement-2024").getTitle()));
        assertEquals("2025-02-15", server("doc-statement-2024").getEffectiveDate());
        screen.resume();
        ConnectivityManager network = details.getSystemService(ConnectivityManager.class);
        // The connected network info is kept so it can be put back once the failing save has been
        // shown.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null); // a save that fails says so
        ((EditText) details.findViewById(R.id.document_title)).setText("Statement");
        CountDownLatch saving = new CountDownLatch(1); // the answer comes once the screen is back
        // Blocks AsyncTask's serial executor, which runs one task at a time, so work queued on it
        // during pause cannot start until countDown, after resume.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { saving.await(); } catch (InterruptedException e) { } });
        screen.pause().resume();
        saving.countDown();
        // Confirms the dialog the failed save raises; by now the screen is resumed, so the dialog
        // can show.
        StandIn.confirm(details, true);
        // Network restored before the folder and label changes, which must reach the StandIn.
        shadowOf(network).setActiveNetworkInfo(connected);

        choose(details, R.id.document_folder_section, "Car");
        // The folder field joins folder and group with a bullet once the move has gone through.
        await(() -> "Insurance • Car".equals(text(details, R.id.document_folder)));
        choose(details, R.id.document_label_section, "Favourites");
        await(() -> server("doc-statement-2024").getRoleIds().contains("lbl-favorite"));
        // The list is compared in order, so the newly chosen label must come after the roles
        // already there; the group is stored apart, in groupId.
        assertEquals(Arrays.asList("lbl-tax", "fld-insurance", "lbl-favorite"), server("doc-statement-2024").getRoleIds());
        assertEquals("grp-car", server("doc-statement-2024").getGroupId());

        details.findViewById(R.id.document_delete_button).performClick();
        StandIn.confirm(details, true);
        // Deletion finishes the screen, and afterwards reading the document fails.
        await(details::isFinishing);
        assertThrows(IllegalStateException.class, () -> server("doc-statement-2024"));
    }

    /** Another app on the device, handling the filter. */
    private static void install(String name, IntentFilter filter) {
        // The component name exists only so the package manager has an activity to resolve the
        // filter to.
        ComponentName app = new ComponentName(name, name + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without it
        // would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Taps View; returns what the screen starts. A downloaded file goes to the viewer as Download/dss_<name>. */
    private static Intent view(DocumentDetailActivity details, String file) throws Exception {
        details.findViewById(R.id.document_view_button).performClick();
        await(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent started = shadowOf(details).getNextStartedActivity();
        if (file != null) {
            // Data URI and MIME type are compared as one string so a failure shows both.
            assertEquals("content://com.dorvovex.ent.docsafe/external/Download/dss_" + file + " application/pdf",
                    started.getDataString() + " " + started.getType());
            // Masked so that only the read-grant bit is checked; other flags may be set as well.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The downloaded copy must match the StandIn's content file byte for byte.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/content", file)),
                    Files.readAllBytes(new File(FileUtils.getDownloadsDir(), "dss_" + file).toPath()));
        }
        return started;
    }

    @Test
    public void viewAsksForStorageThenHandsTheFileToAViewerOrTheStoreAndANoteToTheEditor() throws Exception {
        StandIn.deviceStorage();
        StandIn.appLogin();
        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addDataScheme("market");
        DocumentDetailActivity receipt = details("doc-receipt").get();
        receipt.findViewById(R.id.document_view_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(receipt).getLastRequestedPermission();
        // Without storage permission the first tap does not view; it asks for the write permission
        // with code 334.
        assertEquals(334, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the host's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no viewer for PNG yet
        // Robolectric shows no permission screen, so the grant result is delivered by hand, and
        // the view attempt that the request cut short carries on.
        receipt.onRequestPermissionsResult(334, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        StandIn.confirm(receipt, true); // no store app either
        // With neither a viewer nor a store the screen reports error_no_reader_app.
        await(() -> shows(receipt, receipt.getString(R.string.error_no_reader_app)));
        install("store", store);
        receipt.findViewById(R.id.document_view_button).performClick();
        StandIn.confirm(receipt, true);
        // With a store installed, confirming leads to a store search for the file's extension,
        // here png.
        assertEquals("market://search?q=png&c=apps", shadowOf(receipt).getNextStartedActivity().getDataString());

        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        install("viewer", pdf);
        // A PDF viewer now resolves, so view also checks the downloaded copy, its URI, type and
        // read grant.
        view(details("doc-policy").get(), "policy.pdf");

        // A note passes no file: it goes to the app's own editor, not to an outside viewer, so
        // there is no download to check.
        Intent editor = view(details("doc-note-tax").get(), null);
        assertEquals(NoteEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/backend/content/note-tax.html")), "UTF-8").replace("\n", ""),
                editor.getStringExtra("content_data")); // read line by line
    }

    @Test
    public void offlineDocumentIsViewedFromTheOfflineFiles() throws Exception {
        StandIn.deviceStorage();
        StandIn.appLogin();
        // Loads the session model before the tasks below use it.
        StandIn.loadSession();
        StandIn.Outcome note = new StandIn.Outcome(); // a note kept offline too
        // Adds lbl-favorite to the note's roles; the favourite label is what DocumentRulesTest
        // shows starting the offline sync.
        StandIn.get(DocumentTasks.class).changeAccessorRoles("doc-note-tax", Arrays.asList("lbl-favorite"), new ArrayList<String>(), null, null, note);
        // Each task reports through its own Outcome; waiting on done keeps the steps in order.
        await(() -> note.done);
        StandIn.Outcome sync = new StandIn.Outcome();
        StandIn.get(RobotTasks.class).setOfflineSync(true, sync);
        await(() -> sync.done);
        StandIn.Outcome favorites = new StandIn.Outcome();
        StandIn.get(RobotTasks.class).setFavoriteOffline(true, favorites);
        await(() -> favorites.done);
        // Runs the offline sync service directly with start id 1 instead of waiting for it to be
        // started.
        Robolectric.buildService(OfflineSyncingService.class).create().startCommand(0, 1);
        File offline = new File(StandIn.get(FileUtils.class).getInternalDir("offline"), "doc-policy.pdf");
        // Compared by length, so the wait ends only once the whole policy file is there, not at
        // its first bytes.
        await(() -> offline.length() == new File("stubs/backend/content/policy.pdf").length());
        StandIn.get(SessionProvider.class).invalidate(); // signed out: the offline session

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Even when read from the offline files, the viewer gets a Download copy matching the
        // StandIn's content.
        view(details("doc-policy").get(), "policy.pdf");

        // The note's offline HTML must exist before it is viewed from the offline files.
        await(() -> new File(offline.getParentFile(), "doc-note-tax.html").exists());
        view(details("doc-note-tax").get(), null);
        assertFalse(new File(FileUtils.getDownloadsDir(), "dss_note.html").exists()); // no plain copy of the note left
    }
}
