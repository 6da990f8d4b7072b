/*
 * Helpers that start and stop PushService, read the current network state and turn on an auto-run
 * app-op. startPushService starts the service only once UniqueId yields a usable device ID, and
 * otherwise asks PushControlReceiver to schedule a retry. isConnected and checkConnectStatus share
 * one parser, so the same check works on a live connectivity broadcast or on the last sticky one.
 */
package com.teltario.gcmc.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.gcmc.push.PushControlReceiver;
import com.teltario.gcmc.push.PushService;
import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.lang.reflect.Field;

public class PushUtil {
	
	private static final String LOG_TAG = "LiveDemoSrv3:CMC:PushUtil";
	
	/**
	 * An empty ID or the literal "0" counts as not ready; for example, a device with no readable
	 * IMEI or MAC leads to setRetryAlarm instead of startService.
	 */
	public static void startPushService( Context context ){
		if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(startPushService) SystemUtils.initSysProp()");
		SystemUtils.initSysProp( context );
		String id = UniqueId.getInstances(context).getId();
		if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(startPushService) UniqueID = [" + id + "]");
		if (!TextUtils.isEmpty(id)
				&& !"0".equals(id)) {
			Intent intent = new Intent();
			intent.setClass(context, PushService.class);
			context.startService(intent);
		} else {
			PushControlReceiver.setRetryAlarm(context);
		}
	}
	
	public static void stopPushService( Context context ){
		Intent i = new Intent();
		i.setClass(context, PushService.class);
		context.stopService(i);
	}
	
	public static boolean isConnected( Context context ){
		// With a null receiver nothing is registered; registerReceiver just returns the last
		// sticky CONNECTIVITY_ACTION intent, or null if there is none.
		Intent intent = context.registerReceiver(null, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		return checkConnectStatus( intent );
	}
	
	/**
	 * True only when the "networkInfo" extra reports CONNECTED; a null intent, missing extras or
	 * info, any other state, or an exception all give false.
	 */
	public static boolean checkConnectStatus(Intent intent) {
		boolean ret = false;
		try {
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					NetworkInfo networkInfo = (NetworkInfo) bundle
				                .get("networkInfo");
					if (networkInfo != null) {
						NetworkInfo.State state = networkInfo.getState();
						if (state == NetworkInfo.State.CONNECTED) {
							if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(checkConnectStatus) State.CONNECTED");
							ret = true;
						} else if (state == NetworkInfo.State.DISCONNECTED) {
							if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(checkConnectStatus) State.DISCONNECTED");
						}
					}
				}
			}
		} catch (Exception e) {
			ZLogger.e(LOG_TAG, e);
		}
		return ret;
	}
	
	public static void enableAutoStart( Context context ){
		if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(enableAutoStart) context = [" + context + "], Utils.mAppContext = [" + Utils.mAppContext + "]");
		try {
			AppOpsManager appOps = (AppOpsManager) context
					.getSystemService(Context.APP_OPS_SERVICE);
			// The op is looked up by reflection, so where AppOpsManager has no OP_AUTO_RUN field
			// the NoSuchFieldException branch logs it and nothing changes.
			Field opAutoRun = AppOpsManager.class.getField("OP_AUTO_RUN");
			// opToSwitch maps the op to the op whose mode controls it, and setMode then changes
			// that switch op for this process's uid and the fixed package name.
			int switchOp = AppOpsManager.opToSwitch(opAutoRun.getInt(opAutoRun));
			if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(enableAutoStart) OP_AUTO_RUN=[" + opAutoRun.getInt(opAutoRun) + "], switchOp=[" + switchOp + "]");
			appOps.setMode(
					switchOp,
					android.os.Process.myUid(), "com.teltario.livedemoservice",
					AppOpsManager.MODE_ALLOWED);
		} catch (NoSuchFieldException e) {
			ZLogger.e(LOG_TAG, "(enableAutoStart) Field-[OP_AUTO_RUN] is not exist.");
		} catch (Exception e) {
			ZLogger.e(LOG_TAG, e);
		}
	}
}
