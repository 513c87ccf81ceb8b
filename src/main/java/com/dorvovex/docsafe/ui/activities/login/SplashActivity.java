/*
 * Picks the first screen while the splash is displayed. In doStuffInBackground it cleans temp
 * files when storage permission is already granted and initializes tracking. It then sets
 * nextIntent by priority: tutorial, loaded session, offline data (which also starts sync and a
 * session load), and otherwise login. The base class later calls startNextActivity, which starts
 * nextIntent and finishes unless back was pressed.
 */
package com.dorvovex.docsafe.ui.activities.login;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Injector;
import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.ui.helper.FileUtils;
import com.dorvovex.docsafe.ui.helper.NavigationHelper;
import com.dorvovex.docsafe.ui.helper.PermissionUtils;
import com.dorvovex.docsafe.ui.helper.SiteCatalystHelper;
import com.dorvovex.ent.docsafe.R;

import roboguice.RoboGuice;
import roboguice.activity.RoboSplashActivity;

import unnamed.RobotTasks;
import unnamed.SessionManager;

public final class SplashActivity extends RoboSplashActivity {

	private Intent nextIntent;
	private boolean backPressed;

	@Override
	protected final void doStuffInBackground(final Application application) {
		super.doStuffInBackground(application);

		final Injector injector = RoboGuice.getOrCreateBaseApplicationInjector(application);

		// Cleanup happens only when write permission is already held; no permission is requested
		// here.
		if (!PermissionUtils.needsPermissionRequest(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			final FileUtils fileUtils = injector.getInstance(FileUtils.class);
			fileUtils.cleanUpTempFiles();
		}

		final SessionProvider sessionProvider = injector.getInstance(SessionProvider.class);
		final RobotTasks robotTasks = injector.getInstance(RobotTasks.class);
		final NavigationHelper navigationHelper = injector.getInstance(NavigationHelper.class);
		final UserPreferences userPreferences = injector.getInstance(UserPreferences.class);
		final SiteCatalystHelper siteCatalystHelper = injector.getInstance(SiteCatalystHelper.class);

		siteCatalystHelper.initialize();

		// determine destination screen
		if (!userPreferences.getTutorialShown()) {
			nextIntent = new Intent(this, TutorialActivity.class);
		}
		else if (sessionProvider.getSession().isLoaded()) {
			nextIntent = navigationHelper.buildIntent(sessionProvider.getSession(), sessionProvider.isTokenEmpty(), SplashActivity.this);
		}
		else if (robotTasks.hasOfflineData()) {

			// The navigation intent is built before loadSession(true) runs, so it reflects the
			// session as it is at that moment.
			robotTasks.startOfflineSyncService();
			nextIntent = navigationHelper.buildIntent(sessionProvider.getSession(), sessionProvider.isTokenEmpty(), SplashActivity.this);

			final SessionManager sessionRestoreService = injector.getInstance(SessionManager.class);
			sessionRestoreService.loadSession(true);
		}
		else {
			nextIntent = new Intent(this, LoginActivity.class);
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// The splash stays visible for at least 1500 ms.
		minDisplayMs = 1500;
	}

	@Override
	protected final void startNextActivity() {
		// After back, neither starting the next screen nor finishing happens here, since
		// super.onBackPressed already handled leaving.
		if (!backPressed) {
			if (nextIntent != null) {
				// nextIntent is null when the navigation helper returns no intent; the splash then
				// just finishes.
				startActivity(nextIntent);
			}
			finish();
		}
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		backPressed = true;
	}
}
