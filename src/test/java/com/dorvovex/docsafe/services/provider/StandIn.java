package com.dorvovex.docsafe.services.provider;

import android.net.Uri;

import com.dorvovex.docsafe.services.preferences.UserPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;
import standin.DocsafeBackend;
import unnamed.AuthenticationTokenResponse;
import unnamed.ResponseWrapper;
import unnamed.SafeModel;

/**
 * The backend stand-in in this JVM on the port of backend_domain, and the app's sign-in against it.
 */
final class StandIn {

    static final int PORT = 8443;
    private static DocsafeBackend backend;

    private StandIn() {
    }

    static void start() throws Exception {
        backend = new DocsafeBackend(Paths.get("stubs", "backend", "seed.json"), PORT);
        backend.start();
        DocsafeBackend.trustCertificate();
    }

    static void stop() {
        backend.stop();
    }

    /** An object of the app's injector, as the app gets it. */
    static <T> T get(Class<T> type) {
        return RoboGuice.getOrCreateBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(type);
    }

    /** What the web sign-in page does: posts its form and is sent on to /auth/complete?T=..&TS=.. */
    static String[] signIn(String user, String password) throws IOException {
        HttpURLConnection form = (HttpURLConnection) new URL("https://localhost:" + PORT + "/auth/login").openConnection();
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

    /** The calls of SessionTasks.login for the seed user anna; gives the signed-in session model. */
    static SafeModel login() throws Exception {
        String[] credentials = signIn("anna", "anna-pass-1");
        DocsafeApiService api = get(DocsafeApiService.class);
        SessionProvider sessions = get(SessionProvider.class);
        sessions.invalidate();
        ResponseWrapper<AuthenticationTokenResponse> token =
                api.fetchAuthenticationToken(get(UserPreferences.class), credentials[0], credentials[1]);
        SafeModel model = sessions.getSession();
        api.fetchUserDetails(model, token.getValue().getAuthToken());
        api.fetchAccessibleSafes(model);
        return model;
    }
}
