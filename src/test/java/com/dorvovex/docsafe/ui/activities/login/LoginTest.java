/*
 * Checks LoginActivity's sign-in: a wrong password, the completion URL that creates the session,
 * the retry screen without a connection and the error dialog for a rejected login; AgbActivity's
 * accept and its two ways out are checked as well. load fetches pages from StandIn's server at
 * PAGES, and the tests call the web view client's callbacks with the URLs those pages lead to.
 * Each test runs between StandIn.start and StandIn.stop, with screens closed afterwards.
 */
package com.dorvovex.docsafe.ui.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.ent.docsafe.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.SafeModel;

/**
 * Login through the stand-in's sign-in page, and the terms it leads to. The test does the web view's
 * part: it loads the pages and hands the URLs they lead to to the activity's web view client.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Base URL of StandIn's server; every URL the tests expect or build starts with it.
     */
    private static final String PAGES = "https://localhost:" + StandIn.PORT;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop();
        StandIn.closeScreens();
    }

    /** The page the browser gets, or the one the form post answers with. */
    private static String load(String url, String form) throws Exception {
        // With no form this is a GET; with a form, setDoOutput makes HttpURLConnection send a POST
        // with the form as its body.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            page.setDoOutput(true);
            page.getOutputStream().write(form.getBytes());
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, page.getResponseCode());
        // The body is decoded with the platform's default charset.
        return new String(page.getInputStream().readAllBytes());
    }

    private static WebView web(LoginActivity login) {
        return (WebView) login.findViewById(R.id.webview_login);
    }

    @Test
    public void signInBecomesTheSessionAndGoesOn() throws Exception {
        LoginActivity login = StandIn.launch(LoginActivity.class, new Intent());
        WebView web = web(login);
        // The activity opens the sign-in page with lang=en.
        assertEquals(PAGES + "/auth/login?lang=en", shadowOf(web).getLastLoadedUrl());
        assertTrue(load(shadowOf(web).getLastLoadedUrl(), null).contains("name=\"password\""));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A wrong password: the form comes back and the page stays.
        assertTrue(load(PAGES + "/auth/login", "user=anna&password=wrong").contains("Wrong user name or password"));
        // Reporting the login URL itself as loaded keeps the web view visible and starts nothing.
        client.onPageStarted(web, PAGES + "/auth/login", null);
        client.onPageFinished(web, PAGES + "/auth/login");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // signIn returns the two values the completion URL takes, T first and TS second.
        String[] credentials = StandIn.signIn("anna", "anna-pass-1");
        // Returning true means the activity handles the completion URL itself; it then opens the
        // terms because this user has not accepted them.
        assertTrue(client.shouldOverrideUrlLoading(web, PAGES + "/auth/complete?T=" + credentials[0] + "&TS=" + credentials[1]));
        assertEquals(AgbActivity.class.getName(), StandIn.nextActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertFalse(StandIn.get(SessionProvider.class).isTokenEmpty());
        SafeModel session = StandIn.get(SessionProvider.class).getSession();
        assertEquals("u-1001", session.getCurrentUser().getIdentifier());
        // The signed-in user is expected to have three safes, with no switch in progress.
        assertEquals(3, session.getSafes().size());
        assertFalse(session.isChanging());
    }

    @Test
    public void withoutConnectionTheRetryScreenShowsAndRetryLoadsTheSignIn() throws Exception {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Kept so the connection can be restored later in the test.
        android.net.NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network makes the device count as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        LoginActivity login = StandIn.launch(LoginActivity.class, new Intent());
        assertEquals(View.VISIBLE, login.findViewById(R.id.error_container).getVisibility());
        assertEquals(View.GONE, web(login).getVisibility());

        shadowOf(network).setActiveNetworkInfo(connected);
        login.findViewById(R.id.login_error_retry).performClick();
        // Retry starts a new LoginActivity and finishes the old one, rather than reloading the
        // page in place.
        LoginActivity again = StandIn.follow(StandIn.nextActivity());
        assertTrue(login.isFinishing());
        assertEquals(View.VISIBLE, web(again).getVisibility());
        assertEquals(PAGES + "/auth/login?lang=en", shadowOf(web(again)).getLastLoadedUrl());

        // The connection goes while the page loads: the web view reports it, the retry screen shows.
        shadowOf(web(again)).getWebViewClient().onReceivedError(web(again), WebViewClient.ERROR_CONNECT, "unreachable", PAGES);
        assertEquals(View.VISIBLE, again.findViewById(R.id.error_container).getVisibility());
        assertEquals(View.GONE, web(again).getVisibility());
    }

    @Test
    public void aLoginErrorShowsItsMessageAndHidesTheLoading() throws Exception {
        LoginActivity login = StandIn.launch(LoginActivity.class, new Intent());
        // The dialogs live in the framework FragmentManager, not the support one.
        FragmentManager dialogs = login.getFragmentManager();
        // Credentials the stand-in never issued: POST /login answers 401.
        shadowOf(web(login)).getWebViewClient().onPageStarted(web(login), PAGES + "/auth/complete?T=x&TS=y", null);
        // Runs the pending transaction now, so the loading dialog can be found right away.
        dialogs.executePendingTransactions();
        assertNotNull(dialogs.findFragmentByTag("LoadingDialog"));

        // The error dialog replaces the loading dialog once the rejected login comes back.
        StandIn.await(() -> dialogs.findFragmentByTag("ConfirmationDialog") != null);
        assertNull(dialogs.findFragmentByTag("LoadingDialog"));
        assertEquals(login.getString(R.string.backend_error_authorization), ((TextView) dialogs
                .findFragmentByTag("ConfirmationDialog").getView().findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(View.VISIBLE, web(login).getVisibility());
        // No token is stored and no screen is started.
        assertTrue(StandIn.get(SessionProvider.class).isTokenEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void acceptingTheTermsGoesOnAndLeavingThemDropsTheSession() throws Exception {
        AgbActivity agb = StandIn.launch(AgbActivity.class, new Intent());
        StandIn.settle();
        // Without a session the accept control is disabled and the terms screen sends the user to
        // the login.
        assertFalse("no session, no accept", agb.findViewById(R.id.toolbar).isEnabled());
        assertEquals(LoginActivity.class.getName(), StandIn.nextActivity().getComponent().getClassName());
        StandIn.login();
        // A new terms screen is opened after signing in, so it starts with a session.
        agb = StandIn.launch(AgbActivity.class, new Intent());
        String terms = shadowOf((WebView) agb.findViewById(R.id.agb_webview)).getLastLoadedUrl();
        assertEquals(PAGES + "/static/terms.html", terms);
        assertTrue(load(terms, null).contains("Terms of use"));
        View accept = agb.findViewById(R.id.toolbar);
        // With a session the toolbar acts as the accept button; a click leads to Home and marks
        // the terms as accepted for the user.
        assertTrue(accept.isEnabled());
        accept.performClick();
        assertEquals(HomeActivity.class.getName(), StandIn.nextActivity().getComponent().getClassName());
        assertTrue(agb.isFinishing());
        assertTrue(StandIn.get(SessionProvider.class).getSession().getCurrentUser().isAgbAccepted());

        // Up and back leave the terms without accepting them: the session goes.
        StandIn.login();
        agb = StandIn.launch(AgbActivity.class, new Intent());
        // The home menu item is the Up button.
        shadowOf(agb).clickMenuItem(android.R.id.home);
        assertTrue(agb.isFinishing() && StandIn.get(SessionProvider.class).isTokenEmpty());
        StandIn.login();
        agb = StandIn.launch(AgbActivity.class, new Intent());
        // Back must drop the session just as Up does.
        agb.onBackPressed();
        assertTrue(agb.isFinishing() && StandIn.get(SessionProvider.class).isTokenEmpty());
    }
}
