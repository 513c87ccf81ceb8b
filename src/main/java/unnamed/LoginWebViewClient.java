package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.dorvovex.docsafe.services.provider.BackendUris;

/**
 * Web client of the sign-in page. When the page leads to its completion URL, the two credentials
 * it carries (T, then TS) are handed on to the callback once; the completion page itself is not
 * loaded.
 */
public final class LoginWebViewClient extends ProgressWebViewClient {

	public interface Callback {
		void onCredentials(String userId, String authToken);

		void onError();
	}

	private final Callback callback;
	/**
	 * Set on the first completion and never reset. onCredentials therefore runs at most once per
	 * client, and later errors are not reported.
	 */
	private boolean completed;

	public LoginWebViewClient(BackendUris backendUris, WebView webView, View progressView, Callback callback) {
		super(backendUris, webView, progressView);
		this.callback = callback;
	}

	/**
	 * Returns true if the URL is the completion URL; its credentials go to the callback on the first
	 * time only.
	 */
	private boolean handleCompletion(WebView view, String url) {
		final Uri uri = Uri.parse(url);
		// Only the path is compared, so a URL with this path matches on any host.
		if (!"/auth/complete".equals(uri.getPath())) {
			return false;
		}
		// Stops the load so that the completion page is never shown in the view.
		view.stopLoading();
		if (!completed) {
			completed = true;
			// Either value is null when its parameter is absent from the URL.
			callback.onCredentials(uri.getQueryParameter("T"), uri.getQueryParameter("TS"));
		}
		return true;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The sign-in pages may lie on another host than the backend, so they all stay in the view.
		return handleCompletion(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// A redirect after the form post may reach the completion URL without
		// shouldOverrideUrlLoading.
		if (!handleCompletion(view, url)) {
			// The progress view is shown only for pages other than the completion URL.
			super.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// An error after the credentials were handed on is not reported.
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (!completed) {
			callback.onError();
		}
	}
}
