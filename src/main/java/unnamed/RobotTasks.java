/*
 * Manages one locally stored robot connection used for offline access to a safe. It creates or
 * removes the robot on the server, mirrors the current user and safes into local tables, and
 * starts or schedules the offline sync service. setOfflineSync and setFavoriteOffline do their
 * server calls in background tasks, then write the database and start syncing. onSafeUpdated and
 * handleSessionError react to changes by deleting robot rows, offline tables and files.
 * getRobotConnection reads the first RobotConnection row, and several methods use it to find the
 * robot. Expiry state is a timestamp in robotPreferences, where 0 means none is pending.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.preferences.RobotPreferences;
import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.CryptoProvider;
import com.dorvovex.docsafe.ui.helper.FileUtils;
import com.dorvovex.docsafe.ui.services.OfflineSyncingService;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

public final class RobotTasks extends ServiceTaskBase {

    @Inject
    private RobotPreferences robotPreferences;

    @Inject
    UserPreferences userPreferences;

    @Inject
    CryptoProvider cryptoProvider;

    @Inject
    private FileUtils offlineFileHelper;

    @Inject
    private AlarmManager alarmManager;

    @Inject
    protected Application application;

    /**
     * Returns true only when some membership's user id equals the robot's user id; a null list
     * counts as not authorized, and the outcome is logged either way.
     */
    private static boolean isRobotAuthorized(final RobotConnection connection, final List<Membership> userList) {
        boolean result = false;
        if (userList != null) {
            for (Membership user : userList) {
                if (user.getUserId().equals(connection.getRobotUserId())) {
                    result = true;
                    break;
                }
            }
        }
        Ln.i("Authorization check for robot %s was: %s", connection, result);
        return result;
    }

    /**
     * Recreating each table before writing drops rows from earlier sessions, so afterwards the
     * tables hold only this session's user and its current safes.
     */
    final void refreshUserAndSafeData(SafeModel currentSession) {
        Ln.i("Updating user and safe data...");
        databaseHelper.recreateTable(User.class);
        databaseHelper.createOrUpdate(currentSession.getCurrentUser(), User.class);
        databaseHelper.recreateTable(Safe.class);
        databaseHelper.createOrUpdateAll(currentSession.getSafes(), Safe.class);
    }

    /**
     * Clears the robot connection, user and safe rows first, then the document, folder, label and
     * tag tables and the offline files.
     */
    private void deleteAllRobotData() {
        deleteRobotUserAndSafeData();
        deleteOfflineData();
    }

    final void deleteRobotUserAndSafeData() {
        Ln.i("Deleting robot, user and safe data...");
        databaseHelper.recreateTable(RobotConnection.class);
        databaseHelper.recreateTable(User.class);
        databaseHelper.recreateTable(Safe.class);
    }

    public final void loadOfflineSession(final RobotConnection robotConnection, final OfflineDataCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<HomeStructureResponse>>() {

            @Override
            protected final ResponseWrapper<HomeStructureResponse> runTask() throws ServiceException {
                Ln.i("Starting offline session data load...");
                // The connection is persisted only after this call returns; if it throws a
                // ServiceException the row is not written and the callback gets onError.
                final ResponseWrapper<HomeStructureResponse> offlineDataResponse = apiClient.getAccessibleHomeStructure(robotConnection);
                // persist the robot connection
                databaseHelper.createOrUpdate(robotConnection, RobotConnection.class);
                return offlineDataResponse;
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<HomeStructureResponse> result) {
                super.onPostExecute(result);
                if (isSuccessful()) {
                    callback.onOfflineData(result.getValue());
                } else {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    public final void setOfflineSync(final boolean shouldEnable, final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Robot>>() {

            @Override
            protected final ResponseWrapper<Robot> runTask() throws ServiceException {
                // Enabling creates a robot on the server, stores its token, user id and safe alias
                // with freshly written user and safe data, then starts an immediate sync and
                // schedules repeats.
                if (shouldEnable) {
                    final SafeModel session = sessionProvider.getSession();
                    final ResponseWrapper<Robot> robotResponse = apiClient.createRobot(session);
                    apiClient.fetchAuthorizedUsers(session);
                    final Robot robot = robotResponse.getValue();
                    final RobotConnection robotConnection = new RobotConnection();
                    // The row holds the token only in the form returned by the crypto provider's
                    // encrypt.
                    robotConnection.setRobotToken(cryptoProvider.encrypt(robot.getRobotToken()));
                    robotConnection.setRobotUserId(robot.getRobotUserId());
                    robotConnection.setSafeIdAlias(robot.getRobotDocSafeId());

                    databaseHelper.createOrUpdate(robotConnection, RobotConnection.class);
                    refreshUserAndSafeData(session);
                    startOfflineSyncService();
                    // The alarm is added only if favorite download is already enabled in user
                    // preferences.
                    scheduleOfflineSync();

                    return robotResponse;
                } else {
                    // Disabling deletes the robot user on the server, then clears the local robot,
                    // user and safe tables; document, folder, label and tag tables and offline
                    // files are not touched here.
                    final SafeModel session = sessionProvider.getSession();
                    final ResponseWrapper<Robot> robotResponse = apiClient.deleteRobotUser(session, getRobotConnection());
                    deleteRobotUserAndSafeData();

                    return robotResponse;
                }
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Robot> result) {
                super.onPostExecute(result);
                if (isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Offline data counts as present only when both the user and safe tables have at least one
     * row; any query failure yields false.
     */
    public final boolean hasOfflineData() {
        try {
            List<User> userList = databaseHelper.getDao(User.class).queryForAll();
            List<Safe> safeList = databaseHelper.getDao(Safe.class).queryForAll();
            return !userList.isEmpty() && !safeList.isEmpty();
        } catch (Exception exception) {
            Ln.e(exception, "Error checking favorite download state");
            return false;
        }
    }

    /**
     * A safe is available offline when a robot connection exists and the robot's user id is among
     * the safe's memberships; errors are logged and answer false.
     */
    public final boolean isSafeOfflineAvailable(SafeModel safe) {
        try {
            RobotConnection connection = getRobotConnection();
            return connection != null && isRobotAuthorized(connection, safe.getMemberships());
        } catch (Exception exception) {
            Ln.e(exception, "Error checking favorite download state");
            return false;
        }
    }

    /**
     * Applies a grace period to expired sessions, using a stored timestamp in which 0 means none
     * is recorded. Take a grace period of 60000 ms. A first SESSION_EXPIRED at t=1000 stores 1000.
     * A second one at t=30000 is still within the grace period and changes nothing. One at t=62000
     * exceeds it (61000 > 60000), so the timestamp resets to 0 and all robot and offline data are
     * deleted. Any other error, including null, resets the timestamp. The return value tells
     * whether the error was a session expiry.
     */
    public final boolean handleSessionError(DocsafeError error) {
        boolean isSessionExpired = DocsafeError.SESSION_EXPIRED.equals(error);
        if (isSessionExpired) {
            long currentTimestamp = System.currentTimeMillis();
            long lastTimestamp = robotPreferences.getLastSessionExpiredTimestamp();
            if (lastTimestamp != 0 && currentTimestamp - lastTimestamp > appConfig.getGracePeriod()) {
                Ln.i("Robot token not valid anymore, deleting robot and offline data");
                robotPreferences.setLastSessionExpiredTimestamp(0);
                deleteAllRobotData();
            } else if (lastTimestamp == 0) {
                Ln.i("Session expired, saving timestamp");
                robotPreferences.setLastSessionExpiredTimestamp(currentTimestamp);
            } else {
                Ln.i("Session expired, but still in grace");
            }
        } else {
            markSessionValid();
        }
        return isSessionExpired;
    }

    /**
     * Empties the document, folder, label and tag tables and clears the directory named offline;
     * the robot connection, user and safe rows stay.
     */
    public final void deleteOfflineData() {
        Ln.i("Deleting offline data...");
        databaseHelper.recreateTable(Document.class);
        databaseHelper.recreateTable(Folder.class);
        databaseHelper.recreateTable(Label.class);
        databaseHelper.recreateTable(Tag.class);

        Ln.i("Deleting offline available files...");
        offlineFileHelper.clearDirectory("offline");
    }

    public final void setFavoriteOffline(boolean shouldEnable, final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>() {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException {
                // User and safe tables are rewritten from the session before the share call, so
                // they are updated even if sharing then fails.
                refreshUserAndSafeData(sessionProvider.getSession());

                final RobotConnection robotConnection = getRobotConnection();
                final SafeModel currentSession = sessionProvider.getSession();
                final List<String> favoriteRoleId = new ArrayList<>(1);
                favoriteRoleId.add(currentSession.getFavoriteLabelId());
                // Enabling shares the favorite label role with the robot user and disabling
                // unshares it; the list carries just that one role id.
                final ResponseWrapper<Void> shareLabelResponse = shouldEnable
                        ? apiClient.shareRoles(currentSession, robotConnection.getRobotUserId(), favoriteRoleId)
                        : apiClient.unshareRoles(currentSession, robotConnection.getRobotUserId(), favoriteRoleId);

                apiClient.fetchAuthorizedUsers(currentSession);
                // The preference is stored before scheduleOfflineSync runs, because that method
                // reads it to decide whether to set the alarm.
                userPreferences.setFavoriteDownloadEnabled(shouldEnable);

                startOfflineSyncService();
                scheduleOfflineSync();

                return shareLabelResponse;
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Void> result) {
                super.onPostExecute(result);
                if (isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * True when a robot connection exists and the session reports a membership right for the
     * robot's user on the favorite label; errors are logged and give false.
     */
    public final boolean isFavoriteDownloaded(SafeModel session) {
        try {
            final RobotConnection connection = getRobotConnection();
            return connection != null && session.hasMembershipRight(connection.getRobotUserId(), session.getFavoriteLabelId());
        } catch (Exception exception) {
            Ln.e(exception, "Error checking favorite download state");
            return false;
        }
    }

    public final void markSessionValid() {
        Ln.i("Session is valid");
        robotPreferences.setLastSessionExpiredTimestamp(0);
    }

    /**
     * Acts only when the stored connection belongs to this safe, matched by safe alias. If the
     * robot is no longer authorized, all robot and offline data are removed. If isMpSafeType is
     * true, only the offline data are removed. Otherwise the favorite preference is recomputed
     * from the safe, the user and safe tables are rewritten, and a sync starts.
     */
    public final void onSafeUpdated(SafeModel safe) throws ServiceException {
        final RobotConnection robotConnection = getRobotConnection();
        if (robotConnection != null && robotConnection.getSafeIdAlias().equals(safe.getSafeIdAlias())) {
            if (!isRobotAuthorized(robotConnection, safe.getMemberships())) {
                Ln.i("Robot %s is not authorized for safe %s, deleting robot and offline data", robotConnection, safe.getSafeIdAlias());
                deleteAllRobotData();
            } else if (safe.isMpSafeType()) {
                Ln.i("Safe %s changed to private mode, deleting offline data", safe.getSafeIdAlias());
                deleteOfflineData();
            } else {
                userPreferences.setFavoriteDownloadEnabled(isFavoriteDownloaded(safe));
                refreshUserAndSafeData(safe);
                startOfflineSyncService();
            }
        }
    }

    /**
     * The first row of the RobotConnection table is taken as the connection; an empty table or a
     * failed query gives null.
     */
    public final RobotConnection getRobotConnection() {
        try {
            List<RobotConnection> list = databaseHelper.getDao(RobotConnection.class).queryForAll();
            return (list != null && list.size() > 0) ? list.get(0) : null;
        } catch (Exception exception) {
            Ln.e(exception, "Error querying table RobotConnection");
        }
        return null;
    }

    public final void startOfflineSyncService() {
        Intent callIntentService = new Intent(application, OfflineSyncingService.class);
        application.startService(callIntentService);
    }

    /**
     * Acts only when favorite download is enabled. It sets a repeating alarm on the
     * elapsed-realtime clock that first fires one refresh interval from now and then every
     * interval. Each call uses the same intent and request code, so FLAG_UPDATE_CURRENT reuses the
     * pending intent and the new alarm replaces the earlier one.
     */
    public final void scheduleOfflineSync() {
        Intent alarmIntent = new Intent(application, OfflineSyncingService.class);
        if (userPreferences.getFavoriteDownloadEnabled()) {
            PendingIntent pending = PendingIntent.getService(application, 777, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + appConfig.getRobotRefreshInterval(), appConfig.getRobotRefreshInterval(), pending);
            Ln.i("Offline synching scheduled with interval %s", appConfig.getRobotRefreshInterval());
        }
    }

    /**
     * Callback for loadOfflineSession, receiving the home structure on success.
     */
    public interface OfflineDataCallback extends ErrorCallback {
        void onOfflineData(HomeStructureResponse data);
    }
}
