/*
 * Value object for a token registration request: the constructor routes all four values through
 * the setters, so each field holds a non-null string, and toJSON or toStringJSON then turn those
 * fields into a JSON body for sending.
 */
package com.teltario.gcmc.data;

import android.text.TextUtils;

import com.teltario.livedemoservice.tool.ZLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMTokenRequest {
    private final static String LOG_TAG = "LiveDemoSrv3:GCM:GCMTokenRequest";

    private String mCountryCode;
    private String mGcmToken;
    private String mImei;
    private String mWifiMAC;

    public GCMTokenRequest(String countryCode, String gcmToken, String imei, String wifiMAC) {
        setCountryCode(countryCode);
        setGcmToken(gcmToken);
        setImei(imei);
        setWifiMAC(wifiMAC);
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        // Null and empty input both become "", so the getters never return null and toJSON always
        // writes a string value for this key; the other three setters follow the same rule.
        mCountryCode = (TextUtils.isEmpty(countryCode)) ? "" : countryCode;
    }

    public String getGcmToken() {
        return mGcmToken;
    }

    public void setGcmToken(String gcmToken) {
        mGcmToken = (TextUtils.isEmpty(gcmToken)) ? "" : gcmToken;
    }

    public String getImei() {
        return mImei;
    }

    public void setImei(String imei) {
        mImei = (TextUtils.isEmpty(imei)) ? "" : imei;
    }

    public String getWifiMAC() {
        return mWifiMAC;
    }

    public void setWifiMAC(String wifiMAC) {
        mWifiMAC = (TextUtils.isEmpty(wifiMAC)) ? "" : wifiMAC;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // If put throws, the error is logged and the object is returned with only the keys added
        // before the failure.
        try {
            json.put("country_code", this.getCountryCode());
            json.put("gcm_token", this.getGcmToken());
            json.put("imei", this.getImei());
            json.put("wifi_mac", this.getWifiMAC());
        } catch (JSONException e) {
            ZLogger.e(LOG_TAG, e);
        }

        return json;
    }

    /**
     * Returns the JSON indented four spaces per level, or the exception's message text if that
     * formatting fails.
     */
    public String toStringJSON() {
        String result = null;
        try {
            result = toJSON().toString(4);
        } catch (JSONException e) {
            ZLogger.e(LOG_TAG, e);
            result = e.getMessage();
        }
        return result;
    }
}
