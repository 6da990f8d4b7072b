/*
 * Android service that owns one NioClient3: each start command reads the id, server address and
 * port, and starts a client thread only when none is alive. On destroy it stops the client and
 * schedules a retry alarm while a network is still connected; a client whose thread ends stops the
 * service through PushUtil.
 */
package com.teltario.gcmc.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.teltario.gcmc.util.PushUtil;
import com.teltario.gcmc.util.UniqueId;
import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.IOException;

public class PushService extends Service {
    private final static String LOG_TAG = "LiveDemoSrv3:CMC:PushService";

    /**
     * Kept across start commands so repeated starts reuse the running thread.
     */
    NioClient3 mClient;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (ZLogger.isDebug)
            ZLogger.d(LOG_TAG, "============== PushService.onDestroy() ==============");

        if (mClient != null) {
            mClient.stop_client();
        }

        if (PushUtil.isConnected(this)) {
            PushControlReceiver.setRetryAlarm(this);
        }
        PushUtil.enableAutoStart(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is used only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky by default so the system may restart the service after killing it; both failure
        // paths below switch to not sticky.
        int result = START_STICKY;
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(onStartCommand) SystemUtils.initSysProp()");
        }
        SystemUtils.initSysProp(getApplicationContext());
        if (ZLogger.isDebug)
            ZLogger.d(LOG_TAG, "============== PushService.onStartCommand() ==============");
        PushUtil.enableAutoStart(this);
        try {
            String uniqueId = UniqueId.getInstances(this).getId();
            String address = PushRegistryManager.getPushServerAddress(this);
            int port = PushRegistryManager.getPushServerPort(this);
            if (ZLogger.isDebug)
                ZLogger.d(LOG_TAG, "(onStartCommand) " + "PushServer - UniqueId:[" + uniqueId + "], Address:["
                        + address + "], Port:[" + port + "]");

            // A client that is still running keeps its connection; no second one is started.
            if (mClient == null || !mClient.isAlive()) {
                mClient = new NioClient3(this, uniqueId, address, port);
                mClient.start_client();
            }
        } catch (IOException e) {
            // An IOException comes from opening the selector in the NioClient3 constructor, and is
            // retried later through the alarm.
            ZLogger.e(LOG_TAG, "(onStartCommand) try to connect but get IOException: " + e.getMessage());
            ZLogger.e(LOG_TAG, e);
            PushControlReceiver.setRetryAlarm(this);
            stopSelf();
            result = START_NOT_STICKY;
        } catch (IllegalArgumentException e) {
            // A bad host or port won't change by retrying, so the service stops with no retry
            // alarm.
            ZLogger.e(LOG_TAG, "(onStartCommand) address or port is illegal: " + e.getMessage());
            ZLogger.e(LOG_TAG, e);
            stopSelf();
            result = START_NOT_STICKY;
        }
        return result;
    }
}
