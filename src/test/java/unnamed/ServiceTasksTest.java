/*
 * Checks that a boot-completed broadcast, with favourite download turned on in the user
 * preferences, makes the app schedule a repeating alarm whose firing starts OfflineSyncingService.
 */
package unnamed;

import static com.dorvovex.docsafe.services.provider.StandIn.get;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.ui.services.OfflineSyncingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The background sync after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTasksTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void bootBroadcastSchedulesTheSyncServiceWhenFavoritesAreOffline() {
        get(UserPreferences.class).setFavoriteDownloadEnabled(true);

        // setPackage limits the broadcast to this app's receivers; idling the main looper then
        // runs the queued receiver before the alarm is looked up.
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(application.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 900000 ms is a 15-minute repeat; firing the alarm sends its pending intent, which must
        // start the sync service.
        assertEquals(900000L, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        assertEquals(OfflineSyncingService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
