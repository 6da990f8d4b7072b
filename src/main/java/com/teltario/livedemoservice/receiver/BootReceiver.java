/*
 * On each broadcast, initializes system properties and then starts a push client chosen by
 * country: "CN" takes the PushControlReceiver path, and any other or empty country starts
 * RegistrationIntentService. After that, boot and shutdown are handled only when
 * Utils.AccFlagRead() returns at least 1. On boot, PartitionManager decides whether the partitions
 * are usable. If they are not, the flag is written to 0 and a message to mHandler shows a system
 * alert. Otherwise the lock screen settings may open after FOTA, LiveDemoService starts and a
 * "Boot Completed" row is recorded. On shutdown a "ShutDown" row is recorded. Both rows go through
 * a TimeRecordProvider created on first use, stamped with the formatted current time.
 */
package com.teltario.livedemoservice.receiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.teltario.gcmc.RegistrationIntentService;
import com.teltario.gcmc.push.PushControlReceiver;
import com.teltario.gcmc.util.PushUtil;
import com.teltario.livedemoservice.R;
import com.teltario.livedemoservice.database.TimeRecordProvider;
import com.teltario.livedemoservice.service.LiveDemoService;
import com.teltario.livedemoservice.tool.Const;
import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "LiveDemoSrv3:BootReceiver";
    Context mContext;
    /**
     * Created on first use in onReceive and reused for any later insert on the same receiver
     * instance.
     */
    TimeRecordProvider mProvider;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the receiver, so
     * showAlert runs from that queue after onReceive has returned.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ZLogger.isDebug)
                ZLogger.d(LOG_TAG, "(handleMessage) msg.what = [" + msg.what + "]");
            switch (msg.what) {
                // This is the only message acted on; any other what value is only logged.
                case Const.MSG_SHOW_INVALID_WIN:
                    showAlert();
                    break;
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept so that showAlert and showScreenLock, which run later or outside this method, have
        // a context.
        mContext = context;
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) SystemUtils.initSysProp()");
        SystemUtils.initSysProp(mContext);

        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) Utils.mCountry = [" + Utils.mCountry + "]");
        // A null or empty country takes the same GCM path as any country other than "CN".
        if(!TextUtils.isEmpty(Utils.mCountry)) {
            if (Utils.mCountry.equals("CN")) {
                if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) startCMClient(context);");
                startCMClient(context);
            } else {
                if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) startGCM(context);");
                startGCM(context);
            }
        } else {
            if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) startGCM(context);");
            startGCM(context);
        }

        String Action = intent.getAction();
        String intentData = intent.getDataString();
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) Action = ["+Action+"]");
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) intentData = ["+intentData+"]");
        // One timestamp string, in local time, serves both the boot row and the shutdown row.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        int demoflag = Utils.AccFlagRead();
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) Utils.AccFlagRead() - demoflag = [" + demoflag + "]");
        // With a flag of 0 or below, nothing is recorded and the service is not started, though
        // the push client above has already been started.
        if (demoflag >= 1) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(Action)) {
                if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) Action = Intent.ACTION_BOOT_COMPLETED = [" + Action + "]");
                PartitionManager partitionManager = PartitionManager.getInstance(context);

                boolean canActived = partitionManager.canActived();
                if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) partitionManager.CanActived() = [" + canActived + "]");
                // When activation fails, ifInvalid writes the flag to 0, so later broadcasts skip
                // this whole block.
                if (!canActived) {
                    ifInvalid();
                    if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) ifInvalid - return .......");
                } else {
                    boolean isFromFota = Utils.isFromFota();
                    if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) isFromFota = [" + isFromFota + "]");

                    // The lock screen settings are launched before the service starts, and only
                    // when the update check reports true.
                    if (isFromFota) {
                        showScreenLock();
                    }
                    if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) Intent intent2 = new Intent(context, LiveDemoService.class);");
                    Intent intent2 = new Intent(context, LiveDemoService.class);
                    if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) context.startService(intent2);");
                    context.startService(intent2);

                    if (mProvider == null) {
                        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) mProvider = new TimeRecordProvider(mContext);");
                        mProvider = new TimeRecordProvider(mContext);
                    }
                    if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) mProvider.insert(Boot Completed, str, 0);");
                    mProvider.insert("Boot Completed", str, 0L);
                }
            } else if (Intent.ACTION_SHUTDOWN.equals(Action)) {
                if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) Action = Intent.ACTION_SHUTDOWN = [" + Action + "]");
                if (mProvider == null) {
                    if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) mProvider = new TimeRecordProvider(mContext);");
                    mProvider = new TimeRecordProvider(mContext);
                }
                mProvider.insert("ShutDown", str, 0L);
                if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) mProvider.insert(ShutDown, str, 0);");
            }
        }
    }

    /**
     * Sets the retry alarm, enables auto-start, then registers a new PushControlReceiver for
     * connectivity changes and the retry action. Registration goes through the application context
     * because the context handed to a manifest receiver cannot register receivers. Each call
     * registers another instance.
     */
    private void startCMClient(Context context) {
        PushControlReceiver.setRetryAlarm(context);
        PushUtil.enableAutoStart(context);

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ifilter.addAction(PushControlReceiver.ACTION_RETRY);
        PushControlReceiver pushControlReceiver = new PushControlReceiver();
        context.getApplicationContext().registerReceiver(pushControlReceiver, ifilter);
    }

    private void startGCM(Context context) {
        final Intent intent = new Intent(context, RegistrationIntentService.class);
        context.startService(intent);
    }

    private void ifInvalid() {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(ifInvalid) Utils.AccFlagWrite(0)");
        // Writing 0 makes the demoflag >= 1 test fail on later broadcasts, so boot handling stays
        // off.
        Utils.AccFlagWrite(0);

        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(ifInvalid) mHandler.sendEmptyMessage(LiveDemoReceiver.MSG_SHOW_INVALID_WIN)");
        mHandler.sendEmptyMessage(Const.MSG_SHOW_INVALID_WIN);
    }

    private void showAlert() {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "showAlert()");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.invalid_message).setTitle(android.R.string.dialog_alert_title);
        AlertDialog alertDialog = builder.create();
        // The system-alert window type lets the dialog appear without an activity; the app needs
        // overlay permission for show() to succeed.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
    }

    private void showScreenLock() {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(showScreenLock) Intent intent = new Intent(Intent.ACTION_MAIN);");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(showScreenLock) intent.setClassName('com.android.settings', " +
                "'com.android.settings.Settings$AsusLockScreenSettingsActivity');");
        // Opens an explicit settings activity. FLAG_ACTIVITY_NEW_TASK is required when starting an
        // activity from a non-activity context.
        intent.setClassName("com.android.settings", "com.android.settings.Settings$AsusLockScreenSettingsActivity");
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(showScreenLock) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);");
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the settings activity is absent, the exception is caught and logged, so onReceive
        // still goes on to start the service.
        try {
            if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(showScreenLock) mContext.startActivity(intent);");
            mContext.startActivity(intent);
        } catch (Exception e2) {
            ZLogger.e(LOG_TAG, e2);
        }
    }
}
