/*
 * Shows the progress view from the start of a page to its finish, and decides for each URL whether
 * the web view loads it or an outside app does. LoginWebViewClient extends it and adds its own
 * handling of the completion URL.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvovex.docsafe.services.provider.BackendUris;

import roboguice.util.Ln;

/**
 * Shows the progress view while a page loads. Pages of the backend's domain stay in the web view,
 * links to other hosts open in the browser.
 */
public class ProgressWebViewClient extends WebViewClient {

	protected final BackendUris backendUris;
	protected final View progressView;

	public ProgressWebViewClient(BackendUris backendUris, WebView webView, View progressView) {
		this.backendUris = backendUris;
		this.progressView = progressView;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		progressView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		progressView.setVisibility(View.GONE);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		final Uri uri = Uri.parse(url);
		// Example: a URL with no authority, or with an authority equal to the backend domain
		// ignoring case, returns false and loads in the view. A subdomain or an added port gives
		// another authority and goes outside.
		if (uri.getAuthority() == null || uri.getAuthority().equalsIgnoreCase(backendUris.getDomain())) {
			return false;
		}
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK is needed because the view's context need not be an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			view.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Ln.w(e, "No activity opens %s", url);
		}
		// Returns true even when no app could open the link, so the web view never loads an
		// outside URL itself.
		return true;
	}
}
