/*
 * Runs the note flow: a new note started from NewDocumentActivity and an existing note opened from
 * DocumentDetailActivity, both edited in NoteEditActivity's WebView. The page's JavaScript is
 * never run. Instead, the object registered as NoteSaveJsInterface is taken from the shadow
 * WebView, and its methods are invoked by reflection on another thread, as the page's script would
 * call them. After the save, the editor finishes and the stored content is read back through
 * NewDocumentJobsTest.content.
 */
package com.dorvovex.docsafe.ui.activities.notes;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static com.dorvovex.docsafe.ui.activities.documents.NewDocumentJobsTest.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.webkit.WebView;

import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.documents.DocumentDetailActivity;
import com.dorvovex.docsafe.ui.activities.documents.DocumentDetailJobsTest;
import com.dorvovex.docsafe.ui.activities.documents.NewDocumentActivity;
import com.dorvovex.docsafe.ui.activities.documents.NewDocumentJobsTest;
import com.dorvovex.ent.docsafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import unnamed.Document;

/** Job 10: notes written in the editor page, new ones uploaded as documents, existing ones saved back. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {

    @Before
    public void startStandIn() throws Exception {
        StandIn.start();
    }

    @After
    public void stopStandIn() {
        StandIn.stop();
    }

    /** The editor screen with its page loaded; returns what the page's script reaches as window.NoteSaveJsInterface. */
    private static Object editorPage(NoteEditActivity editor) throws InterruptedException {
        WebView page = (WebView) editor.findViewById(R.id.note_webview);
        // Waits for a load, then requires the editor asset in English.
        await(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("file:///android_asset/securenotes/note-editor-ck.html?lang=en", shadowOf(page).getLastLoadedUrl());
        return shadowOf(page).getJavascriptInterface("NoteSaveJsInterface");
    }

    /** A call of the page's script, which the web view makes on its own thread. */
    private static Object script(Object bridge, String method, String... arguments) throws Exception {
        // The no-argument overload is chosen when no arguments are given, and the single String
        // overload otherwise. So only methods with no parameters or one String can be called.
        Method call = bridge.getClass().getMethod(method, arguments.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
        call.setAccessible(true);
        // invoke runs on a new thread and get blocks until it returns, because the WebView calls
        // its JavaScript interface off the main thread. An exception from the method comes back
        // wrapped in an ExecutionException.
        FutureTask<Object> javaBridge = new FutureTask<>(() -> call.invoke(bridge, (Object[]) arguments));
        new Thread(javaBridge).start();
        return javaBridge.get();
    }

    @Test
    public void newNoteIsWrittenInTheEditorAndUploaded() throws Exception {
        NewDocumentJobsTest.showList();
        NewDocumentActivity newNote = NewDocumentJobsTest.newDocument(R.id.new_note);
        ShadowActivity.IntentForResult started = shadowOf(newNote).getNextStartedActivityForResult();
        // The editor is started for result with request code 188, which is handed back below.
        assertEquals(188, started.requestCode);
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, started.intent).setup().get();
        Object page = editorPage(editor);
        // A new note starts with an empty value.
        assertEquals("", script(page, "getValue"));
        shadowOf(editor).clickMenuItem(R.id.menu_ok);
        // After the OK tap, the script's saveNoteHtml delivers the HTML, and the test waits for
        // the editor to finish.
        script(page, "saveNoteHtml", "<p>Buy stamps</p>");
        await(editor::isFinishing);
        // Activities built separately under Robolectric do not pass results to each other by
        // themselves, so the editor's result is delivered to NewDocumentActivity explicitly.
        shadowOf(newNote).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        Document note = NewDocumentJobsTest.save(newNote, "Errands");
        // A saved note gets the note MIME type, and its content is the HTML as UTF-8.
        assertEquals("text/sc-docsafe.note", note.getMimeType());
        assertEquals("<p>Buy stamps</p>", new String(content(note), StandardCharsets.UTF_8));
    }

    @Test
    public void existingNoteIsEditedAndSavedBack() throws Exception {
        StandIn.deviceStorage();
        StandIn.appLogin();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DocumentDetailActivity details = DocumentDetailJobsTest.details("doc-note-tax").get();
        details.findViewById(R.id.document_view_button).performClick();
        // The view button starts the editor later, so the test peeks until the intent exists
        // before taking it.
        await(() -> shadowOf(details).peekNextStartedActivity() != null);
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, shadowOf(details).getNextStartedActivity())
                .setup().get();
        Object page = editorPage(editor);
        // The existing note's HTML reaches the page through getValue.
        assertTrue(((String) script(page, "getValue")).contains("<h1>Tax return 2024</h1>"));
        script(page, "saveNoteHtml", "<h1>Tax return 2024</h1><p>Filed.</p>");
        await(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The document is read again from the session by id and must hold the new HTML.
        assertEquals("<h1>Tax return 2024</h1><p>Filed.</p>", 
                new String(content(StandIn.get(SessionProvider.class).getSession().findDocumentById("doc-note-tax")), StandardCharsets.UTF_8));
    }
}
