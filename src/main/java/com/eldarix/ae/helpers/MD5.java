package com.eldarix.ae.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums of downloaded files, used to tell whether a stored asset still matches the one the
 * server lists.
 */
public class MD5 {

    private static final String TAG = "aetrace.MD5";

    /**
     * True when the file's MD5 equals md5 (hex, case ignored). A null or empty checksum, a missing
     * file or a read error gives false.
     */
    public static boolean checkMD5(String md5, File file) {
        if (md5 == null || md5.trim().isEmpty() || file == null) {
            Logger.e(TAG, "checkMD5: empty checksum or null file");
            return false;
        }

        String calculated = calculateMD5(file);
        if (calculated == null) {
            Logger.e(TAG, "checkMD5: could not calculate digest of " + file.getName());
            return false;
        }

        boolean matches = calculated.equalsIgnoreCase(md5.trim());
        Logger.i(TAG, "checkMD5 " + file.getName() + " matches: " + matches);
        return matches;
    }

    /**
     * Lowercase hex MD5 of the file, or null when it cannot be read.
     */
    static String calculateMD5(File file) {
        InputStream is = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, "MD5 not available", e);
            return null;
        } catch (IOException e) {
            Logger.e(TAG, "unable to read " + file.getName() + ": " + e.getMessage());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.e(TAG, "unable to close " + file.getName());
                }
            }
        }
    }

    /**
     * Lowercase hex MD5 of a string's UTF-8 bytes.
     */
    static String md5OfString(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // every Java and Android runtime provides MD5
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
