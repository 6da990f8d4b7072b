/*
 * Stores one time-record row per event through TimeRecordProvider and sends the stored rows to a
 * report endpoint. SaveTimeRecord maps the screen-on and screen-off broadcast actions to labels
 * and inserts a row with the current time and a zero duration. ReportUserbehavior reads every row
 * in id order and posts them as one text body, with the device's Wi-Fi MAC address and its digest
 * as headers. It deletes the posted rows only when the server answers HTTP 200.
 */
package com.teltario.livedemoservice.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.teltario.livedemoservice.database.TimeRecordContract;
import com.teltario.livedemoservice.database.TimeRecordProvider;
import com.teltario.livedemoservice.http.ServerAuth;
import com.teltario.livedemoservice.http.XComeHttpConnection;
import com.teltario.livedemoservice.http.XComeHttpRequest;
import com.teltario.livedemoservice.http.XComeHttpResponse;
import com.teltario.livedemoservice.tool.Const;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records screen and task events as time-record rows and reports the stored rows to the MKT
 * server.
 */
public class TimeRecordManager {
	private static final String LOG_TAG = "LiveDemoSrv3:TimeRecordManager";

	private Context mContext;
	private TimeRecordProvider mProvider;

	public TimeRecordManager(Context context) {
		mContext = context;
		mProvider = new TimeRecordProvider(context);
	}

	/**
	 * Screen on/off rows take their Const.TIME_DATA_* label; any other action is stored as it is.
	 */
	public void SaveTimeRecord(String action) {
		String label = action;
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			label = Const.TIME_DATA_SCREEN_ON;
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			label = Const.TIME_DATA_SCREEN_OFF;
		}
		// A fresh SimpleDateFormat per call keeps calls on different threads apart, as that class
		// is not thread-safe; the start time is the local time in Const.TIME_FORMAT.
		String start = new SimpleDateFormat(Const.TIME_FORMAT).format(new Date());
		long id = mProvider.insert(label, start, 0L);
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(SaveTimeRecord) [" + label + ", " + start + "] = [" + id + "]");
		}
	}

	/**
	 * Posts every stored row ("action,start,duration", rows joined by Const.TIME_RECORD_SPLID) and
	 * deletes the rows the server accepted.
	 */
	public void ReportUserbehavior() throws MalformedURLException {
		URL url = new URL(Utils.isStaging ? "http://staging.example:8080/MKTService/DemoV2/TimeRecord"
				: "https://production.example/MKTService/DemoV2/TimeRecord");
		StringBuilder body = new StringBuilder();
		// Stays -1 when the table is empty, which ends the report before any request is made.
		long lastId = -1;
		Cursor cursor = mProvider.query(TimeRecordContract.FeedEntry.TABLE_NAME, null, null, null, null, null,
				TimeRecordContract.FeedEntry._ID);
		try {
			while (cursor.moveToNext()) {
				// The separator goes between rows only, so two rows give "a,s,0", then the
				// separator, then "b,t,0".
				if (body.length() > 0) {
					body.append(Const.TIME_RECORD_SPLID);
				}
				body.append(cursor.getString(TimeRecordContract.FeedEntry.COLUMN_NUMBER_ACTION)).append(',')
						.append(cursor.getString(TimeRecordContract.FeedEntry.COLUMN_NUMBER_START)).append(',')
						.append(cursor.getLong(TimeRecordContract.FeedEntry.COLUMN_NUMBER_DURATION));
				// Column 0 is _ID, and rows come in ascending id order, so lastId ends as the
				// highest id in the body.
				lastId = cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(ReportUserbehavior) url = [" + url + "], lastId = [" + lastId + "]");
		}
		if (lastId < 0) {
			return;
		}

		String id = Utils.getWifiMacAddress(mContext);
		XComeHttpRequest request = new XComeHttpRequest();
		request.setConnectUrl(url.toString());
		request.putRequestHeader("id", id);
		request.putRequestHeader("auth", ServerAuth.getDigest(id));
		request.setRequestBodyString(body.toString());
		try {
			XComeHttpResponse response = XComeHttpConnection.connectHttp(request);
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(ReportUserbehavior) ResponseCode = [" + response.getResponseCode() + "]");
			}
			if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Deleting by id <= lastId removes exactly the rows that were sent, so rows saved
				// after the query stay for the next report; any other status, or an IOException,
				// keeps every row.
				mProvider.delete(TimeRecordContract.FeedEntry.TABLE_NAME, TimeRecordContract.FeedEntry._ID + " <= ?",
						new String[] { String.valueOf(lastId) });
			}
		} catch (IOException e) {
			ZLogger.e(LOG_TAG, e);
		}
	}
}
