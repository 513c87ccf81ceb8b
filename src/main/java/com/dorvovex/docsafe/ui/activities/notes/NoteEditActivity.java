/*
 * Hosts an HTML note editor, loaded from the app assets, in a WebView and saves what the user
 * writes. onCreate restores the document id and the initial content from the intent or from saved
 * state, then registers NoteJsBridge under the name NoteSaveJsInterface. onSessionInit loads the
 * editor page with the device language and sets the title. The OK menu item runs script that
 * passes the editor's HTML back to saveNoteHtml. A new note, which has no document id, is returned
 * to the caller in the result intent, while an existing note is uploaded and saveCallback closes
 * the screen on success.
 */
package com.dorvovex.docsafe.ui.activities.notes;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import roboguice.util.Ln;

import unnamed.DocsafeError;
import unnamed.DocumentTasks;
import unnamed.ProgressWebViewClient;
import unnamed.ServiceTaskBase;

public final class NoteEditActivity extends SessionBaseActivity {
   @Inject
   private DocumentTasks noteService;
   /**
    * Used for every upload started from saveNoteHtml. On success it shows
    * R.string.note_update_success, returns RESULT_OK and closes the screen. On error it only stops
    * the progress indicator and hands the error to the base class, so the editor stays open and
    * the user can try again.
    */
   ServiceTaskBase.SuccessCallback saveCallback = new ServiceTaskBase.SuccessCallback() {
      @Override
      public final void onSuccess() {
         NoteEditActivity.this.hideProgress();
         NoteEditActivity.this.uiHelper.showStringError(R.string.note_update_success, NoteEditActivity.this);
         NoteEditActivity.this.setResult(RESULT_OK);
         NoteEditActivity.this.finish();
      }

      @Override
      public final void onError(DocsafeError error) {
         NoteEditActivity.this.hideProgress();
         NoteEditActivity.super.onError(error);
      }
   };
   private String documentId;
   private WebView webView;
   private String content;

   @Override
   protected final void onSessionInit() {
      // The language code of the current locale is passed as the lang query parameter, e.g. "de"
      // gives "...note-editor-ck.html?lang=de", so the page can choose its own language.
      this.webView.loadUrl(new StringBuilder().append("file:///android_asset/securenotes/note-editor-ck.html?lang=").append(this.getResources().getConfiguration().locale.getLanguage()).toString());
      String title = "";
      // A null id means a new note, so there is no session document to take the title from.
      if (this.documentId != null) {
         Ln.i("Showing document with id %s", this.documentId);
         title = this.sessionProvider.getSession().findDocumentById(this.documentId).getTitle();
      } else {
         title = this.getString(R.string.note_new_header);
      }
      this.setAppBarTitle(title);
   }

   @Override
   protected final void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      String note = "";
      this.setContentView(R.layout.activity_secure_note);
      View progress = this.findViewById(R.id.progressbar);
      this.webView = (WebView)this.findViewById(R.id.note_webview);
      UiHelper.configureWebView(this.webView);
      this.webView.setWebViewClient(new ProgressWebViewClient(this.backendUris, this.webView, progress));
      // Registered before the page loads so that both the page script and the save call from the
      // menu can reach the bridge by this name.
      this.webView.addJavascriptInterface(new NoteJsBridge(), "NoteSaveJsInterface");
      // A null bundle means a fresh start, so the values come from the launching intent. After
      // recreation they come from what onSaveInstanceState stored.
      if (bundle == null) {
         this.documentId = this.getIntent().getStringExtra("EXTRA_DOCUMENT_ID");
         note = this.getIntent().getStringExtra("content_data");
      } else {
         this.documentId = bundle.getString("EXTRA_DOCUMENT_ID");
         note = bundle.getString("content_data");
      }
      this.content = note;
   }

   @Override
   public final boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.menu_ok, menu);
      return true;
   }

   @Override
   public final boolean onOptionsItemSelected(MenuItem menuItem) {
      if (menuItem.getItemId() == R.id.menu_ok) {
         // Reads the editor contents with CKEditor's getData and passes them to saveNoteHtml. The
         // save then continues asynchronously in the bridge.
         this.webView.loadUrl("javascript:window.NoteSaveJsInterface.saveNoteHtml(CKEDITOR.instances.note_editor.getData());");
         return true;
      }
      return super.onOptionsItemSelected(menuItem);
   }

   @Override
   public final void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      // Stores the content first received, not the current editor text, so after recreation the
      // editor is given that same starting content again.
      bundle.putString("content_data", this.content);
      bundle.putString("EXTRA_DOCUMENT_ID", this.documentId);
   }

   private final class NoteJsBridge {
      @JavascriptInterface
      public final void saveNoteHtml(final String data) {
         Ln.i("Saving note...");
         // HTML that is only whitespace trims to empty and is rejected with an alert, and the
         // editor stays open.
         if (data == null || TextUtils.isEmpty(data.trim())) {
            NoteEditActivity.this.uiHelper.showStringError(R.string.note_empty_alert_message, NoteEditActivity.this);
            return;
         }
         NoteEditActivity.this.uiHelper.hideKeyboard(NoteEditActivity.this.webView);
         // For a new note nothing is uploaded here; the HTML goes back to the caller as
         // EXTRA_NOTE_CONTENT.
         if (NoteEditActivity.this.documentId == null) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_NOTE_CONTENT", data);
            NoteEditActivity.this.setResult(RESULT_OK, intent);
            NoteEditActivity.this.finish();
            return;
         }
         // JavascriptInterface methods run on a WebView background thread, so showing the progress
         // view is posted to the UI thread.
         NoteEditActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               NoteEditActivity.this.showProgress();
            }
         });
         // The HTML is uploaded as bytes in the platform default charset, and the result is
         // reported to saveCallback.
         NoteEditActivity.this.noteService.uploadContent(NoteEditActivity.this.documentId, data.getBytes(), NoteEditActivity.this.saveCallback);
      }

      @JavascriptInterface
      public final String getValue() {
         // Page script can call this to fetch the starting content; it returns "" instead of null
         // when no content was supplied.
         if (NoteEditActivity.this.content != null) {
            return NoteEditActivity.this.content;
         }
         return "";
      }
   }

}
