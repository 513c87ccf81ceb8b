package com.dorvovex.docsafe.services.provider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.ent.docsafe.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;
import standin.DocsafeBackend;
import unnamed.AuthenticationTokenResponse;
import unnamed.DocsafeError;
import unnamed.ResponseWrapper;
import unnamed.SafeModel;
import unnamed.ServiceTaskBase;
import unnamed.SessionTasks;

/**
 * The backend stand-in in this JVM on the port of backend_domain, and the app's sign-in against it.
 */
public final class StandIn {

    public static final int PORT = 8443;
    private static DocsafeBackend backend;

    private StandIn() {
    }

    /**
     * Before each test that drives screens (after each: stop()): Robolectric empties the main looper between tests,
     * so a snackbar or task of an earlier test in the class would never end and would hold back this test's.
     */
    public static void start() throws Exception {
        // App statics are cleared before the new backend starts, so no leftover listener or timer
        // reaches it.
        resetApp();
        if (backend != null) {
            backend.stop(); // left running by an earlier test whose tear-down failed: it would hold the port
        }
        backend = new DocsafeBackend(Paths.get("stubs", "backend", "seed.json"), PORT);
        backend.start();
        DocsafeBackend.trustCertificate();
    }

    /**
     * What a new process starts with: Robolectric keeps the app's static fields from one test to the next, so
     * SessionManager's listeners (activities of earlier tests), its running-load flag and its refresh timer
     * (bound to an earlier test's session) are cleared, and so is the design library's snackbar queue (a snackbar
     * of an earlier test's window would otherwise stay current and hold back every later one).
     */
    public static void resetApp() throws ReflectiveOperationException {
        // Dropping the singleton also drops the queue the earlier manager held.
        staticField(android.support.design.widget.Snackbar.class.getClassLoader()
                .loadClass("android.support.design.widget.SnackbarManager"), "sSnackbarManager").set(null, null);
        Class<?> manager = unnamed.SessionManager.class;
        ((java.util.List<?>) staticField(manager, "listeners").get(null)).clear();
        ((java.util.concurrent.atomic.AtomicBoolean) staticField(manager, "sessionLoading").get(null)).set(false);
        // cancel(false) does not interrupt a refresh already running. The field is then cleared so
        // it no longer refers to the earlier test's timer.
        java.util.concurrent.Future<?> timer = (java.util.concurrent.Future<?>) staticField(manager, "refreshFuture").get(null);
        if (timer != null) {
            timer.cancel(false);
            staticField(manager, "refreshFuture").set(null, null);
        }
        // The false is boxed, so this works for a boolean or a Boolean field.
        staticField(manager, "refreshing").set(null, false);
    }

    /**
     * Fields are looked up by name: renaming one in the app makes this throw NoSuchFieldException
     * at run time.
     */
    private static java.lang.reflect.Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The running stand-in, for what it recorded (SMS codes, faxes, secure links). */
    public static DocsafeBackend backend() {
        return backend;
    }

    /**
     * Lets the app's background tasks end, with the callbacks and tasks they chain, before the stand-in stops: a task
     * still running would answer into a later test, to its screens or to an earlier test's.
     */
    public static void stop() {
        try {
            // This runs at most 20 passes, and each settle waits up to 30 s. The backend stops in
            // finally even if a wait throws.
            for (int pass = 0; pass < 20 && !quiet(); pass++) {
                settle();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            backend.stop();
        }
    }

    private static boolean quiet() {
        // Quiet means no task running or queued in AsyncTask's pool and nothing due on the main
        // looper.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(android.os.Looper.getMainLooper()).isIdle();
    }

    /** An object of the app's injector, as the app gets it. */
    public static <T> T get(Class<T> type) {
        // This is the app's own injector, so objects it holds as singletons are the same ones the
        // app uses.
        return RoboGuice.getOrCreateBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(type);
    }

    /** What the web sign-in page does: posts its form and is sent on to /auth/complete?T=..&TS=.. */
    public static String[] signIn(String user, String password) throws IOException {
        HttpURLConnection form = (HttpURLConnection) new URL("https://localhost:" + PORT + "/auth/login").openConnection();
        // Redirects are not followed, because T and TS are read from the Location header of the
        // redirect itself.
        form.setInstanceFollowRedirects(false);
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream body = form.getOutputStream()) {
            body.write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        Uri complete = Uri.parse(form.getHeaderField("Location"));
        form.disconnect();
        return new String[] {complete.getQueryParameter("T"), complete.getQueryParameter("TS")};
    }

    /** Runs the main looper (and so the callbacks of the app's background tasks) until the condition holds; 30 s at most. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time. Each round sleeps 10 ms but advances the looper 50
        // ms, so posted delays run faster than real time.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** The user's tap on the text shown under root: clicks the nearest view with a click listener that holds it. */
    public static void tapText(android.view.View root, String text) {
        android.view.View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        // Climbs from the text to the nearest view with a click listener, itself included, as a
        // tap on a label reaches its row.
        while (!view.hasOnClickListeners()) {
            view = (android.view.View) view.getParent();
        }
        view.performClick();
    }

    /** Whether a view under root shows the text (a message, a snackbar). */
    public static boolean shows(android.view.View root, String text) {
        return find(root, text) != null;
    }

    /** The view of the dialog the activity shows under the tag (the app's dialogs use their simple class name), once shown. */
    public static android.view.View dialog(Activity activity, String tag) throws InterruptedException {
        // Waits until the fragment is added and its view has been created; before that getView()
        // returns null.
        await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Storage laid out as on a device: the public directories (Download, Pictures) under the storage root that
     * FileProvider's external-path names; and FileProvider's per-process root cache emptied, since each test has new
     * directories in the same process. (Closing a content:// stream reflects on FileDescriptor.fd: surefire's argLine
     * opens java.io for it.)
     */
    public static void deviceStorage() throws ReflectiveOperationException {
        // Making the storage root the public directory puts Download and Pictures directly under
        // it.
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(
                android.os.Environment.getExternalStorageDirectory().toPath());
        // FileProvider caches its roots in this private static map; clearing it makes them resolve
        // to this test's directories.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Whether the activity's window shows the text (a snackbar, a row, a field). */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static android.view.View find(android.view.View view, String text) {
        // This is an exact whole-text match, and contentEquals also accepts styled CharSequences.
        // The first match depth-first is returned.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The calls of SessionTasks.login for the seed user anna; gives the signed-in session model. */
    public static SafeModel login() throws Exception {
        String[] credentials = signIn("anna", "anna-pass-1");
        DocsafeApiService api = get(DocsafeApiService.class);
        SessionProvider sessions = get(SessionProvider.class);
        // The old session is invalidated first, so the login does not continue a previous test's
        // session.
        sessions.invalidate();
        ResponseWrapper<AuthenticationTokenResponse> token =
                api.fetchAuthenticationToken(get(UserPreferences.class), credentials[0], credentials[1]);
        SafeModel model = sessions.getSession();
        // The user is fetched with the token from the exchange, then the safes with the session,
        // in the order SessionTasks.login uses.
        api.fetchUserDetails(model, token.getValue().getAuthToken());
        api.fetchAccessibleSafes(model);
        return model;
    }

    /** Waits until the app's AsyncTasks started so far have run, their callbacks on the main thread included. */
    public static void settle() throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in order, so the latch counts down only after every task
        // queued before it. idle() then runs the callbacks those tasks posted.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await(() -> done.getCount() == 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> screens = new java.util.ArrayList<>();

    /** The host starts the activity (created, started, resumed, visible). */
    public static <A extends Activity> A launch(Class<A> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        // Controllers whose Application is not the current one belong to earlier tests; dropping
        // them keeps closeScreens from touching them.
        screens.removeIf(earlier -> earlier.get().getApplication() != RuntimeEnvironment.getApplication());
        screens.add(screen);
        return screen.get();
    }

    /** The host closes the screens launch() started in this test (pause, stop, destroy): none stays a listener of later session loads. */
    public static void closeScreens() {
        for (org.robolectric.android.controller.ActivityController<?> screen : screens) {
            // Screens of other applications and screens already destroyed are left alone.
            if (screen.get().getApplication() == RuntimeEnvironment.getApplication() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        screens.clear();
    }

    /** Waits until the app starts another activity and returns its intent. */
    public static Intent nextActivity() throws InterruptedException {
        // peek leaves the intent queued; get then removes it so the next call sees the following
        // one.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The host starts the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A follow(Intent intent) throws ClassNotFoundException {
        return launch((Class<A>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** A callback of the app's tasks that records their outcome. */
    public static final class Outcome implements ServiceTaskBase.SuccessCallback, ServiceTaskBase.CompletionCallback {
        /**
         * These fields are volatile because callbacks may set them on another thread while await's
         * loop reads them on the test thread.
         */
        public volatile boolean done;
        public volatile DocsafeError error;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onCompletion() {
            done = true;
        }

        @Override
        public void onError(DocsafeError error) {
            // done is set last, so a waiter that sees done also sees the error. An error of null
            // means success.
            this.error = error;
            done = true;
        }
    }

    /** anna signed in as LoginActivity does it (SessionTasks.login), the terms accepted as AgbActivity does (SessionTasks.acceptAgb). */
    public static SafeModel appLogin() throws Exception {
        String[] credentials = signIn("anna", "anna-pass-1");
        Outcome login = new Outcome();
        get(SessionTasks.class).login(credentials[0], credentials[1], login);
        await(() -> login.done);
        SafeModel model = get(SessionProvider.class).getSession();
        // Terms are accepted only after a successful login. On error, the model is returned as the
        // failed login left it.
        if (login.error == null && !model.getCurrentUser().isAgbAccepted()) {
            Outcome terms = new Outcome();
            get(SessionTasks.class).acceptAgb(terms);
            await(() -> terms.done);
        }
        return model;
    }

    /** The session loaded by the app's SessionManager, as a screen that resumes has it loaded. */
    public static SafeModel loadSession() throws Exception {
        Outcome loaded = new Outcome();
        get(unnamed.SessionManager.class).addListenerAndReload(loaded);
        await(() -> loaded.done);
        // The listener is removed so that later session loads do not call it.
        unnamed.SessionManager.removeListener(loaded);
        return get(SessionProvider.class).getSession();
    }

    /** After appLogin, Home started as the sign-in starts it, once its session has come in (onSessionInit ran). */
    public static org.robolectric.android.controller.ActivityController<HomeActivity> home() throws Exception {
        appLogin();
        org.robolectric.android.controller.ActivityController<HomeActivity> home = Robolectric.buildActivity(
                HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
        // Both the loaded session and the visible header are required, which shows that
        // onSessionInit has run.
        await(() -> get(SessionProvider.class).getSession().isLoaded()
                && home.get().findViewById(R.id.home_safeinfo_header).getVisibility() == View.VISIBLE);
        return home;
    }

    /** The user's tap on a button of the confirmation dialog the activity shows (waits for the dialog). */
    public static void confirm(Activity activity, boolean positive) throws InterruptedException {
        await(() -> activity.getFragmentManager().findFragmentByTag("ConfirmationDialog") != null
                && activity.getFragmentManager().findFragmentByTag("ConfirmationDialog").getView() != null);
        View dialog = activity.getFragmentManager().findFragmentByTag("ConfirmationDialog").getView();
        dialog.findViewById(positive ? R.id.dialog_button_positive : R.id.dialog_button_negative).performClick();
        // Returns only after the dialog has been dismissed.
        await(() -> activity.getFragmentManager().findFragmentByTag("ConfirmationDialog") == null);
    }
}
