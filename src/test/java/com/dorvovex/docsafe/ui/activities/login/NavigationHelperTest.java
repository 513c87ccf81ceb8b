/*
 * Checks which screen NavigationHelper.buildIntent sends a session to, with a TutorialActivity as
 * the calling screen. setUp starts StandIn and takes the helper and the caller from it, and
 * tearDown stops StandIn and closes the screens again. Every buildIntent call goes through next,
 * which checks the flags of any intent returned, so the tests compare only target class names,
 * extras and dialogs. theSessionPicksTheScreen changes one session step by step, so each assertion
 * depends on the state the earlier steps left.
 */
package com.dorvovex.docsafe.ui.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.docsafe.ui.helper.NavigationHelper;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AuthMethod;
import unnamed.JsonDecoder;
import unnamed.SafeModel;
import unnamed.User;

/**
 * NavigationHelper.buildIntent: the screen a session goes on to.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationHelperTest {

    private NavigationHelper navigation;
    /**
     * The screen passed to buildIntent. The dialogs that navigation shows are looked up in its
     * fragment manager. aSharedDocumentIsHandedOn replaces it with a screen started by a send
     * intent.
     */
    private TutorialActivity caller;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        navigation = StandIn.get(NavigationHelper.class);
        caller = StandIn.launch(TutorialActivity.class, new Intent());
    }

    @After
    public void tearDown() {
        StandIn.stop();
        StandIn.closeScreens();
    }

    /**
     * Returns buildIntent's result unchanged. A null result, meaning the screen stays, skips the
     * flag check so the caller can assert null itself.
     */
    private Intent next(SafeModel session, boolean app2app) {
        Intent intent = navigation.buildIntent(session, app2app, caller);
        if (intent != null) {
            // Comparing getFlags with assertEquals requires clear-top to be the only flag set, not
            // just one of them.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        }
        return intent;
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void theSessionPicksTheScreen() throws Exception {
        // The session the provider holds before StandIn.login goes straight to the home screen.
        SafeModel session = StandIn.get(SessionProvider.class).getSession();
        assertEquals(HomeActivity.class.getName(), target(next(session, false)));

        // After StandIn.login, a normal start must first show the terms screen.
        session = StandIn.login();
        assertEquals(AgbActivity.class.getName(), target(next(session, false)));
        // An offline (robot) session skips terms and challenges.
        assertEquals(HomeActivity.class.getName(), target(next(session, true)));

        // Accepting the terms on the current user removes that step, so the same session now goes
        // home.
        session.getCurrentUser().acceptAgb();
        assertEquals(HomeActivity.class.getName(), target(next(session, false)));

        // With changing set, the route becomes an SMS challenge and a LoadingDialog is added to
        // the caller.
        session.setChanging(true);
        Intent sms = next(session, false);
        assertEquals(ChallengeActivity.class.getName(), target(sms));
        assertEquals(AuthMethod.SMS_SAFE_ACCESS.name(), sms.getStringExtra("EXTRA_CHALLENGE_TYPE"));
        // Fragment commits are pending until executed, so findFragmentByTag would miss the dialog
        // without this call.
        caller.getFragmentManager().executePendingTransactions();
        assertNotNull(caller.getFragmentManager().findFragmentByTag("LoadingDialog"));

        // Without a mobile number the SMS cannot come: the screen stays and says so.
        session.setCurrentUser(new JsonDecoder().<User>decode(new JsonReader(
                new StringReader("{\"identifier\": \"u-1001\", \"agbAreAccepted\": true}")), User.class));
        // The user decoded here has only an identifier and accepted terms, with no mobile number.
        // buildIntent returns null and shows a ConfirmationDialog instead.
        assertNull(next(session, false));
        caller.getFragmentManager().executePendingTransactions();
        assertNotNull(caller.getFragmentManager().findFragmentByTag("ConfirmationDialog"));

        // The third safe of the list (index 2) with changing off leads to a passphrase challenge.
        // Only the challenge type extra is checked here.
        session.switchSafe(session.getSafes().get(2));
        session.setChanging(false);
        Intent passphrase = next(session, false);
        assertEquals(AuthMethod.PASSPHRASE.name(), passphrase.getStringExtra("EXTRA_CHALLENGE_TYPE"));
    }

    @Test
    public void aSharedDocumentIsHandedOn() throws Exception {
        // The caller's send intent has a PDF type and a text extra. The home intent must carry the
        // action, the type and the text over.
        caller = StandIn.launch(TutorialActivity.class, new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_TEXT, "policy"));
        Intent home = next(StandIn.get(SessionProvider.class).getSession(), false);
        assertEquals(HomeActivity.class.getName(), target(home));
        assertEquals(Intent.ACTION_SEND, home.getAction());
        assertEquals("application/pdf", home.getType());
        assertEquals("policy", home.getStringExtra(Intent.EXTRA_TEXT));
    }
}
