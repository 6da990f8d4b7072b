/*
 * Aliases of Android call log column names, used both as XML attribute names and as insert keys.
 */
package com.teltario.dummydata;

import android.provider.CallLog;

public class CallLogField {
	public static final String NUMBER = CallLog.Calls.NUMBER;

	public static final String DATE = CallLog.Calls.DATE;

	public static final String DURATION = CallLog.Calls.DURATION;

	public static final String TYPE = CallLog.Calls.TYPE;

}
