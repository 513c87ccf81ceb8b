package com.dorvovex.docsafe.services.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class CryptoProviderTest {

    @Test
    public void encryptedTextDecryptsToThePlainTextWithTheStoredSeed() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        CryptoProvider crypto = RoboGuice.getOrCreateBaseApplicationInjector(application).getInstance(CryptoProvider.class);

        String cipherText = crypto.encrypt("DSSESSION=abc; Path=/");

        assertNotEquals("DSSESSION=abc; Path=/", cipherText);
        assertEquals("DSSESSION=abc; Path=/", crypto.decrypt(cipherText));
    }
}
