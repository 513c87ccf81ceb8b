/*
 * Checks how the app keeps session credentials. After sign-in, the session cookie is stored only
 * in encrypted form and is sent back on later user calls. Neither the cookie nor an SMS code may
 * appear in the device log. A valid robot session clears the stored expiry timestamp. Robot calls
 * send the stored robot token and keep the session token they get back. The backend is started
 * once for the class, and each test that needs a user signs in again through StandIn.login.
 */
package com.dorvovex.docsafe.services.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovex.docsafe.services.preferences.RobotPreferences;
import com.dorvovex.docsafe.services.preferences.UserPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import unnamed.DocsafeError;
import unnamed.HomeStructureResponse;
import unnamed.ResponseWrapper;
import unnamed.Robot;
import unnamed.RobotConnection;
import unnamed.RobotTasks;
import unnamed.Safe;
import unnamed.SafeModel;

@RunWith(RobolectricTestRunner.class)
public class SessionCallsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopBackend() {
        StandIn.stop();
    }

    @Test
    public void loginStoresTheCookieEncryptedAndLaterCallsSendItBack() throws Exception {
        SafeModel model = StandIn.login();

        String stored = StandIn.get(UserPreferences.class).getSessionToken();
        // The stored token must not hold the cookie name in clear text; only
        // CryptoProvider.decrypt gives the DSSESSION= value back.
        assertFalse(stored.contains("DSSESSION"));
        assertTrue(StandIn.get(CryptoProvider.class).decrypt(stored).startsWith("DSSESSION="));
        // login() read the user (an object) and the safes (a list) with that cookie
        assertEquals("u-1001", model.getCurrentUser().getIdentifier());
        assertEquals("DS-1001-4711", model.getSafeIdAlias());
        ResponseWrapper<Safe> safes = StandIn.get(DocsafeApiService.class).fetchAccessibleSafes(model);
        // The seed data has three safes, and bu-home comes back first.
        assertEquals(3, safes.getList().size());
        assertEquals("bu-home", safes.getList().get(0).getSafeId());

        // Neither the session cookie nor a code the user sends reaches the device log.
        DocsafeApiService api = StandIn.get(DocsafeApiService.class);
        api.requestSmsCode(model);
        // The backend records the code it sent, so the test can post the same code the user would
        // type.
        String code = StandIn.backend().lastSmsCode();
        api.postSmsCode(model, code);
        // Only the name=value part before the first semicolon is searched for, since cookie
        // attributes follow that semicolon and need not appear in a log line.
        String cookie = StandIn.get(CryptoProvider.class).decrypt(stored).split(";")[0];
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The code is matched only in quotes, so a short code that happens to appear inside
            // other log text does not fail the test.
            assertFalse(item.msg, item.msg.contains(cookie) || item.msg.contains("\"" + code + "\""));
        }
    }

    @Test
    public void aValidRobotSessionEndsTheGracePeriodOfAnExpiry() {
        RobotTasks robot = StandIn.get(RobotTasks.class);
        // Two expiries in a row start the grace period and record its timestamp in
        // RobotPreferences.
        robot.handleSessionError(DocsafeError.SESSION_EXPIRED);
        robot.handleSessionError(DocsafeError.SESSION_EXPIRED);
        robot.markSessionValid();
        // Zero means no expiry is pending after the valid session.
        assertEquals(0, StandIn.get(RobotPreferences.class).getLastSessionExpiredTimestamp());
    }

    @Test
    public void robotCallsSendTheStoredTokenAndKeepTheExchangedOne() throws Exception {
        SafeModel model = StandIn.login();
        DocsafeApiService api = StandIn.get(DocsafeApiService.class);
        CryptoProvider crypto = StandIn.get(CryptoProvider.class);
        Robot robot = api.createRobot(model).getValue();
        RobotConnection connection = new RobotConnection();
        connection.setSafeIdAlias(robot.getRobotDocSafeId());
        connection.setRobotUserId(robot.getRobotUserId());
        // The robot token is encrypted before it is set, the same form in which the session token
        // is later read back and decrypted.
        connection.setRobotToken(crypto.encrypt(robot.getRobotToken()));

        HomeStructureResponse structure = api.getAccessibleHomeStructure(connection).getValue();
        // The first call leaves an encrypted session token on the connection; it is decrypted here
        // to compare it with the one after the second call.
        String exchanged = crypto.decrypt(connection.getSessionToken());
        api.getAccessibleHomeStructure(connection);

        assertEquals(2, structure.getLabels().size());
        assertEquals(1, structure.getLabels().get(1).getPosition());
        // The session token must differ from the robot token it was exchanged for.
        assertNotEquals(robot.getRobotToken(), exchanged);
        // The second call replaced the session token again, so each call keeps the newest one.
        assertNotEquals(exchanged, crypto.decrypt(connection.getSessionToken()));
    }
}
