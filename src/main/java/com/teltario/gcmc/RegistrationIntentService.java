/*
 * Gets a GCM registration token on the IntentService worker thread, sends it with device details
 * to a registration server, and saves it only when the server confirms. onHandleIntent decides
 * whether to reuse, refresh or delete-and-refetch the token, then calls sendGcmTokenToMKT and, if
 * that succeeds, saveToken. The stored app version code is the key that triggers a new token after
 * an upgrade. A failed send leaves the settings unchanged, so the next run compares against the
 * old values.
 */
package com.teltario.gcmc;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.teltario.gcmc.data.GCMTokenRequest;
import com.teltario.gcmc.data.GCMTokenResponse;
import com.teltario.gcmc.util.GCMSettings;
import com.teltario.livedemoservice.http.XComeHttpConnection;
import com.teltario.livedemoservice.http.XComeHttpRequest;
import com.teltario.livedemoservice.http.XComeHttpResponse;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.HttpURLConnection;

public class RegistrationIntentService extends IntentService {

    private static final String LOG_TAG = "LiveDemoSrv3:GCM:RegistrationIntentService";

    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    static final String EXTRA_TOKEN_REFRESH = "tokenRefresh";

    public RegistrationIntentService() {
        // The IntentService constructor argument only names the worker thread.
        super(GCM_SENDER_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String token = null;
        // Set only when the stored version code differs from the running one.
        boolean isDeleteToken = false;

        // A stored token is reused unless the APK version code has changed since it was saved, or
        // Google Play services refreshed it. After a version change, the token is deleted and
        // fetched again.
        if (GCMSettings.contains(GCMSettings.PROPERTY_GCM_TOKEN)  ) {
            // The default of -1 makes a missing stored version count as a version change.
            int versionCode =  GCMSettings.getInt(GCMSettings.PROPERTY_APK_VERSION_CODE, -1);
            String versionName =  GCMSettings.getString(GCMSettings.PROPERTY_APK_VERSION_NAME, "");
            token =  GCMSettings.getString(GCMSettings.PROPERTY_GCM_TOKEN, "");
            if (ZLogger.isDebug) {
                ZLogger.v(LOG_TAG, "(onHandleIntent) Settings-versionCode = [" + versionCode
                        + "], Current-apkVersionCode = [" + Utils.mVersionCode + "]");
                ZLogger.v(LOG_TAG, "(onHandleIntent) Settings-versionName = [" + versionName
                        + "], Current-apkVersionName = [" + Utils.mVersionName + "]");
                ZLogger.v(LOG_TAG, "(onHandleIntent) Settings-token = [" + token + "]");
            }

            if (Utils.mVersionCode != versionCode) {
                isDeleteToken = true;
            } else if (!intent.getBooleanExtra(EXTRA_TOKEN_REFRESH, false)) {
                if (ZLogger.isDebug) {
                    ZLogger.v(LOG_TAG, "(onHandleIntent) use same token.");
                }
                return;
            }
        }

        try {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            if (isDeleteToken) {
                instanceID.deleteToken(GCM_SENDER_ID,
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE);

                try {
                    // Pauses for 500 ms between deleting and requesting the token. An interruption
                    // only cuts the pause short.
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
            }

            // This call blocks on the network. If it throws, token keeps the value read from
            // settings, or stays null when nothing was stored.
            token = instanceID.getToken(GCM_SENDER_ID,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

        } catch (IOException e) {
            ZLogger.e(LOG_TAG, e);
        }

        if (ZLogger.isDebug) {
            ZLogger.v(LOG_TAG, "(onHandleIntent) token = [" + token + "]");
        }

        // A null or empty token is neither sent nor saved.
        if (!TextUtils.isEmpty(token)) {
            if (sendGcmTokenToMKT(token))
                saveToken(token);
        }

    }

    private void saveToken(String token) {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(saveToken) token = [" + token + "]");
        }

        // Saving the version code with the token lets the next onHandleIntent detect an upgrade.
        GCMSettings.putInt(GCMSettings.PROPERTY_APK_VERSION_CODE, Utils.mVersionCode);
        GCMSettings.putString(GCMSettings.PROPERTY_APK_VERSION_NAME, Utils.mVersionName);
        GCMSettings.putString(GCMSettings.PROPERTY_GCM_TOKEN, token);
    }

    /**
     * Send the GCM token with mCountry, mIMEI and mWifiMAC to MKT
     */
    private boolean sendGcmTokenToMKT(String token) {

        // Returns true only for an HTTP 200 response whose parsed status code is 1. Any other
        // code, status or IOException gives false.
        boolean isSuccess = false;
        int index = 0;
        int max_count = 32;
        // Waits at most 32 polls of 100 ms, about 3.2 s, for connectivity. index reaches 33 on the
        // last check, and the request is sent whether or not the device came online.
        while (!Utils.isOnline(getApplicationContext()) && ++index <= max_count) {
            if (ZLogger.isDebug) {
                ZLogger.v(LOG_TAG, "(onHandleIntent) count = [" + index + "] ==>> Network is not available, waiting...");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
        }

        String url = "https://mkt.example/MKTService/GCMToken";
        if (Utils.isStaging) {
            url = "http://push-staging.example:8080/MKTService/GCMToken";
        }

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(sendGcmTokenToMKT) url = [" + url + "]");
        }

        // The body combines the token with country, IMEI and Wi-Fi MAC values read from Utils
        // static fields.
        GCMTokenRequest gcmTokenRequest = new GCMTokenRequest(Utils.mCountry, token, Utils.mImei, Utils.mWifiMAC);

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(sendGcmTokenToMKT) gcmTokenRequest = [" + gcmTokenRequest.toStringJSON() + "]");
        }

        GCMTokenResponse gcmTokenResponse = new GCMTokenResponse();
        XComeHttpRequest xcomeHttpRequest = new XComeHttpRequest();
        xcomeHttpRequest.setConnectUrl(url);
        xcomeHttpRequest.setRequestBodyString(gcmTokenRequest.toStringJSON());

        try {
            XComeHttpResponse xcomeHttpResponse = XComeHttpConnection.connectHttp(xcomeHttpRequest);
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(sendGcmTokenToMKT) ResponseCode = [" + xcomeHttpResponse.getResponseCode() + "]");
            }
            if (xcomeHttpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                gcmTokenResponse.parserResponseJson(xcomeHttpResponse.getResponseBodyString());
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG, "(sendGcmTokenToMKT) gcmTokenResponse = [" + gcmTokenResponse.toString() + "]");
                }
                if ( 1 == gcmTokenResponse.getStatusCode()) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            } else {
                isSuccess = false;
            }
        } catch (IOException e) {
            isSuccess = false;
            ZLogger.d(LOG_TAG, "(sendGcmTokenToMKT) IOException [" + e.getLocalizedMessage() + "]");
            ZLogger.e(LOG_TAG, e);
        }

        return isSuccess;
    }

}
