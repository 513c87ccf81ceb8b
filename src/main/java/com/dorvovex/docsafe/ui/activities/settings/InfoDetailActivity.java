/*
 * Shows a web page in a WebView under a given title and, when a page name is supplied, reports
 * that page to the tracking helper. The URL, title and page name come from the launching intent on
 * first creation and from the saved bundle after recreation. onSaveInstanceState writes all three
 * back under the same keys. All the work is done in onCreate, so onSessionInit has nothing to do.
 */
package com.dorvovex.docsafe.ui.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.ent.docsafe.R;

import unnamed.ProgressWebViewClient;

public final class InfoDetailActivity extends SessionBaseActivity {
    private String pageTitle;
    private String pageUrl;
    private String sicaPage;

    @Override
    protected final void onSessionInit() {

    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_detail);
        final View progressView = findViewById(R.id.progressbar);

        // A null bundle means a fresh start, so the intent extras are read; otherwise the values
        // written by onSaveInstanceState are used.
        pageUrl = savedInstanceState == null ? getIntent().getStringExtra("more_url") : savedInstanceState.getString("more_url");
        pageTitle = savedInstanceState == null ? getIntent().getStringExtra("more_title") : savedInstanceState.getString("more_title");
        sicaPage = savedInstanceState == null ? getIntent().getStringExtra("sica_page") : savedInstanceState.getString("sica_page");
        setAppBarTitle(pageTitle);

        final WebView webView = (WebView) findViewById(R.id.detail_webview);
        webView.setWebViewClient(new ProgressWebViewClient(backendUris, webView, progressView));
        webView.loadUrl(pageUrl);
        if (sicaPage != null) {
            siteCatalystHelper.trackPage(sicaPage);
        }
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("more_title", pageTitle);
        outState.putString("more_url", pageUrl);
        outState.putString("sica_page", sicaPage);
    }
}
