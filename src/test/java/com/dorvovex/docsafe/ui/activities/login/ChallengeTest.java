package com.dorvovex.docsafe.ui.activities.login;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.docsafe.ui.activities.settings.MobileRegistrationActivity;
import com.dorvovex.docsafe.ui.activities.settings.SettingsActivity;
import com.dorvovex.ent.docsafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import unnamed.AuthMethod;
import unnamed.SafeModel;

/**
 * The challenge screen: the SMS code and the passphrase a safe switch on Home asks for, and the SMS
 * that confirms a mobile number registered when the second factor is switched on in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.get(UserPreferences.class).setOfflineOptInShown();
    }

    @After
    public void tearDown() {
        StandIn.stop();
        StandIn.closeScreens();
        if (home != null) {
            home.pause().stop().destroy();
        }
    }

    private static IntentForResult startedBy(Activity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return started;
    }

    /** Switches to the safe on Home as the user does; the challenge screen Home opens for it. */
    private ChallengeActivity switchTo(String safeName, AuthMethod type) throws Exception {
        home = StandIn.home();
        StandIn.tapText(home.get().findViewById(R.id.layout_root), safeName);
        IntentForResult started = startedBy(home.get());
        assertEquals(6552, started.requestCode);
        assertEquals(type.name(), started.intent.getStringExtra("EXTRA_CHALLENGE_TYPE"));
        return StandIn.launch(ChallengeActivity.class, started.intent);
    }

    /** Types the code and sends it; returns once the answer has come in. */
    private static void submit(ChallengeActivity challenge, String code) throws Exception {
        View validate = challenge.findViewById(R.id.validate_auth_code);
        ((EditText) challenge.findViewById(R.id.text_auth_code)).setText(code);
        validate.performClick();
        await(() -> validate.isEnabled() || challenge.isFinishing());
    }

    private static void assertFails(ChallengeActivity challenge, String code, String message) throws Exception {
        submit(challenge, code);
        await(() -> StandIn.shows(challenge.getWindow().getDecorView(), message));
        assertFalse(challenge.isFinishing());
    }

    private static void assertOpened(ChallengeActivity challenge, String safeId) {
        assertTrue(challenge.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(challenge).getResultCode());
        // Home is below on a safe switch: nothing new is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        SafeModel session = StandIn.get(SessionProvider.class).getSession();
        assertEquals(safeId, session.getCurrentSafeId());
        assertFalse(session.isChanging() || session.isMpSafe());
    }

    @Test
    public void smsCodeOpensTheSafeWithTheSecondFactor() throws Exception {
        ChallengeActivity challenge = switchTo("Berger Family", AuthMethod.SMS_SAFE_ACCESS);
        await(() -> StandIn.backend().sentSms().size() == 1);
        assertFails(challenge, StandIn.backend().lastSmsCode().equals("000000") ? "111111" : "000000",
                "The SMS code is wrong or expired");

        challenge.findViewById(R.id.new_sms_code).performClick();
        await(() -> StandIn.backend().sentSms().size() == 2);
        submit(challenge, StandIn.backend().lastSmsCode());
        assertOpened(challenge, "bu-family");
    }

    @Test
    public void passphraseOpensTheMpSafe() throws Exception {
        ChallengeActivity challenge = switchTo("Anna Private Vault", AuthMethod.PASSPHRASE);
        assertFails(challenge, "red-harbour-42", "The passphrase is wrong");
        submit(challenge, "blue-harbour-42");
        assertOpened(challenge, "bu-vault");
    }

    @Test
    public void secondFactorOnRegistersTheMobileNumberAndOffSetsOneFactor() throws Exception {
        StandIn.appLogin();
        SettingsActivity settings = StandIn.launch(SettingsActivity.class, new Intent());
        StandIn.settle();   // the screen's session has come in
        SwitchCompat twoFactor = (SwitchCompat) settings.findViewById(R.id.switch_2fa);
        assertFalse(twoFactor.isChecked());
        twoFactor.performClick();
        IntentForResult registration = startedBy(settings);
        assertEquals(7999, registration.requestCode);

        MobileRegistrationActivity mobile = StandIn.follow(registration.intent);
        EditText number = (EditText) mobile.findViewById(R.id.text_mobile_number);
        assertEquals("+491701234567", number.getText().toString());
        number.setText("1701234567");
        mobile.findViewById(R.id.register_mobile_number).performClick();
        await(() -> StandIn.shows(mobile.getWindow().getDecorView(), mobile.getString(R.string.mobile_number_format_invalid)));
        assertTrue(StandIn.backend().sentSms().isEmpty());

        number.setText("+491709990000");
        mobile.findViewById(R.id.register_mobile_number).performClick();
        IntentForResult confirmation = startedBy(mobile);
        assertEquals(AuthMethod.SMS_PHONE_REGISTRATION.name(), confirmation.intent.getStringExtra("EXTRA_CHALLENGE_TYPE"));
        assertEquals("+491709990000", StandIn.backend().sentSms().get(0).mobileNumber());
        ChallengeActivity challenge = StandIn.follow(confirmation.intent);
        submit(challenge, StandIn.backend().lastSmsCode());
        assertEquals(Activity.RESULT_OK, shadowOf(challenge).getResultCode());

        // The host hands each result back to the screen that asked for it.
        shadowOf(mobile).receiveResult(confirmation.intent, Activity.RESULT_OK, null);
        assertTrue(mobile.isFinishing());
        shadowOf(settings).receiveResult(registration.intent, shadowOf(mobile).getResultCode(), null);
        SafeModel session = StandIn.get(SessionProvider.class).getSession();
        await(() -> "2fa".equals(session.getCurrentSafe().getAuthenticationMode()) && twoFactor.isEnabled());
        assertTrue(twoFactor.isChecked());

        twoFactor.performClick();
        await(() -> "1fa".equals(session.getCurrentSafe().getAuthenticationMode()) && twoFactor.isEnabled());
        assertFalse(twoFactor.isChecked());
    }
}
