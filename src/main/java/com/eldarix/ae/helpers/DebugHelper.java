/*
 * Writes start-up debug lines under one tag: the names in the assets fonts folder, and for each
 * signing certificate its SHA-1 digest in colon-separated hex and in Base64. Each method returns
 * quietly on a null context and logs, rather than throws, any failure to read the assets or the
 * package.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.eldarix.ae.CustomApplication;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * Debug output written at start-up: the bundled fonts and the signing certificate's key hashes,
 * which the social login consoles ask for.
 */
public class DebugHelper {

    private static final String TAG = "aetrace.debug";

    /**
     * Logs the files in the assets "fonts" folder.
     */
    public static void logFonts() {
        // Without an application context, nothing is logged.
        Context context = CustomApplication.getAppContext();
        if (context == null) {
            return;
        }
        try {
            String[] fonts = context.getAssets().list("fonts");
            // Both a null and an empty listing produce the same log line.
            if (fonts == null || fonts.length == 0) {
                Logger.d(TAG, "no fonts in assets/fonts");
                return;
            }
            for (String font : fonts) {
                Logger.d(TAG, "font: " + font);
            }
        } catch (IOException e) {
            Logger.d(TAG, "unable to list fonts: " + e.getMessage());
        }
    }

    /**
     * Logs the SHA-1 of each signing certificate, in hex and as the Base64 key hash.
     */
    @SuppressWarnings("deprecation")
    public static void logCertificate(Context context) {
        if (context == null) {
            return;
        }
        try {
            // GET_SIGNATURES is deprecated, hence the suppress annotation on this method.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info == null || info.signatures == null || info.signatures.length == 0) {
                Logger.d(TAG, "no signing certificate found");
                return;
            }
            for (Signature signature : info.signatures) {
                // Each signature gets its own digest instance.
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] digest = md.digest(signature.toByteArray());

                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < digest.length; i++) {
                    if (i > 0) {
                        hex.append(':');
                    }
                    // %02X on a byte prints its unsigned value in two digits. The bytes 0x0A and
                    // -1 give "0A:FF".
                    hex.append(String.format("%02X", digest[i]));
                }
                Logger.d(TAG, "certificate SHA-1: " + hex);
                // NO_WRAP keeps the encoded hash on one line; a 20-byte SHA-1 digest encodes to 28
                // characters.
                Logger.d(TAG, "key hash: " + Base64.encodeToString(digest, Base64.NO_WRAP));
            }
        } catch (Exception e) {
            // Catches every exception, including a missing package or digest algorithm, and logs
            // its message.
            Logger.d(TAG, "unable to read signing certificate: " + e.getMessage());
        }
    }
}
