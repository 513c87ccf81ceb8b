/*
 * Shows the terms and conditions in a web view and lets the user accept them once the session is
 * ready. The page URL is the backend base URL plus a path from a string resource, and
 * ProgressWebViewClient drives the progress view while it loads. The accept view starts disabled
 * in onCreate and only gets enabled and wired in onSessionInit. A tap calls sessionTasks.acceptAgb
 * with acceptAgbCallback, which either opens the screen the navigation helper picks or re-enables
 * the view. Leaving through up or back invalidates the session.
 */
package com.dorvovex.docsafe.ui.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.ent.docsafe.R;

import unnamed.DocsafeError;
import unnamed.ProgressWebViewClient;
import unnamed.ServiceTaskBase;
import unnamed.SessionTasks;

public final class AgbActivity extends SessionBaseActivity {

	@Inject
	private SessionTasks sessionTasks;
	private View acceptView;
	/**
	 * An expired session is reported as LOGIN_NEEDED rather than SESSION_EXPIRED. Every other
	 * error reaches the activity's onError unchanged.
	 */
	private final ServiceTaskBase.SuccessCallback acceptAgbCallback = new ServiceTaskBase.SuccessCallback() {

		@Override
		public final void onSuccess() {
			hideProgress();
			final Intent intent = navigationHelper.buildIntent(sessionProvider.getSession(), sessionProvider.isTokenEmpty(), AgbActivity.this);
			launchIntent(intent);
		}

		@Override
		public final void onError(final DocsafeError error) {
			hideProgress();
			// Re-enabling the view lets the user tap accept again after a failed request.
			acceptView.setEnabled(true);
			AgbActivity.this.onError(DocsafeError.SESSION_EXPIRED.equals(error) ? DocsafeError.LOGIN_NEEDED : error);
		}
	};

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up navigation invalidates the session before the base class handles the item.
			sessionProvider.invalidate();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		sessionProvider.invalidate();
	}

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agb);
        requestRefresh();

		setAppBarTitle(getString(R.string.terms_and_conditions_navigation_title));

		// The accept control is the view with the toolbar id. It stays disabled until
		// onSessionInit sets its click handler, so it cannot be used before a session exists.
		acceptView = findViewById(R.id.toolbar);
        acceptView.setEnabled(false);

		final View progressView = findViewById(R.id.progressbar);
		final WebView agbView = (WebView) findViewById(R.id.agb_webview);
		agbView.setWebViewClient(new ProgressWebViewClient(backendUris, agbView, progressView));
		agbView.loadUrl(backendUris.getBaseUrl() + getString(R.string.terms_and_conditions_content_url));

		siteCatalystHelper.trackPage("termsAndConditions");
		siteCatalystHelper.trackProcessStarted("acceptTermsAndConditions");
    }

	@Override
	protected final void onSessionInit() {
		acceptView.setEnabled(true);
		acceptView.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(final View v) {
				showProgress();
				acceptView.setEnabled(false);
				sessionTasks.acceptAgb(acceptAgbCallback);
				siteCatalystHelper.trackProcessConfirmed("acceptTermsAndConditions");
			}
		});
	}
}
