package com.dorvovex.docsafe.services.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DocsafeError;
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
            StandIn.get(DocsafeApiService.class).forwardDocument(model, "doc-policy", model.getSafeName(), "DOCSAFE_ID");
            fail();
        } catch (ServiceException e) {
            assertEquals(DocsafeError.GENERAL_ERROR, e.getErrorInfo());
            assertEquals("A document cannot be forwarded to its own safe", e.getErrorInfo().getErrorMessage());
            assertTrue(e.getMessage(), e.getMessage().contains("httpStatusCode='400', errorCode='FORWARD_TARGET_INVALID'"));
        }
    }

    @Test
    public void callWithoutNetworkFailsWithNoConnection() throws Exception {
        SafeModel model = StandIn.login();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        try {
            StandIn.get(DocsafeApiService.class).fetchUserDetails(model, "u-1001");
            fail();
        } catch (ServiceException e) {
            assertEquals(DocsafeError.NO_CONNECTION, e.getErrorInfo());
        }
    }
}
