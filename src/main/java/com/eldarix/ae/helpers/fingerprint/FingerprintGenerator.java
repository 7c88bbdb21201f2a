/*
 * Manages an AES/CBC/PKCS7 key stored in the Android Keystore under the alias "name", usable only
 * after user authentication. generateKey creates the key and returns the loaded KeyStore.
 * initCipher takes that KeyStore, reads the key back and initializes a cipher for encryption, so
 * generateKey must run first. Below API 23, generateKey returns null and initCipher returns false
 * without touching the keystore.
 */
package com.eldarix.ae.helpers.fingerprint;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.eldarix.ae.helpers.Logger;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@TargetApi(23)
public class FingerprintGenerator {

    /**
     * Wraps the checked keystore and crypto exceptions from key generation into one type. As an
     * inner class it needs a FingerprintGenerator instance.
     */
    public class FingerprintException extends Exception {
        public FingerprintException(Exception e) {
            super(e);
        }
    }

    @TargetApi(23)
    public KeyStore generateKey() throws FingerprintException {

        KeyStore mKeyStore = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mKeyStore = KeyStore.getInstance("AndroidKeyStore");
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // A KeyStore must be loaded before use; the null argument loads the Android
                // Keystore without an input stream.
                mKeyStore.load(null);

                keyGenerator.init(new KeyGenParameterSpec.Builder("name", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());

                keyGenerator.generateKey();
            } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
                Logger.e("aetrace", exc.getLocalizedMessage(), exc);
                throw new FingerprintException(exc);
            }
        }

        return mKeyStore;
    }


    /**
     * When mCipher is null, a new instance is created here, but only the parameter is reassigned,
     * so the caller learns the outcome solely through the returned flag.
     */
    @TargetApi(23)
    public boolean initCipher(KeyStore keystore, Cipher mCipher) {

        boolean cipherInitialized = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (mCipher == null) {
                    mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                }
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                Logger.e("aetrace", e.getLocalizedMessage(), e);
                return false;
            }

            try {
                keystore.load(null);

                SecretKey key = (SecretKey) keystore.getKey("name", null);

                mCipher.init(Cipher.ENCRYPT_MODE, key);
                cipherInitialized = true;
            } catch (KeyPermanentlyInvalidatedException e) {
                Logger.e("aetrace", e.getLocalizedMessage(), e);
                cipherInitialized = false;
            } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
                Logger.e("aetrace", e.getLocalizedMessage(), e);
                cipherInitialized = false;
            }
        }
        // This is false below API 23, when the cipher cannot be created, or on any caught keystore
        // or key error.
        return cipherInitialized;
    }

}
