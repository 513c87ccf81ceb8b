/*
 * Checks that failed backend calls reach callers as ServiceException carrying a DocsafeError: a
 * 400 with an error body, a 404 without one, an upload whose stream fails, and a call made with no
 * active network. The four tests share one backend, which StandIn.start brings up before the class
 * after clearing the app's static session state. StandIn.stop runs after the class; it waits for
 * the app's AsyncTasks and main looper to go idle, then stops the backend so its port is free
 * again.
 */
package com.dorvovex.docsafe.services.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dorvovex.docsafe.services.network.HttpManager;
import com.dorvovex.docsafe.services.network.entities.HttpMethod;
import com.dorvovex.docsafe.services.network.entities.HttpRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DocsafeError;
import unnamed.DocumentBuilder;
import unnamed.SafeModel;
import unnamed.ServiceException;

@RunWith(RobolectricTestRunner.class)
public class ErrorMappingTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopBackend() {
        StandIn.stop();
    }

    @Test
    public void clientErrorCarriesTheServersCodeAndMessage() throws Exception {
        SafeModel model = StandIn.login();

        try {
            // The target is the model's own safe alias, so the backend rejects the forward with
            // status 400 and error code FORWARD_TARGET_INVALID.
            StandIn.get(DocsafeApiService.class).forwardDocument(model, "doc-policy", model.getSafeIdAlias(), "DOCSAFE_ID");
            fail();
        } catch (ServiceException e) {
            // The error is the shared GENERAL_ERROR constant, and the server's message is read
            // from that constant right after the call.
            assertEquals(DocsafeError.GENERAL_ERROR, e.getErrorInfo());
            assertEquals("A document cannot be forwarded to its own safe", e.getErrorInfo().getErrorMessage());
            assertTrue(e.getMessage(), e.getMessage().contains("httpStatusCode='400', errorCode='FORWARD_TARGET_INVALID'"));
        }
    }

    @Test
    public void clientErrorWithoutBodyFailsWithItsStatus() throws Exception {
        // Port 0 lets the OS pick any free loopback port, which the URL below reads back from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no body, so there is no server error code and the
            // status is the only detail left to report.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            // The request goes straight to HttpManager, which takes only a URL and needs no
            // session.
            StandIn.get(HttpManager.class).executeCall(new HttpRequest(HttpMethod.GET, null,
                    "http://localhost:" + server.getAddress().getPort() + "/gone", null));
            fail();
        } catch (ServiceException e) {
            assertEquals(DocsafeError.GENERAL_ERROR, e.getErrorInfo());
            assertTrue(e.getMessage(), e.getMessage().contains("httpStatusCode='404'"));
        } finally {
            // The server is stopped in finally, so its port and thread are released even when an
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void uploadWhoseFileCannotBeReadFails() throws Exception {
        SafeModel model = StandIn.login();
        DocumentBuilder upload = new DocumentBuilder();
        upload.setSafeIdAlias(model.getSafeIdAlias());
        upload.setFileName("scan");
        upload.setExtension("pdf");
        // The stream throws on its first read, so building the upload body fails before a full
        // request is sent; the IOException must come out as GENERAL_ERROR.
        upload.setInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("The file was removed");
            }
        });

        try {
            StandIn.get(DocsafeApiService.class).uploadDocument(model, upload);
            fail();
        } catch (ServiceException e) {
            assertEquals(DocsafeError.GENERAL_ERROR, e.getErrorInfo());
        }
    }

    @Test
    public void callWithoutNetworkFailsWithNoConnection() throws Exception {
        // Sign-in happens first, while the network is still reported, so only the later call sees
        // it missing.
        SafeModel model = StandIn.login();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline, which must give
        // NO_CONNECTION rather than GENERAL_ERROR.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        try {
            StandIn.get(DocsafeApiService.class).fetchUserDetails(model, "u-1001");
            fail();
        } catch (ServiceException e) {
            assertEquals(DocsafeError.NO_CONNECTION, e.getErrorInfo());
        }
    }
}
