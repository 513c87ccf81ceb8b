/*
 * Checks where request errors lead from a screen: which confirmation dialog, snackbar or next
 * activity BaseActivity.onError picks for each DocsafeError, and what SessionBaseActivity adds for
 * a pending challenge and an expired session. Unlike the other two classes, each test gets its own
 * backend, and the app's static state is cleared before the test. Tests reach dialogs through the
 * ConfirmationDialog fragment tag and press its buttons directly. When a test leaves for another
 * activity, next() reads the intent that was started, closes the screens left behind and settles
 * the background tasks.
 */
package com.dorvovex.docsafe.ui.activities.base;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.docsafe.ui.activities.login.ChallengeActivity;
import com.dorvovex.docsafe.ui.activities.login.LoginActivity;
import com.dorvovex.docsafe.ui.activities.login.TutorialActivity;
import com.dorvovex.docsafe.ui.activities.settings.MobileRegistrationActivity;
import com.dorvovex.ent.docsafe.R;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.AuthMethod;
import unnamed.DocsafeError;
import unnamed.JsonDecoder;
import unnamed.User;

/**
 * Where the errors of requests lead (BaseActivity.onError, SessionBaseActivity.onError), and the
 * session that expires under a screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorRoutingTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop();
        // One test puts a message on the shared GENERAL_ERROR constant; clearing it here keeps
        // that message out of later tests.
        DocsafeError.GENERAL_ERROR.setErrorMessage(null);
        // Screens close after the backend has stopped and the tasks have settled, so none stays a
        // listener of a later test's session load.
        StandIn.closeScreens();
    }

    private static Fragment dialog(BaseActivity screen) {
        // Pending fragment transactions are run first, so a dialog that was just committed, or
        // just dismissed, shows up here at once; the result is null when no dialog is shown.
        screen.getFragmentManager().executePendingTransactions();
        return screen.getFragmentManager().findFragmentByTag("ConfirmationDialog");
    }

    private static String text(Fragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown, after its OK was pressed; null without a dialog. */
    private static String confirmDialog(BaseActivity screen) {
        Fragment dialog = dialog(screen);
        if (dialog == null) {
            return null;
        }
        String message = text(dialog, R.id.dialog_message);
        dialog.getView().findViewById(R.id.dialog_button_positive).performClick();
        // Runs the dismissal that the OK click committed, so the dialog is gone when the caller
        // checks again.
        dialog(screen);
        return message;
    }

    /** A signed-in screen whose next request finds its session gone (the backend restarted): the dialog it shows. */
    private static Fragment expiredSessionDialog() throws Exception {
        StandIn.appLogin();
        MobileRegistrationActivity screen = StandIn.launch(MobileRegistrationActivity.class, new Intent());
        EditText number = (EditText) screen.findViewById(R.id.text_mobile_number);
        // A filled-in number shows that the screen has loaded its session, so the request below is
        // made with a valid cookie.
        await(() -> number.getText().length() > 0);
        StandIn.settle();
        // Restarting the backend discards its sessions, so the next request sends a cookie the
        // backend no longer accepts.
        StandIn.backend().stop();
        StandIn.backend().start();
        number.setText("+491709990000");
        screen.findViewById(R.id.register_mobile_number).performClick();
        await(() -> dialog(screen) != null);
        // An expired session must show the authentication-needed title before either button is
        // pressed.
        assertEquals(screen.getString(R.string.error_dialog_title_authentification_needed), text(dialog(screen), R.id.dialog_title));
        return dialog(screen);
    }

    /** Where the app went; the host closes the screens it left. */
    private static Intent next() throws Exception {
        Intent next = StandIn.nextActivity();
        StandIn.closeScreens();
        StandIn.settle();
        return next;
    }

    @Test
    public void anExpiredSessionLeadsHomeAndSignInGoesOnToTheLogin() throws Exception {
        expiredSessionDialog().getView().findViewById(R.id.dialog_button_positive).performClick();
        Intent home = next();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // assertEquals checks the whole flags value, so CLEAR_TOP must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(home.getBooleanExtra("EXTRA_GOTO_LOGIN", false));
        // Confirming the dialog also clears the stored session token.
        assertTrue(StandIn.get(SessionProvider.class).isTokenEmpty());
        StandIn.follow(home);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

        // expiredSessionDialog signs in again, so the second run starts from a fresh session.
        expiredSessionDialog().getView().findViewById(R.id.dialog_button_negative).performClick();
        home = next();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The default is true, so a false result means the extra is present and set to false when
        // the user declines.
        assertFalse(home.getBooleanExtra("EXTRA_GOTO_LOGIN", true));
    }

    @Test
    public void eachErrorLeadsWhereBaseActivitySays() throws Exception {
        // The screen is launched without signing in, so each error is handled as BaseActivity
        // handles it.
        TutorialActivity screen = StandIn.launch(TutorialActivity.class, new Intent());
        screen.onError(DocsafeError.MAINTENANCE_ONGOING);
        assertEquals(screen.getString(R.string.maintenance_ongoing_alert), confirmDialog(screen));
        screen.onError(DocsafeError.NO_CONNECTION);
        assertEquals(screen.getString(R.string.error_dialog_title_no_connection), confirmDialog(screen));
        DocsafeError.GENERAL_ERROR.setErrorMessage("The folder exists already");
        screen.onError(DocsafeError.GENERAL_ERROR);
        // GENERAL_ERROR shows its message in the window instead of a dialog; the looper must run
        // before that text can be found.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StandIn.shows(screen.getWindow().getDecorView(), "The folder exists already"));
        assertFalse(screen.isFinishing());

        screen.onError(DocsafeError.CLIENT_VERSION_OUTDATED);
        assertEquals(screen.getString(R.string.error_dialog_message_appversion_not_supported), confirmDialog(screen));
        // After the outdated-version dialog is confirmed, the app opens the store page for its own
        // package and finishes the screen.
        Intent store = StandIn.nextActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dorvovex.ent.docsafe", store.getDataString());
        assertTrue(screen.isFinishing());

        // A new screen is needed because the previous one is finishing.
        screen = StandIn.launch(TutorialActivity.class, new Intent());
        screen.onError(DocsafeError.LOGIN_NEEDED);
        // LOGIN_NEEDED goes to LoginActivity without a dialog to confirm.
        assertEquals(LoginActivity.class.getName(), StandIn.nextActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSessionScreenWithoutTokenOrOfflineDataLeadsToTheLogin() throws Exception {
        StandIn.launch(MobileRegistrationActivity.class, new Intent());
        // With no token and no offline data, the session screen goes straight to LoginActivity.
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void sessionScreensAddThePendingChallengeAndTheExpiredSession() throws Exception {
        StandIn.appLogin();
        MobileRegistrationActivity screen = StandIn.launch(MobileRegistrationActivity.class, new Intent());
        StandIn.settle();
        // The seed user has a mobile number, so a pending challenge opens ChallengeActivity with
        // SMS_SAFE_ACCESS.
        screen.onError(DocsafeError.CHALLENGE_PENDING);
        Intent challenge = next();
        assertEquals(ChallengeActivity.class.getName(), challenge.getComponent().getClassName());
        assertEquals(AuthMethod.SMS_SAFE_ACCESS.name(), challenge.getStringExtra("EXTRA_CHALLENGE_TYPE"));

        // This screen is built outside launch, so closeScreens will not touch it; its controller
        // is kept here to pause and resume it.
        ActivityController<MobileRegistrationActivity> controller =
                Robolectric.buildActivity(MobileRegistrationActivity.class, new Intent()).setup();
        screen = controller.get();
        // The replacement user has only an identifier and no mobile number, so the same error
        // shows the no_mobile_for_sms dialog instead.
        StandIn.get(SessionProvider.class).getSession().setCurrentUser(new JsonDecoder().<User>decode(
                new JsonReader(new StringReader("{\"identifier\": \"u-1001\"}")), User.class));
        screen.onError(DocsafeError.CHALLENGE_PENDING);
        assertEquals(screen.getString(R.string.no_mobile_for_sms), confirmDialog(screen));
        assertFalse(screen.isFinishing());

        // The expiry dialog needs a resumed screen and a session token.
        controller.pause();
        screen.onError(DocsafeError.SESSION_EXPIRED);
        assertNull(confirmDialog(screen));
        controller.resume();
        // The screen is resumed again, but with no session token there is still no expiry dialog.
        StandIn.get(UserPreferences.class).setSessionToken((String) null);
        screen.onError(DocsafeError.SESSION_EXPIRED);
        assertNull(confirmDialog(screen));
        assertFalse(screen.isFinishing());
        // The screen is paused again because closeScreens will not close it.
        controller.pause();
    }
}
