/*
 * Produces one device ID for push registration. It prefers a value cached in CMCRegistryManager,
 * then the modem IMEI unless the ro.carrier property is "wifi-only", then the Wi-Fi MAC. Only the
 * MAC path writes back to the cache, so after a MAC is used, later calls return it directly.
 * isReadToUse follows the same order to report whether an ID can be produced yet, and may switch
 * Wi-Fi on; mIsWifiStartedByUs lets getWiFiMac switch it off again after reading.
 */
package com.teltario.gcmc.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teltario.gcmc.CMCRegistryManager;
import com.teltario.livedemoservice.tool.ZLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UniqueId {

	private static final String LOG_TAG = "LiveDemoSrv3:CMC:UniqueId";
	private static final String UNKNOWN = "unknown";

	public static final String WIFI_ONLY = "wifi-only";

	private Context mContext;
	private CMCRegistryManager mRegMgr;
	private boolean mIsWifiStartedByUs = false;

	private static UniqueId mUId = null;

	private UniqueId(Context pContext) {
		mContext = pContext;
		mRegMgr = CMCRegistryManager.getInstance(pContext);
	}

	/**
	 * Lazily creates the one shared instance; the Context from the first call is kept and later
	 * arguments are ignored.
	 */
	public static UniqueId getInstances(Context pContext) {
		if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(getInstances) pContext = ["
		                + pContext + "], mUId = [" + mUId + "]");
		if (mUId == null) {
			mUId = new UniqueId(pContext);
		}
		return mUId;
	}

	/**
	 * True when a cached ID exists; otherwise it depends on the telephony check, or on the Wi-Fi
	 * check when the carrier is wifi-only, compared case-insensitively. Unlike getId, it does not
	 * fall back to Wi-Fi when telephony is not ready.
	 */
	public boolean isReadToUse() {
		boolean IsReadToUse = false;

		if (mRegMgr.getUniqueId() != null) {
			IsReadToUse = true;
			if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(isReadToUse) use cached uniqueID");
		} else if (!WIFI_ONLY.equalsIgnoreCase(SystemProperties.get(
				"ro.carrier", UNKNOWN))) {
			IsReadToUse = isTelephonyReadyToUse();
		} else {
			IsReadToUse = isWifiReadyToUse();
		}

		return IsReadToUse;
	}

	public String getId() {
		String id = null;

		final String uniuqeId = mRegMgr.getUniqueId();
		final String roCarrier = SystemProperties.get("ro.carrier",
				UNKNOWN).toLowerCase();
		if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(getId) mRegMgr.getUniqueId() = [" + uniuqeId + "]");
		if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(getId) WIFI_ONLY = [" + WIFI_ONLY + "], [ro.carrier] = [" + roCarrier + "]");
		if (uniuqeId != null) {
			if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(getId) get cached uniqueID");
			id = uniuqeId;
		} else if (!WIFI_ONLY.equals(roCarrier)) {
			if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(getId) get Modem IMEI");
			id = getModemIMEI();
		}

		// Also reached when the IMEI is null or empty, so a phone without a readable IMEI falls
		// back to the MAC.
		if (TextUtils.isEmpty(id)) {
			if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(getId) get WiFi Mac");
			id = getWiFiMac();
		}

		if (!TextUtils.isEmpty(id)) {
			// Applied to cached values as well, so a cached "aabb" is returned as "AABB".
			id = id.toUpperCase();// to upper case
		}
		if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(getId) final - id = [" + id + "]");
		return id;
	}
	
	/**
	 * Starts from the system TELEPHONY_SERVICE and replaces it with the slot-0 manager from a
	 * getTmBySlot(int, Context) method when reflection finds one; any reflection failure keeps the
	 * system service.
	 */
	private TelephonyManager getTelephonyManager(){
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		try{
			Method m = TelephonyManager.class.getDeclaredMethod("getTmBySlot",int.class,Context.class);
			telephonyManager = (TelephonyManager)m.invoke(TelephonyManager.class, 0,mContext);
		}catch(NoSuchMethodException e){
			
		}catch(IllegalAccessException e){
			
		}catch(InvocationTargetException e){
			
		}
		return telephonyManager;
	}

	private boolean isTelephonyReadyToUse() {
		boolean IsReadToUse = true;

		TelephonyManager telephonyManager = getTelephonyManager();
		if (telephonyManager == null) {
			IsReadToUse = false;
			if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "===== TelephonyManager is NULL.");
		} else if (telephonyManager.getDeviceId() == null) {
			IsReadToUse = false;
			if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "===== TelephonyManager.getDeviceId() is NULL.");
		}

		return IsReadToUse;
	}

	private boolean isWifiReadyToUse() {
		boolean IsReadToUse = true;

		// check whether we can get wifi mac address
		final WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			IsReadToUse = false;
			if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "===== wifiManager is NULL.");
		} else if (wifiManager.getConnectionInfo() == null) {
			IsReadToUse = false;
			if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "===== wifiManager.getConnectionInfo() is NULL.");
		} else {
			final String mac = wifiManager.getConnectionInfo().getMacAddress();
			if (TextUtils.isEmpty(mac)) {
				IsReadToUse = false;
				if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "===== wifiManager.getConnectionInfo() is NULL.");
				// If Wi-Fi was off, it is switched on so that a MAC can be read on a later call,
				// and the flag records that this class did it.
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
					mIsWifiStartedByUs = true;
				}
			}
		}

		return IsReadToUse;
	}

	private String getModemIMEI() {
		TelephonyManager telephonyManager = getTelephonyManager();
		if (telephonyManager != null)
			return telephonyManager.getDeviceId();

		// Reached only when getTelephonyManager returned null.
		telephonyManager = TelephonyManager.getDefault();

		final String imei = telephonyManager.getDeviceId();
		return imei;
	}

	private String getWiFiMac() {
		final WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);

		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		String mac = wifiInfo.getMacAddress();
		if (mac != null) {
			// For example, "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", and that value is cached so
			// getId returns it next time without querying Wi-Fi.
			mac = mac.toUpperCase().replaceAll(":", ""); // remove the colons from the MAC address
			mRegMgr.setUniqueId(mac);
		}

		// Restores the Wi-Fi state only when isWifiReadyToUse was the one that turned it on.
		if (mIsWifiStartedByUs) {
			wifiManager.setWifiEnabled(false);
			mIsWifiStartedByUs = false;
		}

		return mac;
	}

}
