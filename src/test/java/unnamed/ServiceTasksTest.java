package unnamed;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static com.dorvovex.docsafe.services.provider.StandIn.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.RobotDatabaseHelper;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.services.provider.StandIn.Outcome;
import com.dorvovex.docsafe.ui.helper.FileUtils;
import com.dorvovex.docsafe.ui.services.OfflineSyncingService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The task classes as the screens call them, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTasksTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void loginThenSessionLoadGivesUserSafesAndModel() throws Exception {
        login();
        SafeModel session = get(SessionProvider.class).getSession();

        assertEquals("u-1001", session.getCurrentUser().getUserId());
        assertEquals(3, session.getSafes().size());
        assertEquals("bu-home", session.getCurrentSafeId());
        assertTrue(session.isLoaded());
        assertNotNull(session.findDocumentById("doc-policy"));
        assertNotNull(session.findFolderByName("fld-bills"));
        assertEquals("lbl-favorite", session.getDefaultLabelName());
        assertTrue(session.isAdmin());
    }

    @Test
    public void sessionCallAfterTheSessionEndedReportsSessionExpired() throws Exception {
        login();
        // A fresh stand-in knows no session any more.
        StandIn.stop();
        StandIn.start();

        Outcome outcome = new Outcome();
        get(LoginTasks.class).fetchAndClear(new LoginTasks.ItemListCallback() {
            @Override
            public void onItemsReceived(List<Title> titles) {
                outcome.onSuccess();
            }

            @Override
            public void onError(DocsafeError error) {
                outcome.onError(error);
            }
        });
        await(() -> outcome.done);

        assertEquals(DocsafeError.SESSION_EXPIRED, outcome.error);
    }

    @Test
    public void offlineSyncStoresHomeStructureAndFilesAndLoadsWithoutToken() throws Exception {
        login();
        RobotTasks robotTasks = get(RobotTasks.class);
        SessionProvider sessionProvider = get(SessionProvider.class);

        Outcome enabled = new Outcome();
        robotTasks.setOfflineSync(true, enabled);
        await(() -> enabled.done);
        assertNull(enabled.error);
        RobotConnection connection = robotTasks.getRobotConnection();
        assertEquals(sessionProvider.getSession().getSafeName(), connection.getSafeIdAlias());
        assertEquals(OfflineSyncingService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());

        Outcome favorites = new Outcome();
        robotTasks.setFavoriteOffline(true, favorites);
        await(() -> favorites.done);
        assertNull(favorites.error);
        assertTrue(robotTasks.isFavoriteDownloaded(sessionProvider.getSession()));

        // One sync run: the home structure goes to the database, the favourite's file is downloaded.
        Robolectric.buildService(OfflineSyncingService.class).create().startCommand(0, 1);
        File file = new File(get(FileUtils.class).getInternalDir("offline"), "doc-policy.pdf");
        byte[] content = Files.readAllBytes(Paths.get("stubs/backend/content/policy.pdf"));
        await(() -> file.length() == content.length);
        assertEquals(1, get(RobotDatabaseHelper.class).getDao(Document.class).queryForAll().size());

        // Without a token the session comes from the stored offline data.
        sessionProvider.invalidate();
        Outcome loaded = new Outcome();
        SessionManager.addListener(loaded);
        try {
            get(SessionManager.class).loadSession(true);
            await(() -> loaded.done);
        } finally {
            SessionManager.removeListener(loaded);
        }
        assertNull(loaded.error);
        SafeModel offline = sessionProvider.getSession();
        assertEquals("u-1001", offline.getCurrentUser().getUserId());
        assertEquals(connection.getSafeIdAlias(), offline.getSafeName());
        assertEquals(1, offline.getDocuments().size());
        assertNotNull(offline.findDocumentById("doc-policy"));
        assertNotNull(offline.findFolderByName("fld-insurance"));
    }

    @Test
    public void bootBroadcastSchedulesTheSyncServiceWhenFavoritesAreOffline() {
        get(UserPreferences.class).setFavoriteDownloadEnabled(true);

        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(application.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(900000L, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        assertEquals(OfflineSyncingService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    /** The login screen's SessionTasks.login with T/TS from the sign-in form, then the session load the home screen asks for. */
    private static void login() throws Exception {
        String[] credentials = StandIn.signIn("anna", "anna-pass-1");
        Outcome loggedIn = new Outcome();
        get(SessionTasks.class).login(credentials[0], credentials[1], loggedIn);
        await(() -> loggedIn.done);
        assertNull(loggedIn.error);

        Outcome loaded = new Outcome();
        try {
            get(SessionManager.class).addListenerAndReload(loaded);
            await(() -> loaded.done);
        } finally {
            SessionManager.removeListener(loaded);
        }
        assertNull(loaded.error);
    }
}
