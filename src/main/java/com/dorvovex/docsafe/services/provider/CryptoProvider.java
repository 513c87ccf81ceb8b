/*
 * Encrypts and decrypts strings with AES in CBC mode, returning and accepting Base64 text. Both
 * public methods first call initCiphers, which derives key and IV from a SHA-256 digest of a fixed
 * prefix plus the random seed in SystemPreferences and keeps both ciphers for the life of this
 * singleton. The methods are synchronized because the two shared Cipher objects are not safe for
 * concurrent use.
 */
package com.dorvovex.docsafe.services.provider;

import android.util.Base64;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorvovex.docsafe.services.preferences.SystemPreferences;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ServiceException;

@Singleton
public final class CryptoProvider {

    @Inject
    private SystemPreferences preferences;

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    private void initCiphers() throws ServiceException {
        try {
            // Derivation runs only while a cipher is missing; once both exist, a later change of
            // the random seed in preferences no longer affects this instance.
            if (encryptCipher == null || decryptCipher == null) {
                final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                final String seed = "KEY_SEED_PLACEHOLDER" + preferences.getRandomSeed(); // fixed seed combined with the random seed from the system preferences
                sha256.update(seed.getBytes());
                final byte[] hash = sha256.digest();

                final byte[] keyAES = new byte[32];
                final byte[] ivAES = new byte[16];

                // The key takes all 32 digest bytes; the IV is copied from digest bytes 16 to 31,
                // so it equals the second half of the key.
                System.arraycopy(hash, 0, keyAES, 0, 32);
                System.arraycopy(hash, 16, ivAES, 0, 16);

                final SecretKeySpec sksAES = new SecretKeySpec(keyAES, "AES");
                final IvParameterSpec ivspecAES = new IvParameterSpec(ivAES);

                encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                encryptCipher.init(Cipher.ENCRYPT_MODE, sksAES, ivspecAES);
                decryptCipher.init(Cipher.DECRYPT_MODE, sksAES, ivspecAES);

                Arrays.fill(hash, (byte) 0);
                Arrays.fill(keyAES, (byte) 0);
                Arrays.fill(ivAES, (byte) 0);
            }
        }
        catch (GeneralSecurityException ex) {
            throw new ServiceException("Error initializing ciphers", ex);
        }
    }

    public synchronized String encrypt(final String plainText) throws ServiceException {
        try {
            initCiphers();
            // doFinal returns the cipher to the state set by init, so the same object serves every
            // call; a null plainText throws NullPointerException, which is not caught.
            final byte[] encrypted = encryptCipher.doFinal(plainText.getBytes());
            return new String(Base64.encode(encrypted, android.util.Base64.DEFAULT));
        }
        catch (GeneralSecurityException ex) {
            throw new ServiceException("Error initializing ciphers", ex);
        }
    }

    public synchronized String decrypt(final String encryptedText) throws ServiceException {
        try {
            if (encryptedText == null) {
                return null;
            }
            initCiphers();
            // Malformed Base64 makes decode throw IllegalArgumentException, which passes through
            // uncaught; a wrong key or damaged data fails in doFinal and is rethrown as
            // ServiceException.
            final byte[] encrypted = Base64.decode(encryptedText, android.util.Base64.DEFAULT);
            return new String(decryptCipher.doFinal(encrypted));
        }
        catch (GeneralSecurityException ex) {
            throw new ServiceException("Error initializing ciphers", ex);
        }
    }
}
