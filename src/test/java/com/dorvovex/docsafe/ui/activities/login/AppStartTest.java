/*
 * Starts the app from the launcher intent through SplashActivity and checks which screen it leads
 * to for a first run, a seen tutorial, a session already bound in the process, offline data
 * without a session, and a back press on the splash. It also walks every tutorial page and its
 * frame animation. launch waits until the splash has finished and returns the activity it started;
 * boundSession signs in, loads the safe's model and marks the tutorial as seen. Each test runs
 * between StandIn.start and StandIn.stop, and tearDown closes the screens opened.
 */
package com.dorvovex.docsafe.ui.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.DocsafeApiService;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.docsafe.ui.services.OfflineSyncingService;
import com.dorvovex.ent.docsafe.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AuthMethod;
import unnamed.RobotTasks;
import unnamed.SafeModel;
import unnamed.TutorialScreen;

/**
 * The start from the launcher: the splash picks the first screen after its background work; the
 * tutorial of the first run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop();
        // Called after StandIn.stop, so screens left from this test do not remain open when the
        // next test begins.
        StandIn.closeScreens();
    }

    /** Launches the splash as the launcher does and returns the intent it starts. */
    private static Intent launch() throws InterruptedException {
        // MAIN with the LAUNCHER category is the intent the launcher sends.
        SplashActivity splash = StandIn.launch(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The background thread picks the next screen, waits out the splash's time, starts it and finishes.
        StandIn.await(splash::isFinishing);
        // Returns the intent of the activity the splash started; the tests read its component to
        // see which screen came next.
        return StandIn.nextActivity();
    }

    @Test
    public void firstRunShowsTheTutorial() throws Exception {
        Intent next = launch();
        // With no preferences set, the tutorial flag is unset, so a fresh start leads to the
        // tutorial.
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

        TutorialActivity tutorial = StandIn.launch(TutorialActivity.class, next);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.view_pager);
        // One page and one page indicator for each TutorialScreen value.
        assertEquals(TutorialScreen.values().length, pager.getAdapter().getCount());
        ViewGroup indicators = (ViewGroup) tutorial.findViewById(R.id.page_indicator_container);
        assertEquals(TutorialScreen.values().length, indicators.getChildCount());
    }

    @Test
    public void tutorialSeenWithoutSessionShowsTheLogin() throws Exception {
        StandIn.get(UserPreferences.class).setTutorialShown(true);

        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = StandIn.launch(LoginActivity.class, next);
        assertNotNull(login.findViewById(R.id.webview_login));
    }

    /** A session bound in this process (signed in, its safe loaded), as after an earlier start. */
    private static SafeModel boundSession(boolean termsAccepted) throws Exception {
        // appLogin yields a user who has accepted the terms and login one who has not;
        // aBoundSessionGoesOnToItsNextScreen relies on that difference.
        SafeModel session = termsAccepted ? StandIn.appLogin() : StandIn.login();
        // Loads the safe's model with these five parts, so the session counts as loaded, as after
        // an earlier start.
        StandIn.get(DocsafeApiService.class).getModel(session, Arrays.asList("FOLDERS", "LABELS", "DOCUMENTS", "NOTIFICATIONCOUNT", "NEWSCOUNT"));
        StandIn.get(UserPreferences.class).setTutorialShown(true);
        return session;
    }

    @Test
    public void aBoundSessionGoesOnToItsNextScreen() throws Exception {
        boundSession(false);
        // Without accepted terms the splash leads to the terms, with them to Home; a session that
        // is changing safes leads to the SMS safe-access challenge instead.
        assertEquals(AgbActivity.class.getName(), launch().getComponent().getClassName());
        SafeModel session = boundSession(true);
        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
        // Set on the same session object appLogin returned, which the next launch then finds.
        session.setChanging(true);
        Intent challenge = launch();
        assertEquals(ChallengeActivity.class.getName(), challenge.getComponent().getClassName());
        assertEquals(AuthMethod.SMS_SAFE_ACCESS.name(), challenge.getStringExtra("EXTRA_CHALLENGE_TYPE"));
    }

    @Test
    public void onlyOfflineDataStoredStartsTheOfflineSession() throws Exception {
        boundSession(true);
        StandIn.Outcome offline = new StandIn.Outcome();
        // Stores offline data for the session; Outcome is marked done when the work ends and holds
        // any error.
        StandIn.get(RobotTasks.class).setOfflineSync(true, offline);
        StandIn.await(() -> offline.done);
        assertNull(offline.error);
        SessionProvider sessions = StandIn.get(SessionProvider.class);
        // Drops the bound session, leaving only the offline data; clearing the started services
        // makes the next started service one the splash itself started.
        sessions.invalidate();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(OfflineSyncingService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Waits until the session has been rebuilt with a safe and a user, then lets pending work
        // settle.
        StandIn.await(() -> sessions.getSession().hasSafeAndUser());
        StandIn.settle();
        // The offline session comes without a token, yet its user is the one whose data was
        // stored.
        assertTrue(sessions.isTokenEmpty());
        assertEquals("u-1001", sessions.getSession().getCurrentUser().getIdentifier());
    }

    @Test
    public void backOnTheSplashStartsNothing() throws Exception {
        StandIn.get(UserPreferences.class).setTutorialShown(true);
        // No launcher category here, unlike launch.
        SplashActivity splash = StandIn.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        splash.onBackPressed();
        // Sleeps on the real clock past the splash's delay, then advances the main looper 2
        // seconds so anything posted there would run; after back, nothing may start.
        Thread.sleep(2500);   // longer than the splash shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    private static View page(TutorialActivity tutorial, int page) {
        // This is the tag FragmentPagerAdapter gives each page fragment, android:switcher:<pager
        // id>:<position>; it finds nothing unless the page has been created.
        return tutorial.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page).getView();
    }

    @Test
    public void tutorialPagesAnimateBackStepsAndTheLastPageGoesOn() throws Exception {
        TutorialActivity tutorial = StandIn.launch(TutorialActivity.class, new Intent());
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.view_pager);
        ViewGroup indicators = (ViewGroup) tutorial.findViewById(R.id.page_indicator_container);
        TutorialScreen[] screens = TutorialScreen.values();
        for (int page = 0; page < screens.length; page++) {
            pager.setCurrentItem(page);   // the user's swipe
            // Runs the page change posted to the main looper before the indicators and page are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < screens.length; i++) {
                // Only the indicator of the current page is activated.
                assertEquals(i == page, indicators.getChildAt(i).isActivated());
            }
            View view = page(tutorial, page);
            assertEquals(tutorial.getString(screens[page].getStringResId()), ((TextView) view.findViewById(R.id.text)).getText().toString());
            int[] frames = screens[page].getImageResIds();
            // Frame by frame for one full pass, however far the animation had got before.
            Set<Integer> shown = new HashSet<>();
            for (int tick = 0; tick < frames.length; tick++) {
                // Each tick advances one frame's share of the duration, with integer division; for
                // example 1200 ms over 4 frames gives 300 ms per tick and four ticks cover one
                // pass.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(screens[page].getDurationMs() / frames.length));
                shown.add(shadowOf(((ImageView) view.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
            }
            // At least two different frames must be seen, and every image shown must come from
            // this screen's frames.
            assertTrue("the frames change", shown.size() > 1 && Arrays.stream(frames).boxed().collect(Collectors.toSet()).containsAll(shown));
            // The button shows only on the last page.
            assertEquals(page == screens.length - 1, view.findViewById(R.id.btn).getVisibility() == View.VISIBLE);
        }

        // Back on the last page steps back one page instead of finishing the tutorial.
        tutorial.onBackPressed();
        assertEquals(screens.length - 2, pager.getCurrentItem());
        assertFalse(tutorial.isFinishing());
        pager.setCurrentItem(screens.length - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // No session and no offline data: on to the login, as the splash goes.
        page(tutorial, screens.length - 1).findViewById(R.id.btn).performClick();
        // The last page's button leads to the login, finishes the tutorial and records it as seen.
        assertEquals(LoginActivity.class.getName(), StandIn.nextActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        assertTrue(StandIn.get(UserPreferences.class).getTutorialShown());
    }
}
