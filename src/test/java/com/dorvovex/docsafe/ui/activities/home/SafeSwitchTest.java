/*
 * Switches the current safe from Home's safe list and checks which ChallengeActivity request Home
 * starts for it, how the challenge screen handles a wrong answer and then the right one, and which
 * Home buttons the new safe's rights enable. pick taps a safe and returns Home's challenge
 * request. answer drives that challenge to a successful finish and hands its result back to Home.
 * The tests then wait for Home to show the new safe's name. Home is created once per test in
 * setUp, after StandIn.start and the offline opt-in flag, and both helpers deliver results to that
 * one instance.
 */
package com.dorvovex.docsafe.ui.activities.home;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.login.ChallengeActivity;
import com.dorvovex.ent.docsafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AuthMethod;

/**
 * Switching the safe on Home: the way depends on the safe's crypto mode and pending second factor.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeSwitchTest {

    /**
     * Created in each setUp; pick and answer read and feed this same instance.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.get(UserPreferences.class).setOfflineOptInShown();
        home = StandIn.home().get();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void switchToAPassphraseSafeOpensItAfterThePassphrase() throws Exception {
        ShadowActivity.IntentForResult challenge = pick("Anna Private Vault");
        // A passphrase safe asks for the passphrase, so answer gets the real passphrase and sends
        // it with a wrong- prefix first.
        assertEquals(AuthMethod.PASSPHRASE.name(), challenge.intent.getStringExtra("EXTRA_CHALLENGE_TYPE"));

        answer(challenge, "blue-harbour-42", "The passphrase is wrong");

        await(() -> "Anna Private Vault".equals(HomeTest.text(home, R.id.home_safeinfo_name)));
        // The session's current safe id must change as well, not only the name Home shows.
        assertEquals("bu-vault", StandIn.get(SessionProvider.class).getSession().getCurrentSafeBuId());
        // Admin and owner of the vault, but it is not her home safe: no passwords there.
        assertTrue(home.findViewById(R.id.home_labels).isEnabled());
        assertFalse(home.findViewById(R.id.home_passwords).isEnabled());
    }

    @Test
    public void mcSafeOpensThroughPendingSmsChallengeOrDirectlyAndRightsDecideTheButtons() throws Exception {
        ShadowActivity.IntentForResult challenge = pick("Berger Family");
        // A safe with a pending SMS factor gets the SMS challenge; passing null makes answer use
        // the codes StandIn's backend records as sent.
        assertEquals(AuthMethod.SMS_SAFE_ACCESS.name(), challenge.intent.getStringExtra("EXTRA_CHALLENGE_TYPE"));
        answer(challenge, null, "The SMS code is wrong or expired");
        await(() -> "Berger Family".equals(HomeTest.text(home, R.id.home_safeinfo_name)));

        // A submitter in a safe that is not her home safe: documents and new items only.
        assertTrue(home.findViewById(R.id.home_documents).isEnabled());
        // Every button listed here must be off for this role; only documents and the new-item
        // button stay usable.
        for (int id : new int[] {R.id.home_passwords, R.id.home_notifications, R.id.home_settings,
                R.id.home_folders, R.id.home_labels, R.id.qr_code_scan}) {
            assertFalse(home.findViewById(id).isEnabled());
        }
        home.findViewById(R.id.fab).performClick();
        // The new-password entry is hidden in the chooser, and a click on it anyway must start no
        // screen.
        assertEquals(View.GONE, HomeTest.chooser(home).findViewById(R.id.new_password).getVisibility());
        HomeTest.chooser(home).findViewById(R.id.new_password).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());

        // The home safe (mc, no second factor) opens without a challenge.
        StandIn.tapText(home.findViewById(R.id.home_safe_change_container), home.getString(R.string.home_safe_my_safe));
        await(() -> "Anna Berger".equals(HomeTest.text(home, R.id.home_safeinfo_name)));
        // Nothing is started at all, so no challenge was shown for the home safe.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(home.findViewById(R.id.home_settings).isEnabled());
    }

    @Test
    public void cancelledChallengeGoesBackToThePreviousSafe() throws Exception {
        ShadowActivity.IntentForResult challenge = pick("Anna Private Vault");

        // A cancelled challenge returns no data.
        shadowOf(home).receiveResult(challenge.intent, Activity.RESULT_CANCELED, null);

        // Both conditions are awaited together: the previous safe's name and the safe list being
        // enabled again show that the switch was undone.
        await(() -> "Anna Berger".equals(HomeTest.text(home, R.id.home_safeinfo_name))
                && home.findViewById(R.id.home_safe_change_container).isEnabled());
        assertEquals("bu-home", StandIn.get(SessionProvider.class).getSession().getCurrentSafeBuId());
    }

    /** Taps the safe in Home's list; returns the challenge Home starts for it. */
    private ShadowActivity.IntentForResult pick(String safe) throws InterruptedException {
        StandIn.tapText(home.findViewById(R.id.home_safe_change_container), safe);
        // Home starts the challenge asynchronously after the tap, so the test waits until a
        // for-result start is queued.
        await(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult challenge = shadowOf(home).getNextStartedActivityForResult();
        // The same start is also queued as a plain started activity; popping it here keeps later
        // getNextStartedActivity checks, such as the null checks in the SMS test, limited to newer
        // starts.
        shadowOf(home).getNextStartedActivity();
        assertEquals(ChallengeActivity.class.getName(), challenge.intent.getComponent().getClassName());
        // Home is expected to use request code 6552 for the challenge.
        assertEquals(6552, challenge.requestCode);
        // The extra is expected to be set, so the challenge knows it belongs to a safe switch.
        assertTrue(challenge.intent.getBooleanExtra("EXTRA_IS_SAFE_SWITCH", false));
        return challenge;
    }

    /**
     * The challenge screen answered wrongly first (it says so with the message and stays), then with the code, or with
     * a new SMS code asked for where code is null; its result goes back to Home.
     */
    private void answer(ShadowActivity.IntentForResult request, String code, String message) throws Exception {
        ChallengeActivity challenge = StandIn.follow(request.intent);
        // For an SMS challenge, waits until the backend has recorded the first code sent.
        await(() -> code != null || StandIn.backend().lastSmsCode() != null);
        // The first answer is always wrong: with a passphrase it is wrong- plus the passphrase;
        // for SMS it is 000000, or 111111 when the sent code happens to be 000000. Example: a sent
        // code 483920 gets 000000.
        submit(challenge, code != null ? "wrong-" + code : "000000".equals(StandIn.backend().lastSmsCode()) ? "111111" : "000000");
        // The screen must show the error and enable the validate button again before the next
        // answer goes in.
        await(() -> StandIn.shows(challenge, message) && challenge.findViewById(R.id.validate_auth_code).isEnabled());
        if (code == null) {
            challenge.findViewById(R.id.new_sms_code).performClick();
            // Two sent messages in all means the new code has gone out, so lastSmsCode now returns
            // that code.
            await(() -> StandIn.backend().sentSms().size() == 2);
        }
        submit(challenge, code != null ? code : StandIn.backend().lastSmsCode());
        await(challenge::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(challenge).getResultCode());
        // Home gets the challenge's own result intent as the reply to its request, just as the
        // system would hand it back.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(challenge).getResultIntent());
    }

    private static void submit(ChallengeActivity challenge, String code) {
        ((EditText) challenge.findViewById(R.id.text_auth_code)).setText(code);
        challenge.findViewById(R.id.validate_auth_code).performClick();
    }
}
