/*
 * Static accessors over one SharedPreferences file holding the push retry index, a server address
 * and port override, and a ring of up to 100 push timestamps. Every method is synchronized on the
 * class, so reads and writes from threads of one process do not interleave, and commit writes each
 * change synchronously.
 */
package com.teltario.gcmc.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.livedemoservice.tool.Const;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

public class PushRegistryManager {
	private final static String LOG_TAG = "LiveDemoSrv3:GCMC:PushRegistryManager";

	private static final String PREFERENCES_NAME = "dmc_push_stat";

	private static final String PUSH_RETRY_INDEX = "pref_push_retry_index";

	private static final String PUSH_SERVER_ADDRESS = "pref_push_server_address";

	private static final String PUSH_SERVER_PORT = "pref_push_server_port";

	private static final String PUSH_TIME = "pref_push_time_";
	private static final int MAX_SAVED_SLOT = 100;

	public synchronized static int getPushRetryIndex(Context pContext) {
		SharedPreferences spref = pContext.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_MULTI_PROCESS
						| Context.MODE_PRIVATE);
		int ret = spref.getInt(PUSH_RETRY_INDEX, 0);
		return ret;
	}

	public synchronized static void setPushRetryIndex(Context pContext,
			int index) {
		SharedPreferences spref = pContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		spref.edit().putInt(PUSH_RETRY_INDEX, index).commit();
	}

	public synchronized static void setPushServerAddress(Context pContext,
			String addr) {
		SharedPreferences spref = pContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		spref.edit().putString(PUSH_SERVER_ADDRESS, addr).commit();
	}

	public synchronized static String getPushServerAddress(Context pContext) {
		SharedPreferences spref = pContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		// With no stored address, the default host depends on Utils.isStaging.
		String defaultServerAddress = Utils.isStaging ? "push-staging.example" : "push-server.example";

		return spref.getString(PUSH_SERVER_ADDRESS, defaultServerAddress);
	}

	public synchronized static void setPushServerPort(Context pContext, int port) {
		SharedPreferences spref = pContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		spref.edit().putInt(PUSH_SERVER_PORT, port).commit();
	}

	public synchronized static int getPushServerPort(Context pContext) {
		SharedPreferences spref = pContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return spref.getInt(PUSH_SERVER_PORT, Const.DEFAULT_PUSH_SERVER_PORT);
	}

	/**
	 * Returns all 100 slots in slot order, with 0 for slots never written; after the ring wraps,
	 * slot order is not time order.
	 */
	public synchronized static long[] getPushTime(Context pContext) {
		SharedPreferences spref = pContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		long[] ret = new long[MAX_SAVED_SLOT];
		for (int i = 0; i < MAX_SAVED_SLOT; i++) {
			ret[i] = spref.getLong(PUSH_TIME + i, 0);
		}
		return ret;
	}

	/**
	 * Finds the newest slot by scanning from slot 0 while values strictly rise, then writes to the
	 * slot after it, so times must be given in increasing order for the ring to work.
	 */
	public synchronized static void setPushTime(Context pContext, long time) {
		SharedPreferences spref = pContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// Starting at 1 treats values 0 and 1 as empty slots; with an empty store max_idx stays -1
		// and the write lands in slot 0.
		long max = 1;
		int max_idx = -1;
		for (int i = 0; i < MAX_SAVED_SLOT; i++) {
			long curr = spref.getLong(PUSH_TIME + i, 0);
			if (max < curr) {
				max = curr;
				max_idx = i;
			} else {
				break;
			}
		}
		if (ZLogger.isDebug)
			ZLogger.v(LOG_TAG, "(setPushTime) write pos = [" + ((max_idx + 1) % MAX_SAVED_SLOT) + "]");
		// The modulo wraps the write: with slot 99 newest, the next time goes to slot 0, and with
		// slot 0 then newest the scan stops at slot 1 and overwrites it next.
		spref.edit().putLong(PUSH_TIME + (max_idx + 1) % MAX_SAVED_SLOT, time)
				.commit();
	}
}
