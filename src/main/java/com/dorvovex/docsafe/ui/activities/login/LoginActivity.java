/*
 * Hosts the backend login page in a web view and turns the credentials it reports into a session.
 * showLoginPage clears the web view's data, turns off zoom and caching, and loads the auth URL
 * with a LoginWebViewClient that reports back through webViewCallback. Credentials go to
 * authService.login, and sessionCallback then opens the screen the navigation helper chooses. On
 * failure sessionCallback shows an error and then shows the offline error state, reloads the page,
 * or leaves the screen as is. Retry relaunches this activity with the original extras.
 */
package com.dorvovex.docsafe.ui.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.helper.NavigationHelper;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.ent.docsafe.R;

import unnamed.LoginWebViewClient;
import unnamed.DocsafeError;
import unnamed.SessionTasks;
import unnamed.ServiceTaskBase;

public final class LoginActivity extends BaseActivity {

	@Inject
	private SessionTasks authService;
	@Inject
	private SessionProvider sessionProvider;
	@Inject
	private NavigationHelper navigationHelper;

	private WebView loginWebView;
	private View progressView;
	private View errorContainer;

	private void showLoginPage() {
		progressView.setVisibility(View.GONE);
		loginWebView.setVisibility(View.VISIBLE);
		// Stored web view data is cleared each time the page is shown, including the reload after
		// a failed login.
		UiHelper.clearWebViewData(loginWebView, this);
		UiHelper.configureWebView(loginWebView);
		loginWebView.getSettings().setSupportZoom(false);
		loginWebView.getSettings().setBuiltInZoomControls(false);
		// Always loads the login page from the server, never from the cache.
		loginWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		loginWebView.setWebViewClient(new LoginWebViewClient(backendUris, loginWebView, progressView, webViewCallback));
		loginWebView.loadUrl(backendUris.getAuthUrl());
	}

	private void showErrorState() {
		progressView.setVisibility(View.GONE);
		loginWebView.setVisibility(View.GONE);
		errorContainer.setVisibility(View.VISIBLE);
	}

	private LoginWebViewClient.Callback webViewCallback = new LoginWebViewClient.Callback() {

		@Override
		public final void onCredentials(final String userId, final String authToken) {
			showLoading(R.string.login_status_1);
			// The page is hidden behind the progress view while the login request runs.
			loginWebView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			authService.login(userId, authToken, sessionCallback);
			siteCatalystHelper.trackProcessConfirmed("login");
		}

		@Override
		public final void onError() {
			// Called when the web view cannot produce credentials; the user gets a dialog and the
			// retry screen.
			progressView.setVisibility(View.GONE);
			uiHelper.showErrorDialog(getString(R.string.backend_error_login), LoginActivity.this);
			showErrorState();
		}
	};

	private ServiceTaskBase.SuccessCallback sessionCallback = new ServiceTaskBase.SuccessCallback() {

		@Override
		public final void onSuccess() {
			final Intent intent = navigationHelper.buildIntent(sessionProvider.getSession(), sessionProvider.isTokenEmpty(), LoginActivity.this);
			if (intent != null) {
				launchIntent(intent);
				overridePendingTransition(0, 0);
				// Web view data is cleared again after the next screen is launched. If buildIntent
				// returns null, nothing here changes the screen.
				uiHelper.clearWebViewData(loginWebView, LoginActivity.this);
			}
		}

		@Override
		public final void onError(final DocsafeError error) {
			hideLoading();
			progressView.setVisibility(View.GONE);
			// GENERAL_ERROR gets the login-specific dialog, and every other error goes to the base
			// handler.
			if (error.equals(DocsafeError.GENERAL_ERROR)) {
				uiHelper.showErrorDialog(getString(R.string.backend_error_login), LoginActivity.this);
			} else {
				LoginActivity.super.onError(error);
			}

			// NO_CONNECTION shows the retry screen. CHALLENGE_PENDING and CLIENT_VERSION_OUTDATED
			// change nothing further. Any other error reloads the page, and SESSION_EXPIRED also
			// adds an authorization dialog.
			if (error == DocsafeError.NO_CONNECTION) {
				showErrorState();
			}
			else if (error != DocsafeError.CHALLENGE_PENDING && error != DocsafeError.CLIENT_VERSION_OUTDATED) {
				showLoginPage();

				if (DocsafeError.SESSION_EXPIRED.equals(error)) {
					uiHelper.showErrorDialog(getString(R.string.backend_error_authorization), LoginActivity.this);
				}
			}
		}
	};

	@Override
	public final void onBackPressed() {
		// Back steps through the web view's history before leaving the activity.
		if (loginWebView.canGoBack()) {
			loginWebView.goBack();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setAppBarTitle(getString(R.string.scl_navigation_item_title));

		loginWebView = (WebView) findViewById(R.id.webview_login);
		errorContainer = findViewById(R.id.error_container);
		progressView = findViewById(R.id.progressbar);

		findViewById(R.id.login_error_retry).setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(final View v) {
				final Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
				// The relaunched login receives the same extras this one was started with.
				intent.putExtras(getIntent());
				launchIntent(intent);
				overridePendingTransition(0, 0);
			}
		});

		// Without a network the page is not loaded; the error container with its retry button is
		// shown instead.
		if (networkStatus.isNetworkAvailable()) {
			showLoginPage();
		}
		else {
			showErrorState();
		}

		siteCatalystHelper.trackProcessStarted("login");
	}
}
