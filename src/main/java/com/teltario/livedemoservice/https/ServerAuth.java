/*
 * Derives a per-device credential: the device id is joined with a fixed server name and token,
 * hashed with MD5, Base64-encoded, then made URL-friendly by replacing '+' and '/' and trimming
 * '=' padding.
 */
package com.teltario.livedemoservice.https;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ServerAuth {
    /**
     * Returns null when the hash algorithm or the UTF-8 encoding is unavailable, so callers must
     * handle null.
     */
    public static String getDigest(String deviceId) {
        String base64PW = null;
        String server_name = "dm_server";
        String secret_token = "YOUR_SECRET_TOKEN";
        Log.d("ServerAuth", "deviceid=" + deviceId);
        try {
            base64PW = getSecretPW(deviceId, server_name, secret_token);
            Log.d("ServerAuth", "ori auth computed");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e("ServerAuth", "Error hash Algorithm, imei = " + deviceId);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base64PW;
    }
    private static String getHash(String password)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String digest = null;
        // MD5 yields 16 bytes; Base64 packs them into 6 groups of 4, so 24 characters, and the
        // last group holds 1 byte, giving "==" padding.
        MessageDigest md = MessageDigest.getInstance("MD5");
        // getBytes without an argument uses the platform default charset.
        md.update(password.getBytes());
        digest = new String(Base64.encode(md.digest(), Base64.NO_WRAP), "UTF-8");
        return digest;
    }
    private static String getSecretPW(String devicename, String server_name, String secret_key)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String password = devicename + server_name + secret_key;
        try {
            // URL-safe variant: swap '+' and '/' and strip '=' padding
            String retStr = getHash(password).replace("+", "m").replace("/", "f");
            // With MD5's 16 bytes only the "==" branch applies, leaving 22 characters; the single
            // "=" branch covers a digest length leaving two bytes in the last group.
            if (retStr.endsWith("=="))
                retStr = retStr.substring(0, retStr.length() - 2);
            else if (retStr.endsWith("="))
                retStr = retStr.substring(0, retStr.length() - 1);
            return retStr;
        } catch (NoSuchAlgorithmException e) {
            NoSuchAlgorithmException ex = new NoSuchAlgorithmException();
            throw ex;
        }

    }
}
