/*
 * Turns a pushed command string into an Android broadcast and drops messages that are stale or
 * already delivered. handleSendCommand splits the text into prefixed segments and builds an
 * Intent's action, categories and extras from them. It then asks hasExpired and hasProcessed
 * whether to deliver, and sends the Intent with sendBroadcast. The duplicate check shares state
 * with PushRegistryManager through the push times it reads and stores. Both checks key on the
 * "push_time" extra, so a message without a valid time is discarded as expired.
 */
package com.teltario.gcmc.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltario.gcmc.push.PushRegistryManager;
import com.teltario.gcmc.push.procotol.NVPair;
import com.teltario.gcmc.push.procotol.Protocol;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.util.Calendar;
import java.util.TimeZone;

public class CMUtils {
	public static final String LOG_TAG = "LiveDemoSrv3:GCMC:CMUtils";

	/**
	 * Boolean extra set on an Intent once hasProcessed has stored its push time; an Intent already
	 * carrying it as true skips the duplicate check and counts as new.
	 */
	public static final String HAS_PARSED = "com.teltario.cm.intent_has_parsed";

	public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";

	/**
	 * Returns true only when the Intent's push_time equals one of the times from
	 * PushRegistryManager.getPushTime. For a positive, unseen time it first marks the Intent and
	 * passes the time to setPushTime, then returns false. Empty, non-numeric or non-positive
	 * times, and Intents already marked, also return false without storing anything. The Intent
	 * must carry extras; from handleSendCommand this is only reached after hasExpired has parsed
	 * push_time.
	 */
	public static boolean hasProcessed(Intent intent, Context context) {
		boolean hasParsed = true;
		if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(hasProcessed) context = [" + context + "]");
		String time = intent.getExtras().getString("push_time");
		if (ZLogger.isDebug) ZLogger.d(LOG_TAG ,"(hasProcessed) time = [" + time+ "]");
		// only check intents (Push messages) that are not marked as parsed yet
		if ( !intent.getBooleanExtra(HAS_PARSED, false) ) {
			try {
				if (!TextUtils.isEmpty(time)) {
					long ltime = Long.parseLong(time);
					if ( ltime > 0 ) {
						// check whether received the same push message
						long[] pushTime = PushRegistryManager.getPushTime(context);
						// Linear scan; a time equal to any stored entry means the same message was
						// already delivered.
						for (int i = 0; i < pushTime.length; ++i) {
							if (ltime == pushTime[i]) {
								return hasParsed;
							}
						}
						// the pack is not parsed yet
						intent.putExtra(HAS_PARSED, true);
						PushRegistryManager.setPushTime(context, ltime);
						return false;
					}
				}
				if (ZLogger.isDebug) ZLogger.d(LOG_TAG ,"(hasProcessed) time is empty: [" + time+ "]");
			} catch (NumberFormatException e) {
				ZLogger.e(LOG_TAG, "(hasProcessed) time format error: [" + time+ "]");
				ZLogger.e(LOG_TAG, e);
			}
		}
		return false;
	}

	/**
	 * Moves the given calendar forward in place by 20 days and returns that same object, which is
	 * why the caller passes a clone.
	 */
	private static Calendar getExpireCalc( Calendar cal_after ){
		cal_after.add(Calendar.DAY_OF_MONTH, 20);
		return cal_after;
	}

	/**
	 * Parses push_time as epoch milliseconds and returns true once now is past that instant plus
	 * 20 days. In the fixed GMT+08:00 zone, which has no daylight shifts, that is exactly
	 * 1,728,000,000 ms, so a push_time of 1000 expires after 1,728,001,000. A missing or
	 * non-numeric push_time makes Long.parseLong throw NumberFormatException, and the message
	 * counts as expired.
	 */
	public static boolean hasExpired(Intent intent) {
		boolean expired = false;
		String time = intent.getStringExtra("push_time");
		if (ZLogger.isDebug) ZLogger.d(LOG_TAG ,"(hasExpired) message time: [" + time+ "]");

		Calendar now = Calendar.getInstance();

		try {
			Calendar calPushTime = Calendar.getInstance();
			calPushTime.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			calPushTime.setTimeInMillis(Long.parseLong(time));
			Calendar calPushTimeExpired = (Calendar)calPushTime.clone();
			calPushTimeExpired = getExpireCalc(calPushTimeExpired);

			if (now.after(calPushTimeExpired)) expired = true;
		} catch (NumberFormatException e) {
			expired = true;
			ZLogger.e(LOG_TAG, "(hasExpired) time format error: [" + time+ "]");
			ZLogger.e(LOG_TAG, e);
		}

		return expired;
	}

	/**
	 * Logs the action and extras when ZLogger.isDebug is set, then hands the Intent unchanged to
	 * context.sendBroadcast.
	 */
	public static void sendBroadcast(Context context, Intent intent) {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG ,"(sendBroadcast) intent.Action : [" + intent.getAction() + "]");
			ZLogger.d(LOG_TAG ,"(sendBroadcast) intent.Extras : [" + intent.getExtras().toString() + "]");
		}
		context.sendBroadcast(intent);
	}

	/**
	 * Each segment is matched against the Protocol prefixes in the order of the else-if chain, so
	 * it is taken by the first prefix it starts with. The text after that prefix becomes the
	 * value, and segments that match no prefix are ignored. Repeated segments overwrite earlier
	 * ones, except categories, which accumulate. For example, segments ACTION+"a",
	 * MESSAGE_TIME+"1000", N1+"k" and V1+"v" give action "a", extra push_time="1000" and, if
	 * delivered, extra k="v".
	 */
	public static void handleSendCommand(String pureMessage) {
		if (ZLogger.isDebug) ZLogger.d(LOG_TAG ,"(handleSendCommand) pureMessage = [" + pureMessage + "]");

		String[] msgs = pureMessage.
		split(Protocol.MESSAGE_SEPARATOR.message());

		if (ZLogger.isDebug) ZLogger.d(LOG_TAG ,"(handleSendCommand) msgs = [" + (msgs == null? -1 : msgs.length) + "]");

		Intent intent = new Intent();
		// Up to four name/value pairs, with slot i filled by the Ni and Vi segments in either
		// order; whichever half arrives first creates the slot.
		NVPair[] nvp = new NVPair[4];
		boolean pack0Mode = false;
		for (int i = 0; i < msgs.length; ++i ) {
			if (ZLogger.isDebug) ZLogger.d(LOG_TAG ,"(handleSendCommand) msgs["+i+"] = [" + msgs[i] + "]");
			if (msgs[i].startsWith(Protocol.ACTION.message())) {
				intent.
				setAction(msgs[i]
		                      .substring(Protocol.ACTION.length()));
				if (ZLogger.isDebug) ZLogger.d(LOG_TAG ,"(handleSendCommand) add action: [" + msgs[i]
	                      .substring(Protocol.ACTION.length()) + "]");
			} 
			else if (msgs[i].startsWith(Protocol.CATEGORY.message())) {
				intent.
				addCategory(msgs[i]
		                            .substring(Protocol.CATEGORY.length()));
				if (ZLogger.isDebug) ZLogger.d(LOG_TAG ,"(handleSendCommand) add category: [" + msgs[i]
		                            .substring(Protocol.CATEGORY.length()) + "]");
			}				
			else if (msgs[i].startsWith(Protocol.MESSAGE_TIME.message())) {
				intent.
				putExtra("push_time", msgs[i]
				                           .substring(Protocol.MESSAGE_TIME.length()));
				if (ZLogger.isDebug) ZLogger.d(LOG_TAG ,"(handleSendCommand) add extra: push_time=[" + msgs[i]
				                           .substring(Protocol.MESSAGE_TIME.length()) + "]");
			}
			else if (msgs[i].startsWith(Protocol.PACK0.message())) {
				pack0Mode = true;
				intent.
				putExtra("pack0", msgs[i]
		                   .substring(Protocol.PACK0.length()));
				if (ZLogger.isDebug) ZLogger.d(LOG_TAG ,"(handleSendCommand) add extra: pack0Mode=[" + pack0Mode + "], pack0=[" + msgs[i]
		                   .substring(Protocol.PACK0.length()) + "]");
			}
			else if (msgs[i].startsWith(Protocol.PACKAGE0.message())) {
				pack0Mode = true;
				intent.
				putExtra("package0", msgs[i]
		                   .substring(Protocol.PACKAGE0.length()));
				if (ZLogger.isDebug) ZLogger.d(LOG_TAG ,"(handleSendCommand) add extra: pack0Mode=[" + pack0Mode + "], package0=[" + msgs[i]
		                   .substring(Protocol.PACK0.length()) + "]");
			}
			else if (msgs[i].startsWith(Protocol.N1.message())) {
				if( nvp[0] == null )
					nvp[0] = new NVPair();
				nvp[0].name = msgs[i]
							         .substring(Protocol.N1.length());
			} 
			else if (msgs[i].startsWith(Protocol.V1.message())) {
				if( nvp[0] == null )
					nvp[0] = new NVPair();
				nvp[0].value = msgs[i]
						             .substring(Protocol.V1.length());
			} 
			else if (msgs[i].startsWith(Protocol.N2.message())) {
				if( nvp[1] == null )
					nvp[1] = new NVPair();
				nvp[1].name = msgs[i]
						          .substring(Protocol.N2.length());
			}
			else if (msgs[i].startsWith(Protocol.V2.message())) {
				if( nvp[1] == null )
					nvp[1] = new NVPair();
				nvp[1].value = msgs[i]
						              .substring(Protocol.V2.length());
			}
			else if (msgs[i].startsWith(Protocol.N3.message())) {
				if( nvp[2] == null )
					nvp[2] = new NVPair();
				nvp[2].name = msgs[i]
							         .substring(Protocol.N3.length());
			}
			else if (msgs[i].startsWith(Protocol.V3.message())) {
				if( nvp[2] == null )
					nvp[2] = new NVPair();
				nvp[2].value = msgs[i]
						            .substring(Protocol.N3.length());
			} 
			else if (msgs[i].startsWith(Protocol.N4.message())) {
				if( nvp[3] == null )
					nvp[3] = new NVPair();
				nvp[3].name = msgs[i]
							         .substring(Protocol.N4.length());
			} 
			else if (msgs[i].startsWith(Protocol.V4.message())) {
				if( nvp[3] == null )
					nvp[3] = new NVPair();
				nvp[3].value = msgs[i]
						             .substring(Protocol.N4.length());
			}
		}

		// Expiry is checked first, so an expired message never reaches hasProcessed and never has
		// its time stored.
		if (hasExpired(intent)) {
			if (ZLogger.isDebug) ZLogger.e(LOG_TAG, "(handleSendCommand) pack has expired ==> discard");
		}
		else if (!hasProcessed(intent, Utils.mAppContext)) {
			// Pairs become extras only here, after both checks pass, and only when both name and
			// value are non-empty; a half-filled slot is dropped.
			for ( int i = 0; i < nvp.length; ++i )
				if (nvp[i] != null && !TextUtils.isEmpty(nvp[i].name)
						&& !TextUtils.isEmpty(nvp[i].value)) {
					intent.putExtra(nvp[i].name, nvp[i].value);
					if (ZLogger.isDebug) ZLogger.d(LOG_TAG ,"(handleSendCommand) add extra to intent: [" + nvp[i].name + "] - [" + nvp[i].value + "]");
				}
			// Broadcasts through the application context held by Utils, the same one passed to
			// hasProcessed.
			sendBroadcast(Utils.mAppContext, intent);
		} else {
			if (ZLogger.isDebug) ZLogger.e(LOG_TAG, "(handleSendCommand) pack has handled ==> discard");
		}
	}

}
