/*
 * Handles incoming GCM messages. It first initializes system properties, then reads the "message"
 * string from the data bundle. Only a message that starts with the SEND protocol prefix is passed
 * on, with the prefix removed. Empty messages and all other messages are ignored.
 */
package com.teltario.gcmc;

import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.gcmc.push.procotol.Protocol;
import com.teltario.gcmc.util.CMUtils;
import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.ZLogger;
import com.google.android.gms.gcm.GcmListenerService;

public class XComeGcmListenerService extends GcmListenerService {

    private static final String LOG_TAG = "LiveDemoSrv3:GCM:XComeGcmListenerservice";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(onMessageReceived) SystemUtils.initSysProp()");
        }
        SystemUtils.initSysProp(getApplicationContext());
        String message = data.getString("message");

        if (ZLogger.isDebug) {
            ZLogger.v(LOG_TAG, "(onMessageReceived) from = [" + from + "]");
            ZLogger.v(LOG_TAG, "(onMessageReceived) message = [" + message + "]");
        }

        if (!TextUtils.isEmpty(message)) {
            if (message.startsWith(Protocol.SEND.message())) {
                // Only the text after the prefix is handed to CMUtils.handleSendCommand.
                CMUtils.handleSendCommand(message.substring(Protocol.SEND.length()));
            }
        }
    }

}
