/*
 * Builds the server authentication digest for a device IMEI. The IMEI, HOST and CODE are joined,
 * hashed with MD5, Base64-encoded without line breaks, then '+' and '/' are swapped for 'm' and
 * 'f' and trailing '=' padding is cut. getDigest returns null instead of throwing when hashing
 * fails.
 */
package com.teltario.livedemoservice.http;

import android.util.Base64;

import com.teltario.livedemoservice.tool.ZLogger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ServerAuth {

    private static final String LOG_TAG = "LiveDemoSrv3:ServerAuth";

    /**
     * Inputs combined with the IMEI to build the server authentication digest.
     */
    private static final String HOST = "dm_server";
    private static final String CODE = "YOUR_SERVER_AUTH_CODE";

    /**
     * A null imei is joined as the text "null" rather than failing.
     */
    public static String getDigest(String imei) {
        String digest = null;
        try {
            digest = getSecretPW(imei, HOST, CODE);
        } catch (NoSuchAlgorithmException e) {
            digest = null;
            ZLogger.e(LOG_TAG, "(getDigest) Error hash Algorithm, imei = [" + imei + "]");
            ZLogger.e(LOG_TAG, e);
        } catch (UnsupportedEncodingException e) {
            digest = null;
            ZLogger.e(LOG_TAG, e);
        }
        return digest;
    }

    private static String getHash(String pw) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(pw.getBytes());
        // NO_WRAP keeps the Base64 text on one line.
        return new String(Base64.encode(md.digest(), Base64.NO_WRAP), "UTF-8");
    }

    private static String getSecretPW(String imei, String host, String code)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        /**
         * Concatenate imei + host + code.
         */
        String infoString = imei + host + code;
        /**
         * getHash applies MD5 on infoString and encodes it with base 64.
         */
        try {
            // After these swaps only letters and digits remain, apart from the padding.
            String secretPW = getHash(infoString).replace("+", "m").replace("/", "f");
            int len = secretPW.length();
            // MD5 yields 16 bytes, which Base64 encodes as 24 characters ending in "==", so the
            // result is 22 characters long.
            if (secretPW.endsWith("==")) {
                secretPW = secretPW.substring(0, len - 2);
            } else if (secretPW.endsWith("=")) {
                secretPW = secretPW.substring(0, len - 1);
            }
            return secretPW;
        } catch (NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException();
        }
    }
}
