/*
 * Loads the user's session model and keeps it current. A shared atomic flag lets only one load run
 * at a time. Without a token the session is filled from the local database; otherwise user, safes
 * and model data are fetched from the API in the background, with a fallback to the database on
 * failure when offline data exists. Results reach static CompletionCallback listeners as
 * completion or error. After an online load, a one-thread scheduler runs a check at a fixed
 * interval that asks the API for recent activities since the last refresh and reloads the session
 * when any are found.
 */
package unnamed;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.preferences.UserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.util.Ln;

public final class SessionManager extends ServiceTaskBase {

    /**
     * Static, so all instances share it. Copy-on-write lets the notify loops iterate while
     * listeners are added or removed.
     */
    final static CopyOnWriteArrayList<CompletionCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * True while a load is in flight. loadSession sets it by compareAndSet, and each load's
     * onPostExecute clears it.
     */
    final static AtomicBoolean sessionLoading = new AtomicBoolean(false);

    /**
     * Runs refreshCheckTask, which only launches a RefreshTask each period.
     */
    private static final ScheduledExecutorService refreshExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Non-null once scheduled; from then on scheduleAutoRefresh no longer schedules again.
     */
    private static ScheduledFuture<?> refreshFuture;
    /**
     * Set by updateAutoRefresh; while it is false, RefreshTask skips its check.
     */
    private static boolean refreshing;
    private static long refreshIntervalMs;
    /**
     * Time an online load started or a refresh check ended; the next check asks for activities
     * within the time elapsed since then.
     */
    private static long lastRefreshTime;

    @Inject RobotTasks robotTasks;
    @Inject UserPreferences preferences;

    /**
     * Adds a CompletionCallback listener to the current list if it wasn't already added.
     * The listener is notified when session loading completes, or an error occurs.
     */
    public static void addListener(CompletionCallback listener) {
        // contains uses equals, so a listener equal to one already registered is not added twice.
        if (!listeners.contains(listener)) {
            Ln.i("Adding listener %s", listener);
            listeners.add(listener);
        }
    }

    /**
     * Removes a CompletionCallback listener from the current list.
     */
    public static void removeListener(CompletionCallback listener) {
        Ln.i("Removing listener %s", listener);
        listeners.remove(listener);
    }

    /** Prepares the session using offline data. */
    final void loadOfflineSession() {
        new AsyncServiceTask<Void, Void, Void>() {
            @Override
            protected Void runTask() throws ServiceException {
                try {
                    Ln.i("Starting offline session load...");
                    SafeModel safe = sessionProvider.getSession();
                    // Takes the first stored user; an empty user table throws here and is reported
                    // as LOGIN_NEEDED, as a failed online load without offline data is.
                    safe.setCurrentUser(databaseHelper.getDao(User.class).queryForAll().get(0));
                    // After the user, the remaining tables are read in full into the session.
                    safe.setSafes(databaseHelper.getDao(Safe.class).queryForAll());
                    safe.setDocuments(databaseHelper.getDao(Document.class).queryForAll());
                    safe.setFolders(databaseHelper.getDao(Folder.class).queryForAll());
                    safe.setLabels(databaseHelper.getDao(Label.class).queryForAll());
                    safe.setTags(databaseHelper.getDao(Tag.class).queryForAll());

                    Ln.i("Offline session loaded with safes #%s, mainSafe is '%s'", safe.getSafes().size(), safe.getCurrentSafe());
                } catch (Exception e) {
                    Ln.e(e, "Error loading offline session from database");
                    // Any database failure is reported as LOGIN_NEEDED, whatever its cause.
                    throw new ServiceException(e, DocsafeError.LOGIN_NEEDED);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Cleared before listeners run, so a listener can start a new load at once.
                sessionLoading.set(false);

                if (isSuccessful()) {
                    // signal completion for registered listeners
                    for (CompletionCallback listener : listeners) {
                        Ln.i("onSessionLoaded, informing listener %s", listener);
                        listener.onCompletion();
                    }
                } else {
                    // signal error for registered listeners
                    DocsafeError error = getError();
                    if (error != null) {
                        Ln.i("onError '%s', informing %d #listeners", error.name(), listeners.size());
                        for (CompletionCallback listener : listeners) {
                            listener.onError(error);
                        }
                    }
                }
            }
        }.execute();
    }

    final void scheduleAutoRefresh() {
        // The first call reads the interval and uses it as both the initial delay and the period;
        // 60000 ms means a first check after a minute, then one every minute. Later calls start an
        // immediate RefreshTask only when more than one interval has passed since lastRefreshTime.
        if (refreshFuture == null) {
            refreshIntervalMs = appConfig.getAutoRefreshInterval();
            Ln.i("Scheduling auto refresh checker with interval %dms", refreshIntervalMs);
            refreshFuture = refreshExecutor.scheduleAtFixedRate(refreshCheckTask, refreshIntervalMs, refreshIntervalMs, TimeUnit.MILLISECONDS);
        } else if (lastRefreshTime < System.currentTimeMillis() - refreshIntervalMs) {
            new RefreshTask().execute();
        }
    }

    private final Runnable refreshCheckTask = new Runnable() {
        @Override
        public final void run() {
            new RefreshTask().execute();
        }
    };

    public void invalidateAndReload() {
        Ln.i("Invalidating services");
        // Same provider step a failed online load takes, done here before loading.
        sessionProvider.invalidate();

        loadSession(false);
    }

    public void addListenerAndReload(CompletionCallback listener) {
        // Added before loading, so if a running load causes this call to be ignored, the listener
        // still hears that load's result.
        addListener(listener);
        loadSession(false);
    }

    public void updateAutoRefresh(boolean enabled) {
        // Refresh stays off without a token. Disabling only clears the flag, and the scheduled
        // checker then finds nothing to do.
        refreshing = enabled && !sessionProvider.isTokenEmpty();
        if (refreshing) {
            scheduleAutoRefresh();
        }
    }

    public void reloadSession() {
        loadSession(false);
    }

    /**
     * Loads the session: from the offline data if there is no token, otherwise online in the background.
     *
     * The retrieved session is stored by SessionProvider, and all registered listeners are informed
     * about either successful completion, or an error.
     *
     * @param silent if true, the error of a failed online load is not reported before falling back to the offline session.
     */
    public void loadSession(final boolean silent) {
        // A call made while a load is running does nothing; only the running load notifies
        // listeners.
        if (sessionLoading.compareAndSet(false, true)) {
            if (sessionProvider.isTokenEmpty()) {
                loadOfflineSession();
                return;
            }

            // Stamped when the load starts, so the next refresh window also covers the time the
            // load took.
            lastRefreshTime = System.currentTimeMillis();
            new AsyncServiceTask<Void, Void, ResponseWrapper<ActivityStatus>>() {
                @Override
                protected ResponseWrapper<ActivityStatus> runTask() throws ServiceException {
                    final ArrayList<String> keys = new ArrayList<>();
                    Ln.i("Starting online session load...");
                    SafeModel safe = sessionProvider.getSession();
                    // User details are fetched, with the stored user id, only when the session
                    // lacks a safe or a user.
                    if (!safe.hasSafeAndUser()) {
                        apiClient.fetchUserDetails(safe, preferences.getUserId());
                    }
                    apiClient.fetchAccessibleSafes(safe);
                    // Names of the model parts requested together in the single getModel call.
                    Collections.addAll(keys, "GROUPS", "FOLDERS", "DOCUMENTS",
                            "LABELS", "PASSWORDS", "NOTIFICATIONCOUNT", "NEWSCOUNT",
                            "STATICROLEASSIGNEMENTS", "AUTHORIZEDUSERS", "RELATIONFLOWSASRECIPIENT",
                            "FAXCONNECTIONS");
                    apiClient.getModel(safe, keys);

                    // Relation flows as sender are fetched only for admins or submitters.
                    if (safe.isAdmin() || safe.isSubmitter()) {
                        apiClient.fetchRelationFlowsAsSender(safe);
                    }

                    // start the auto refresh checker
                    scheduleAutoRefresh();
                    robotTasks.onSafeUpdated(safe);
                    return null;
                }

                @Override
                protected void onPostExecute(final ResponseWrapper<ActivityStatus> result) {
                    super.onPostExecute(result);
                    sessionLoading.set(false);
                    if (isSuccessful()) {
                        // signal completion for registered listeners
                        for (CompletionCallback listener : listeners) {
                            Ln.i("onSessionLoaded, informing listener %s", listener);
                            listener.onCompletion();
                        }
                    } else {
                        // On failure, the session is invalidated. With offline data, the error is
                        // reported unless silent and the database load follows; without it,
                        // listeners get LOGIN_NEEDED.
                        sessionProvider.invalidate();
                        if (robotTasks.hasOfflineData()) {
                            if (!silent) {
                                // signal error for registered listeners
                                DocsafeError error = getError();
                                if (error != null) {
                                    Ln.i("onError '%s', informing %d #listeners", error.name(), listeners.size());
                                    for (CompletionCallback listener : listeners) {
                                        listener.onError(error);
                                    }
                                }
                            }
                            // Set again so no other load can start between this fallback and its
                            // own completion.
                            sessionLoading.set(true);
                            loadOfflineSession();
                        } else {
                            DocsafeError error = DocsafeError.LOGIN_NEEDED;
                            if (error != null) {
                                Ln.i("onError '%s', informing %d #listeners", error.name(), listeners.size());
                                for (CompletionCallback listener : listeners) {
                                    listener.onError(error);
                                }
                            }
                        }
                    }
                }
            }.execute();
        }
    }

    private final class RefreshTask extends AsyncServiceTask<Void, Void, ResponseWrapper<ActivityStatus>> {
        @Override
        protected ResponseWrapper<ActivityStatus> runTask() throws ServiceException {
            // With refresh off, no token or an unloaded session, the task returns null, and a
            // successful null result triggers no reload.
            if (refreshing && !sessionProvider.isTokenEmpty() && sessionProvider.getSession().isLoaded()) {
                // check refresh in the background ...
                long elapsedMs = System.currentTimeMillis() - lastRefreshTime;
                Ln.i("Checking recent activities, last checked %dms ago", elapsedMs);

                // Document activity is checked first; general activities are checked, over the
                // same elapsed window, only when that reports none.
                ResponseWrapper<ActivityStatus> activities = apiClient.checkRecentDocumentActivities(sessionProvider.getSession(), elapsedMs);

                if (isSuccessful() && !activities.getValue().hasRecentActivities()) {
                    activities = apiClient.checkRecentActivities(sessionProvider.getSession(), elapsedMs);
                }
                // Moves forward even when nothing was found, so the next check covers only the
                // time since this one.
                lastRefreshTime = System.currentTimeMillis();
                return activities;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final ResponseWrapper<ActivityStatus> result) {
            super.onPostExecute(result);
            if (isSuccessful() && result != null && result.getValue().hasRecentActivities()) {
                // ... reload the session if recent activities were found
                Ln.i("Refresh necessary, starting session load...");
                reloadSession();
            } else if (DocsafeError.SESSION_EXPIRED.equals(getError())) {
                DocsafeError error = getError();
                if (error != null) {
                    Ln.i("onError '%s', informing %d #listeners", error.name(), listeners.size());
                    for (CompletionCallback listener : listeners) {
                        listener.onError(error);
                    }
                }
            }
        }
    }
}
