/*
 * Starts and stops the push service as network state changes and handles the retry alarm, acting
 * only for the owner user. setRetryAlarm schedules a single randomized wakeup whose window grows
 * with a retry index stored through PushRegistryManager, and cancelRetryAlarm removes it by
 * rebuilding the same PendingIntent. mConnected keeps the last state seen by this process so that
 * start or stop happens only on a change.
 */
package com.teltario.gcmc.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.UserHandle;
import android.text.TextUtils;

import com.teltario.gcmc.util.PushUtil;
import com.teltario.gcmc.util.UniqueId;
import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.util.Random;

public class PushControlReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "LiveDemoSrv3:CMC:PushControlReceiver";

    /**
     * Static, so the state is shared by all receiver instances in this process and starts as
     * disconnected whenever the process starts.
     */
    private static boolean mConnected = false;
    public final static String ACTION_RETRY = "com.teltario.dm.push.retry";
    /**
     * Window bounds in seconds; index i picks a wait between waittime[i] and waittime[i + 1].
     */
    private static final int[] waittime = { 60, 300, 600, 1200, 2400 }; // 1, 5, 10,
                                                                        // 20,
                                                                        // 40

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts arriving for any other user are ignored.
        if (intent != null && UserHandle.myUserId() == UserHandle.USER_OWNER) {
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(onReceive) SystemUtils.initSysProp()");
            }
            SystemUtils.initSysProp(context);
            String action = intent.getAction();
            if (ZLogger.isDebug)
                ZLogger.d(LOG_TAG, "(onReceive) action = [" + action + "]");

            /* check if we are connected */
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(onReceive) [" + action + "] ==== ConnectivityState.onReceive() ====");

                if (PushUtil.checkConnectStatus(intent)) {
                    if (mConnected == false) {
                        if (ZLogger.isDebug)
                            ZLogger.d(LOG_TAG, "(onReceive) [" + action + "] "
                                    + "==== State.CONNECTED -> start server ====");
                        mConnected = true;
                        PushUtil.startPushService(context);
                    }
                } else {
                    if (mConnected == true) {
                        if (ZLogger.isDebug)
                            ZLogger.d(LOG_TAG, "(onReceive) [" + action + "] "
                                    + "==== State.DISCONNECTED -> stop server ===");
                        PushUtil.stopPushService(context);
                        mConnected = false;
                        // Leaving the connected state also drops any pending retry, since no retry
                        // is useful without a network.
                        cancelRetryAlarm(context);
                    }
                }
            } else if (PushControlReceiver.ACTION_RETRY.equals(action)) {
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(onReceive) [" + action + "] connected -> start server");
                // A retry alarm starts the service without checking connectivity first.
                PushUtil.startPushService(context);
                return;
            }
        }
    }

    public static void setRetryAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(PushControlReceiver.ACTION_RETRY);
        // Request code 0 and this action must match cancelRetryAlarm so both refer to the same
        // PendingIntent, and cancel here replaces any earlier alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.cancel(sender);
        int curr = PushRegistryManager.getPushRetryIndex(context);
        String uid = UniqueId.getInstances(context).getId();
        if (ZLogger.isDebug)
            ZLogger.d(LOG_TAG, "(setRetryAlarm) UniqueID = [" + uid + "], " + "Current Rety Index = [" + curr + "]");

        if (TextUtils.isEmpty(uid)) {
            if (ZLogger.isDebug)
                ZLogger.d(LOG_TAG, "(setRetryAlarm) return");
            return;
        }
        // wait between waittime[curr] seconds and waittime[curr + 1]
        // seconds
        Random r = new Random(System.nanoTime() + Long.parseLong(uid.replaceAll(":", ""), 16));
        // nextInt(bound) yields 0..bound-1; with curr 0 that is nextInt(240) + 60, a wait of 60 to
        // 299 seconds.
        int wait = r.nextInt(waittime[curr + 1] - waittime[curr]) + waittime[curr];

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(setRetryAlarm) wait between [" + waittime[curr] + "], " + "[" + waittime[curr + 1]
                    + "]");
            ZLogger.d(LOG_TAG,
                    "(setRetryAlarm) wait for [" + wait + "] s, " + "about [" + (wait / 60) + "] m, curr = [" + curr
                            + "]");
        }

        // At most 2399 * 1000 ms, so the int product stays well inside range before widening to
        // long.
        long nextRetryTime = System.currentTimeMillis() + wait * 1000;
        if (ZLogger.isDebug)
            ZLogger.d(LOG_TAG, "(setRetryAlarm) UniqueID = [" + uid + "], " + "wait = [" + wait + "], "
                    + "nextRetryTime = [" + nextRetryTime + "]");

        alarmManager.set(AlarmManager.RTC_WAKEUP, nextRetryTime, sender);

        // increase retry interval
        curr++;
        // The stored index stops at waittime.length - 2 = 3, so curr + 1 above never passes 4 and
        // later retries stay in the 1200 to 2400 second window.
        if (curr < (waittime.length - 1)) {
            PushRegistryManager.setPushRetryIndex(context, curr);
        }
    }

    public static void cancelRetryAlarm(Context context) {
        if (ZLogger.isDebug)
            ZLogger.d(LOG_TAG, "(cancelRetryAlarm) cancel retry");
        Intent intent = new Intent(PushControlReceiver.ACTION_RETRY);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
