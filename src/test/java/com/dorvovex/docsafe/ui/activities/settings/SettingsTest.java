package com.dorvovex.docsafe.ui.activities.settings;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.docsafe.ui.services.OfflineSyncingService;
import com.dorvovex.ent.docsafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unnamed.RobotTasks;

/**
 * The settings screen and the help and service pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.get(UserPreferences.class).setOfflineOptInShown();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void helpAndServicePagesOpenInTheDetailWebView() throws Exception {
        HomeActivity home = StandIn.home().get();
        String[] urls = {"https://localhost:8443/static/help.html", "https://localhost:8443/static/service.html"};
        int[] buttons = {R.id.home_help, R.id.home_service};
        for (int i = 0; i < 2; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            InfoDetailActivity page = StandIn.follow(intent);
            WebView view = (WebView) page.findViewById(R.id.detail_webview);
            assertEquals(urls[i], shadowOf(view).getLastLoadedUrl());
            assertEquals(intent.getStringExtra("more_title"), ((TextView) page.findViewById(R.id.appbar_title)).getText().toString());
        }
    }

    @Test
    public void settingsShowIdAndVersionAndSwitchOfflineUseAndSecondFactor() throws Exception {
        StandIn.appLogin();
        SettingsActivity settings = StandIn.launch(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        TextView id = (TextView) settings.findViewById(R.id.settings_docsafe_id);
        await(() -> "DS-1001-4711".contentEquals(id.getText()));
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.settings_version)).getText().toString());
        id.performClick();
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("DS-1001-4711", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        SwitchCompat upload = (SwitchCompat) settings.findViewById(R.id.switch_offline_functionalities);
        SwitchCompat favorites = (SwitchCompat) settings.findViewById(R.id.switch_favorites_offline);
        RobotTasks robots = StandIn.get(RobotTasks.class);
        Application application = RuntimeEnvironment.getApplication();
        assertFalse(upload.isChecked() || favorites.isEnabled());
        upload.performClick();
        await(() -> upload.isChecked() && favorites.isEnabled());
        assertNotNull(robots.getRobotConnection());
        assertEquals(OfflineSyncingService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

        favorites.performClick();
        await(() -> favorites.isChecked() && favorites.isEnabled());
        assertTrue(StandIn.get(UserPreferences.class).getFavoriteDownloadEnabled());
        assertFalse(upload.isEnabled());
        assertNotNull(shadowOf(application).getNextStartedService());
        favorites.performClick();
        await(() -> !favorites.isChecked() && upload.isEnabled());
        assertFalse(StandIn.get(UserPreferences.class).getFavoriteDownloadEnabled());

        upload.performClick();
        await(() -> !upload.isChecked() && upload.isEnabled());
        assertNull(robots.getRobotConnection());

        SwitchCompat twoFactor = (SwitchCompat) settings.findViewById(R.id.switch_2fa);
        twoFactor.performClick();
        ShadowActivity.IntentForResult registration = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(MobileRegistrationActivity.class.getName(), registration.intent.getComponent().getClassName());
        shadowOf(settings).receiveResult(registration.intent, Activity.RESULT_OK, null);
        await(() -> twoFactor.isChecked() && twoFactor.isEnabled());
        assertEquals("2fa", StandIn.get(SessionProvider.class).getSession().getCurrentSafe().getAuthenticationMode());
        twoFactor.performClick();
        await(() -> !twoFactor.isChecked() && twoFactor.isEnabled());
        assertEquals("1fa", StandIn.get(SessionProvider.class).getSession().getCurrentSafe().getAuthenticationMode());
    }
}
