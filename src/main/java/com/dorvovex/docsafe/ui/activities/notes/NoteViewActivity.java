/*
 * Shows a stored note read-only. onCreate takes the HTML content and the document id from the
 * intent or from saved state. Once the session is available, onSessionInit sets the document title
 * and renders the content inside a fixed HTML wrapper with a viewport meta tag and the note
 * stylesheet.
 */
package com.dorvovex.docsafe.ui.activities.notes;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import unnamed.ProgressWebViewClient;

public final class NoteViewActivity extends SessionBaseActivity {
   private String content;
   private String documentId;
   private WebView webView;

   @Override
   protected final void onSessionInit() {
      this.setAppBarTitle(this.sessionProvider.getSession().findDocumentById(this.documentId).getTitle());
      // The content goes into the body as it is. The base URL makes the relative note-style.css
      // resolve under the securenotes assets, and about:blank is used as the history URL.
      this.webView.loadDataWithBaseURL("file:///android_asset/securenotes/", new StringBuilder().append("<html>").append("<head>").append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">").append("<link rel=\"stylesheet\" type=\"text/css\" href=\"note-style.css\"/>").append("</head>").append("<body style='margin: 20px 20px 40px 20px'>").append(this.content).append("</body></html>").toString(), "text/html", "UTF-8", "about:blank");
   }

   @Override
   protected final void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setContentView(R.layout.activity_secure_note);
      this.webView = (WebView)this.findViewById(R.id.note_webview);
      UiHelper.configureWebView(this.webView);
      View progressBar = this.findViewById(R.id.progressbar);
      this.webView.setWebViewClient(new ProgressWebViewClient(this.backendUris, this.webView, progressBar));
      String content = "";
      // After recreation the saved bundle is used; on a fresh start the launch intent extras are
      // read. The id is chosen the same way below.
      if (bundle == null) {
         content = this.getIntent().getStringExtra("content_data");
      } else {
         content = bundle.getString("content_data");
      }
      this.content = content;
      String documentId = "";
      if (bundle == null) {
         documentId = this.getIntent().getStringExtra("EXTRA_DOCUMENT_ID");
      } else {
         documentId = bundle.getString("EXTRA_DOCUMENT_ID");
      }
      this.documentId = documentId;
   }

   @Override
   protected final void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      // Both values are stored so that onCreate can rebuild the same view without the launching
      // intent.
      bundle.putString("EXTRA_DOCUMENT_ID", this.documentId);
      bundle.putString("content_data", this.content);
   }
}
