/*
 * Keeps the device's persistent push settings in a private SharedPreferences file: a device id,
 * the push server address and port, and a ring of up to 100 push timestamps. The first getInstance
 * call builds the single instance, and its constructor writes default address and port values only
 * when those keys are missing, so stored values survive restarts. The setters use commit(), which
 * writes synchronously before returning.
 */
package com.teltario.gcmc;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.livedemoservice.tool.Const;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

public class CMCRegistryManager {
    private final String LOG_TAG = "LiveDemoSrv3:CMC:CMCRegistryManager";

    private static final String PREFERENCES_NAME = "dmc_stat";

    /**
     * Number of timestamp slots, stored under keys "pref_push_time_0" through "pref_push_time_99".
     */
    private static final int MAX_SAVED_SLOT = 100;
    private static final String DEVICE_UNIQUE_ID = "pref_device_unique_id";
    private static final String PUSH_SERVER_ADDRESS = "pref_push_server_address";
    private static final String PUSH_SERVER_PORT = "pref_push_server_port";
    private static final String PUSH_TIME = "pref_push_time_";

    /**
     * Created on the first getInstance call; later calls return this same object and ignore their
     * context argument.
     */
    private static CMCRegistryManager mInstance;

    private SharedPreferences mPref;

    public static int NO_RING_VOLUME_PREFS = Integer.MIN_VALUE;

    private CMCRegistryManager(Context context) {
        mPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        initRegistry(mPref);
    }

    private void initRegistry(SharedPreferences pref) {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(initRegistry) Utils.mAppContext = [" + Utils.mAppContext + "]");
        }

        String pushServerAddr = "push.example";
        if (Utils.isStaging) {
            pushServerAddr = "push-staging.example";
        }

        // The default is written only if the key is absent, so an address saved earlier is never
        // overwritten here.
        if (!pref.contains(PUSH_SERVER_ADDRESS)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PUSH_SERVER_ADDRESS, pushServerAddr);
            editor.commit();
        }

        int pushServerPort = Const.DEFAULT_PUSH_SERVER_PORT;
        if (!pref.contains(PUSH_SERVER_PORT)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PUSH_SERVER_PORT, pushServerPort);
            editor.commit();
        }

        if (ZLogger.isDebug) {
            // These log the default values chosen above, which may differ from what is already
            // stored.
            ZLogger.d(LOG_TAG, "(initRegistry) PUSH_SERVER_ADDRESS = [" + pushServerAddr + "]");
            ZLogger.d(LOG_TAG, "(initRegistry) PUSH_SERVER_PORT = [" + pushServerPort + "]");
        }
    }

    public static CMCRegistryManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CMCRegistryManager(context);
        }
        return mInstance;
    }

    public void setUniqueId(String regId) {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(setUniqueId) DEVICE_UNIQUE_ID = [" + regId + "]");
        }
        mPref.edit().putString(DEVICE_UNIQUE_ID, regId).commit();
    }

    public String getUniqueId() {
        // Returns null until setUniqueId has stored a value.
        return mPref.getString(DEVICE_UNIQUE_ID, null);
    }

    public long[] getPushTime() {
        // Slots come back in storage order, not time order, and unused slots read as 0.
        long[] ret = new long[MAX_SAVED_SLOT];
        for (int i = 0; i < MAX_SAVED_SLOT; i++) {
            ret[i] = mPref.getLong(PUSH_TIME + i, 0);
        }

        return ret;
    }

    public void setPushTime(long time) {
        // Starting max at 1 means a slot holding 0 or 1 ends the scan at once.
        long max = 1;
        int max_idx = -1;
        long curr;
        // Find the last slot of the ascending run, then write into the next slot (ring buffer)
        for (int i = 0; i < MAX_SAVED_SLOT; i++) {
            curr = mPref.getLong(PUSH_TIME + i, 0);
            // The comparison is strict, so a value equal to the previous slot also ends the run.
            if (max < curr) {
                max = curr;
                max_idx = i;
            } else {
                break;
            }
        }
        // With all slots 0, max_idx stays -1 and slot 0 is written. With slots [10, 20, 5, ...],
        // max_idx is 1 and slot 2 is overwritten. With all 100 slots ascending, (99 + 1) % 100
        // wraps to slot 0.
        mPref.edit().putLong(PUSH_TIME + (max_idx + 1) % MAX_SAVED_SLOT, time).commit();
    }
}
