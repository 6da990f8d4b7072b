/*
 * Holds a server reply's status code and message, filled either through the setters or by
 * parserResponseJson, which reads a JSON body and copies its "status_code" and "status_msg" fields
 * in that order. A code of -1 marks a missing or unusable value.
 */
package com.teltario.gcmc.data;

import android.text.TextUtils;

import com.teltario.livedemoservice.tool.ZLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMTokenResponse {
    private final static String LOG_TAG = "LiveDemoSrv3:GCM:GCMTokenResponse";

    /**
     * -1 stays until a valid code is parsed or set.
     */
    private int mStatusCode = -1;
    private String mStatusMessage = null;

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * Empty text and text with any non-digit character map to -1; "200" becomes 200, while "-5" or
     * " 200" become -1 because the sign or space fails isDigitsOnly.
     */
    public void setStatusCode(String statusCode) {
        if (TextUtils.isEmpty(statusCode)) {
            setStatusCode(-1);
        } else {
            if (TextUtils.isDigitsOnly(statusCode)) {
                setStatusCode(Integer.parseInt(statusCode));
            } else {
                setStatusCode(-1);
            }
        }
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        mStatusMessage = (TextUtils.isEmpty(statusMessage)) ? "" : statusMessage;
    }

    /**
     * Returns the parsed object on success, or a new empty object when the body is null, empty or
     * not usable JSON, in which case the fields keep their earlier values.
     */
    public JSONObject parserResponseJson(String resBody) {
        if (ZLogger.isDebug)
            ZLogger.d(LOG_TAG, "(parserResponseJson) resBody = [" + resBody + "]");

        JSONObject json;
        if (resBody != null && resBody.length() != 0) {
            try {
                json = new JSONObject(resBody);
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(parserResponseJson) json = [" + json.toString(4) + "]");

                // The code is stored before the message is read, so a body with "status_code" but
                // no "status_msg" updates the code, then throws and returns an empty object.
                setStatusCode(Integer.parseInt(json.getString("status_code")));
                setStatusMessage(json.getString("status_msg"));

            } catch (JSONException e) {
                json = new JSONObject();
                ZLogger.e(LOG_TAG, e);
            }
        } else {
            json = new JSONObject();
        }
        return json;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("GCMTokenResponse [");
        str.append("StatusCode=").append(mStatusCode).append(", ");
        str.append("StatusMessage=").append(mStatusMessage).append("]");
        return str.toString();
    }
}
