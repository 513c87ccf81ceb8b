/*
 * Drives Home's QR scan button through the camera permission request and the scanner's result into
 * PortalPairingActivity. It also checks the messages that activity shows for a known portal, for a
 * code of another kind and for a pairing code no portal knows. Each test runs between
 * StandIn.start and StandIn.stop. The pairing screen's toolbar click acts as its one action: first
 * it confirms the pairing, then it closes the screen.
 */
package com.dorvovex.docsafe.ui.activities.home;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.qrcode.PortalPairingActivity;
import com.dorvovex.ent.docsafe.R;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Scanning a portal's QR code on Home and pairing the safe with the portal.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalPairingTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Set before StandIn.home() creates Home in the test, so the preference is already in
        // place when Home starts.
        StandIn.get(UserPreferences.class).setOfflineOptInShown();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void scanAfterCameraPermissionFindsThePortalAndPairs() throws Exception {
        HomeActivity home = StandIn.home().get();
        home.findViewById(R.id.qr_code_scan).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The scan button is expected to ask for the camera permission with request code 336; the
        // same code is handed back in both permission results below.
        assertEquals(336, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // A denial must bring up the camera permission alert and must not start the scanner;
        // started returns null once no pending start carries the scanner's request code.
        home.onRequestPermissionsResult(336, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        await(() -> StandIn.shows(home, home.getString(R.string.permission_alert_camera_message)));
        assertNull(started(home, IntentIntegrator.REQUEST_CODE));

        home.findViewById(R.id.qr_code_scan).performClick();
        // The grant is recorded on the application before the result is delivered, so any
        // permission check Home makes after the result sees the camera as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(336, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = started(home, IntentIntegrator.REQUEST_CODE);
        // The reply carries the extras the ZXing scanner returns: SCAN_RESULT with the scanned
        // text and SCAN_RESULT_FORMAT with the barcode format.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "Docsafe:idmt:PAIR-4711-AB").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));

        // Home may start other activities before the pairing screen, so the loop skips them; if
        // none matches, getNextStartedActivity returns null and next.getComponent() throws,
        // failing the test.
        Intent next = shadowOf(home).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(PortalPairingActivity.class.getName())) {
            next = shadowOf(home).getNextStartedActivity();
        }
        PortalPairingActivity pairing = StandIn.follow(next);
        String portal = "Stadtwerke Musterstadt customer portal";
        // The portal name must appear in both the connect message and the success message; the
        // toolbar click between them sends the pairing.
        await(() -> message(pairing).equals(pairing.getString(R.string.portal_pair_connect, portal)));
        pairing.findViewById(R.id.toolbar).performClick();
        await(() -> message(pairing).equals(pairing.getString(R.string.portal_pair_success, portal)));
        pairing.findViewById(R.id.toolbar).performClick();
        assertTrue(pairing.isFinishing());
    }

    @Test
    public void unknownCodesSaySo() throws Exception {
        // The pairing screen is opened directly with a signed-in session instead of through Home's
        // scan.
        StandIn.appLogin();
        PortalPairingActivity notOurs = pairing("https://example.org/some-other-code");
        await(() -> message(notOurs).equals(notOurs.getString(R.string.qr_code_unknown)));

        PortalPairingActivity unknownPortal = pairing("Docsafe:idmt:PAIR-0000-ZZ");
        // Compared with a literal string, not a string resource.
        await(() -> message(unknownPortal).equals("This code does not belong to any portal"));
        unknownPortal.findViewById(R.id.toolbar).performClick();
        assertTrue(unknownPortal.isFinishing());
    }

    /** The activity started for the request code (the permission request and the scanner are both started for a result). */
    private static ShadowActivity.IntentForResult started(Activity activity, int requestCode) {
        // Each call removes one entry from the pending for-result starts, so entries with other
        // request codes are dropped for good; the result is null when the queue runs out first.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != requestCode);
        return started;
    }

    private static PortalPairingActivity pairing(String scanResult) {
        // The intent carries SCAN_RESULT as the scanner's reply would, so the activity reads the
        // code the same way in both paths.
        return StandIn.launch(PortalPairingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PortalPairingActivity.class).putExtra("SCAN_RESULT", scanResult));
    }

    private static String message(Activity activity) {
        // Assumes R.id.message is a TextView on both screens that use it.
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }
}
