package com.dorvovex.docsafe.ui.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.ent.docsafe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;
import unnamed.TutorialScreen;

/**
 * The start from the launcher: the splash picks the first screen after its background work.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Launches the splash as the launcher does and returns the intent it starts. */
    private static Intent launch() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The background thread runs doStuffInBackground, waits out the minimum display time,
        // then starts the next screen and finishes the splash.
        long deadline = System.currentTimeMillis() + 20000;
        while (!splash.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("splash finished", splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    @Test
    public void firstRunShowsTheTutorial() throws Exception {
        Intent next = launch();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.view_pager);
        assertEquals(TutorialScreen.values().length, pager.getAdapter().getCount());
        ViewGroup indicators = (ViewGroup) tutorial.findViewById(R.id.page_indicator_container);
        assertEquals(TutorialScreen.values().length, indicators.getChildCount());
    }

    @Test
    public void tutorialSeenWithoutSessionShowsTheLogin() throws Exception {
        RoboGuice.getOrCreateBaseApplicationInjector(RuntimeEnvironment.getApplication())
                .getInstance(UserPreferences.class).setTutorialShown(true);

        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.webview_login));
    }
}
