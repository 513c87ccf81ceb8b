/*
 * Tests Home for a signed-in user. StandIn.home() gives a controller whose activity shows the safe
 * and unread badges. Tests tap buttons, check which activity Home started, and follow or replay
 * those intents. Every test except firstRunOffersOfflineUseAndLeadsToSettings marks the offline
 * opt-in as shown first, and that test relies on it being unset to get the prompt. chooser() waits
 * until the upload chooser's list is visible. text() returns null for a hidden view, so a hidden
 * badge compares as null.
 */
package com.dorvovex.docsafe.ui.activities.home;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.DocsafeApiService;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.documents.DocumentListActivity;
import com.dorvovex.docsafe.ui.activities.documents.NewDocumentActivity;
import com.dorvovex.docsafe.ui.activities.login.LoginActivity;
import com.dorvovex.docsafe.ui.activities.manage.ManageFoldersActivity;
import com.dorvovex.docsafe.ui.activities.manage.ManageLabelsActivity;
import com.dorvovex.docsafe.ui.activities.notifications.NewsActivity;
import com.dorvovex.docsafe.ui.activities.notifications.NotificationActivity;
import com.dorvovex.docsafe.ui.activities.passwords.PasswordDetailActivity;
import com.dorvovex.docsafe.ui.activities.passwords.PasswordListActivity;
import com.dorvovex.docsafe.ui.activities.settings.InfoDetailActivity;
import com.dorvovex.docsafe.ui.activities.settings.SettingsActivity;
import com.dorvovex.ent.docsafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import unnamed.DocumentBuilder;
import unnamed.NewItemType;
import unnamed.RobotTasks;

/**
 * Home as the signed-in user reaches it: safe, unread counts, buttons, log out, new item, offline prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void homeShowsSafeAndCountsAndOpensEachScreen() throws Exception {
        StandIn.get(UserPreferences.class).setOfflineOptInShown();
        ActivityController<HomeActivity> controller = StandIn.home();
        HomeActivity home = controller.get();
        assertEquals("Anna Berger", text(home, R.id.home_safeinfo_name));
        // The counts come from the session StandIn loads for the signed-in safe.
        assertEquals("2", text(home, R.id.document_unread_count));
        assertEquals("3", text(home, R.id.notification_unread_count));
        assertEquals("2", text(home, R.id.news_unread_count));

        // buttons and screens are parallel arrays paired by index, and help and service both open
        // InfoDetailActivity.
        int[] buttons = {R.id.home_documents, R.id.home_passwords, R.id.home_notifications, R.id.home_settings,
                R.id.home_news, R.id.home_folders, R.id.home_labels, R.id.home_help, R.id.home_service};
        Class<?>[] screens = {DocumentListActivity.class, PasswordListActivity.class, NotificationActivity.class,
                SettingsActivity.class, NewsActivity.class, ManageFoldersActivity.class, ManageLabelsActivity.class,
                InfoDetailActivity.class, InfoDetailActivity.class};
        Intent[] started = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            View button = home.findViewById(buttons[i]);
            assertTrue(button.isEnabled());
            button.performClick();
            // getNextStartedActivity consumes the recorded intent, so each iteration sees only its
            // own click's intent.
            started[i] = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
        }
        for (Intent intent : started) {
            // Every started screen, once followed, must still be running rather than closing at
            // once.
            assertTrue(!StandIn.follow(intent).isFinishing());
        }
        // Index 7 is the help button's intent.
        WebView help = (WebView) StandIn.follow(started[7]).findViewById(R.id.detail_webview);
        assertEquals("https://localhost:8443/static/help.html", shadowOf(help).getLastLoadedUrl());

        // Read on the notifications and news screens: back on Home their badges are gone.
        SessionProvider sessions = StandIn.get(SessionProvider.class);
        // Opening the notification and news screens above marks them read. The wait lasts until
        // the session's counts reach 0.
        await(() -> sessions.getSession().getUnreadNotificationCount() == 0 && sessions.getSession().getUnreadNewsCount() == 0);
        // The pause and resume cycle lets Home redraw its badges before they are read.
        controller.pause().resume();
        assertNull(text(home, R.id.notification_unread_count));
        assertNull(text(home, R.id.news_unread_count));

        // A document uploaded to the safe is a new unread notification; the next session load shows it.
        DocumentBuilder upload = new DocumentBuilder();
        // Uploading to the safe's own alias through the API service adds one unread notification.
        // The badge shows it only after the session is loaded again.
        upload.setSafeIdAlias(sessions.getSession().getSafeIdAlias());
        upload.setFileName("letter");
        upload.setExtension("txt");
        upload.setMimeType("text/plain");
        upload.setInputStream(new ByteArrayInputStream("Dear Anna".getBytes(StandardCharsets.UTF_8)));
        StandIn.get(DocsafeApiService.class).uploadDocument(sessions.getSession(), upload);
        StandIn.loadSession();
        assertEquals("1", text(home, R.id.notification_unread_count));
    }

    @Test
    public void logoutAfterConfirmationEndsTheSessionAndShowsTheLogin() throws Exception {
        StandIn.get(UserPreferences.class).setOfflineOptInShown();
        HomeActivity home = StandIn.home().get();

        home.findViewById(R.id.home_logout).performClick();
        // Answers yes to the logout confirmation.
        StandIn.confirm(home, true);

        assertEquals(LoginActivity.class.getName(), StandIn.nextActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Logout both finishes Home and empties the token.
        assertTrue(StandIn.get(SessionProvider.class).isTokenEmpty());
    }

    @Test
    public void logoutWithOfflineDataOpensTheOfflineSession() throws Exception {
        StandIn.get(UserPreferences.class).setOfflineOptInShown();
        HomeActivity home = StandIn.home().get();
        StandIn.Outcome offline = new StandIn.Outcome();
        // Turns offline sync on and waits for its outcome, so offline data exists before logging
        // out.
        StandIn.get(RobotTasks.class).setOfflineSync(true, offline);
        await(() -> offline.done);

        home.findViewById(R.id.home_logout).performClick();
        StandIn.confirm(home, true);

        // With offline data Home stays open and shows a login button instead of finishing.
        await(() -> home.findViewById(R.id.home_login).getVisibility() == View.VISIBLE);
        assertTrue(!home.isFinishing() && StandIn.get(SessionProvider.class).isTokenEmpty());
        assertEquals("Anna Berger", text(home, R.id.home_safeinfo_name));
        // Every screen that needs a session, and the QR scan, is disabled while offline.
        for (int id : new int[] {R.id.home_settings, R.id.home_passwords, R.id.home_notifications, R.id.home_news,
                R.id.home_folders, R.id.home_labels, R.id.qr_code_scan}) {
            assertTrue(!home.findViewById(id).isEnabled());
        }
        home.findViewById(R.id.home_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newItemChooserOpensDocumentNoteOrPasswordAndSharedContentANewDocument() throws Exception {
        StandIn.get(UserPreferences.class).setOfflineOptInShown();
        HomeActivity home = StandIn.home().get();

        home.findViewById(R.id.fab).performClick();
        // The chooser stays open between picks, so the same view is clicked for each kind.
        View chooser = chooser(home);
        chooser.findViewById(R.id.new_from_document).performClick();
        ShadowActivity.IntentForResult document = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(NewDocumentActivity.class.getName(), document.intent.getComponent().getClassName());
        assertEquals(NewItemType.FILE, document.intent.getSerializableExtra("EXTRA_UPLOAD_TYPE"));
        // Document and note share the request code the list uses for new documents, while a
        // password uses its own.
        assertEquals(76, document.requestCode);
        chooser.findViewById(R.id.new_note).performClick();
        ShadowActivity.IntentForResult note = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(NewItemType.NOTE, note.intent.getSerializableExtra("EXTRA_UPLOAD_TYPE"));
        chooser.findViewById(R.id.new_password).performClick();
        ShadowActivity.IntentForResult password = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PasswordDetailActivity.class.getName(), password.intent.getComponent().getClassName());
        assertEquals(987, password.requestCode);
        // The new note is saved: Home closes the chooser and says so.
        shadowOf(home).receiveResult(note.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_UPLOAD_TYPE", NewItemType.NOTE));
        await(() -> StandIn.shows(home.getWindow().getDecorView(), home.getString(R.string.note_upload_done))
                && home.getFragmentManager().findFragmentByTag("uploadchooser") == null);

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/1"));
        // Launched with a share, Home forwards its type and stream to the new-document screen and
        // finishes itself.
        HomeActivity shared = StandIn.launch(HomeActivity.class, share);
        ShadowActivity.IntentForResult newDocument = shadowOf(shared).getNextStartedActivityForResult();
        assertEquals(NewDocumentActivity.class.getName(), newDocument.intent.getComponent().getClassName());
        assertEquals("image/png", newDocument.intent.getType());
        assertNotNull(newDocument.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(shared.isFinishing());
    }

    @Test
    public void firstRunOffersOfflineUseAndLeadsToSettings() throws Exception {
        HomeActivity home = StandIn.home().get();
        // With the opt-in flag unset, Home opens the confirmation dialog on its own.
        await(() -> home.getFragmentManager().findFragmentByTag("ConfirmationDialog") != null);

        // The flag is set as soon as the prompt appears, and a robot connection already exists.
        assertTrue(StandIn.get(UserPreferences.class).getOfflineOptInShown());
        assertNotNull(StandIn.get(RobotTasks.class).getRobotConnection());
        StandIn.confirm(home, true);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** The new-item chooser Home shows, once its content is set up. */
    static View chooser(Activity activity) throws InterruptedException {
        // The fragment, its view and a visible list are all required, since the fragment exists
        // before its content is ready.
        await(() -> {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag("uploadchooser");
            return fragment != null && fragment.getView() != null
                    && fragment.getView().findViewById(R.id.fragment_upload_chooser_listview).getVisibility() == View.VISIBLE;
        });
        return activity.getFragmentManager().findFragmentByTag("uploadchooser").getView();
    }

    static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // A hidden view yields null, so a cleared badge reads as null rather than as stale text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
