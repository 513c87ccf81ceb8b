/*
 * Drives the settings screen after an app login: the shown id and app version, sharing the id, and
 * the two offline switches, which lock each other. Each toggle is followed by await, because the
 * switches settle later.
 */
package com.dorvovex.docsafe.ui.activities.settings;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.services.OfflineSyncingService;
import com.dorvovex.ent.docsafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.RobotTasks;

/**
 * The settings screen.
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
    public void settingsShowIdAndVersionAndSwitchOfflineUse() throws Exception {
        StandIn.appLogin();
        SettingsActivity settings = StandIn.launch(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        TextView id = (TextView) settings.findViewById(R.id.settings_docsafe_id);
        // The id appears only once the screen has loaded it.
        await(() -> "DS-1001-4711".contentEquals(id.getText()));
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.settings_version)).getText().toString());
        id.performClick();
        Intent share = shadowOf(settings).getNextStartedActivity();
        // Clicking the id starts an intent whose EXTRA_INTENT holds the id as the text to share.
        assertEquals("DS-1001-4711", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        SwitchCompat upload = (SwitchCompat) settings.findViewById(R.id.switch_offline_functionalities);
        SwitchCompat favorites = (SwitchCompat) settings.findViewById(R.id.switch_favorites_offline);
        RobotTasks robots = StandIn.get(RobotTasks.class);
        // At first offline use is off, and the favourites switch is disabled.
        assertFalse(upload.isChecked() || favorites.isEnabled());
        upload.performClick();
        await(() -> upload.isChecked() && favorites.isEnabled());
        // Turning offline use on sets a robot connection in RobotTasks and starts
        // OfflineSyncingService.
        assertNotNull(robots.getRobotConnection());
        assertEquals(OfflineSyncingService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        favorites.performClick();
        await(() -> favorites.isChecked() && favorites.isEnabled());
        // With favourites on, the preference is set and the offline switch is locked until
        // favourites is turned off again.
        assertTrue(StandIn.get(UserPreferences.class).getFavoriteDownloadEnabled());
        assertFalse(upload.isEnabled());
        favorites.performClick();
        await(() -> !favorites.isChecked() && upload.isEnabled());

        upload.performClick();
        await(() -> !upload.isChecked() && upload.isEnabled());
        // Turning offline use off clears the robot connection.
        assertNull(robots.getRobotConnection());
    }
}
