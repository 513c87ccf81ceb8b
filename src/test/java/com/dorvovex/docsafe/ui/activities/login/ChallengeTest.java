package com.dorvovex.docsafe.ui.activities.login;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;

import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.settings.MobileRegistrationActivity;
import com.dorvovex.docsafe.ui.activities.settings.SettingsActivity;
import com.dorvovex.ent.docsafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import unnamed.AuthMethod;
import unnamed.SafeModel;

/**
 * The challenge screen for the SMS that confirms a mobile number registered when the second factor is switched on
 * in the settings (the safe switch's challenges: SafeSwitchTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop();
        StandIn.closeScreens();
    }

    private static IntentForResult startedBy(Activity activity) throws InterruptedException {
        // Waits for the start for a result and takes it. Clearing the application's plain started
        // list keeps this start from being found again by later lookups.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return started;
    }

    @Test
    public void secondFactorOnRegistersTheMobileNumberAndOffSetsOneFactor() throws Exception {
        StandIn.appLogin();
        SettingsActivity settings = StandIn.launch(SettingsActivity.class, new Intent());
        StandIn.settle();   // the screen's session has come in
        SwitchCompat twoFactor = (SwitchCompat) settings.findViewById(R.id.switch_2fa);
        // Backing out of the registration leaves the switch off and no progress showing.
        twoFactor.performClick();
        // The cancel carries no result data.
        shadowOf(settings).receiveResult(startedBy(settings).intent, Activity.RESULT_CANCELED, null);
        assertFalse(twoFactor.isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.appbar_progressbar).getVisibility());
        twoFactor.performClick();
        IntentForResult registration = startedBy(settings);

        MobileRegistrationActivity mobile = StandIn.follow(registration.intent);
        EditText number = (EditText) mobile.findViewById(R.id.text_mobile_number);
        // A number without the international prefix is rejected before any SMS is sent.
        number.setText("1701234567");
        mobile.findViewById(R.id.register_mobile_number).performClick();
        await(() -> StandIn.shows(mobile.getWindow().getDecorView(), mobile.getString(R.string.mobile_number_format_invalid)));
        assertTrue(StandIn.backend().sentSms().isEmpty());

        number.setText("+491709990000");
        mobile.findViewById(R.id.register_mobile_number).performClick();
        // An accepted number gets an SMS, and the confirmation challenge is started for a result.
        IntentForResult confirmation = startedBy(mobile);
        assertEquals(AuthMethod.SMS_PHONE_REGISTRATION.name(), confirmation.intent.getStringExtra("EXTRA_CHALLENGE_TYPE"));
        assertEquals("+491709990000", StandIn.backend().sentSms().get(0).mobileNumber());
        ChallengeActivity challenge = StandIn.follow(confirmation.intent);
        ((EditText) challenge.findViewById(R.id.text_auth_code)).setText(StandIn.backend().lastSmsCode());
        challenge.findViewById(R.id.validate_auth_code).performClick();
        await(challenge::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(challenge).getResultCode());

        // The host hands each result back to the screen that asked for it.
        shadowOf(mobile).receiveResult(confirmation.intent, Activity.RESULT_OK, null);
        // Settings gets the result code the mobile screen set, so the switch turns on only if that
        // screen passed the success on.
        shadowOf(settings).receiveResult(registration.intent, shadowOf(mobile).getResultCode(), null);
        SafeModel session = StandIn.get(SessionProvider.class).getSession();
        // Waiting for the switch to be enabled as well means the change has finished, not just the
        // mode.
        await(() -> "2fa".equals(session.getCurrentSafe().getAuthenticationMode()) && twoFactor.isEnabled());
        assertTrue(twoFactor.isChecked());

        // Switching off takes no challenge; the safe goes back to "1fa".
        twoFactor.performClick();
        await(() -> "1fa".equals(session.getCurrentSafe().getAuthenticationMode()) && twoFactor.isEnabled());
        assertFalse(twoFactor.isChecked());
    }
}
