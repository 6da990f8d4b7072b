/*
 * Runs a one-shot demo-content check and then closes without showing any screen. onCreate loads
 * system properties and takes the debug flag from the launching intent. It deletes an old result
 * file, runs ContentUtils.checkContent, then writes "0" to persist.sys.enableAPD. Last, it posts a
 * completion toast through ToastThread and calls finish.
 */
package com.teltario.livedemoservice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.teltario.livedemoservice.tool.ContentUtils;
import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

public class DemoContentActivity extends Activity {

	private static final String LOG_TAG = "LiveDemoSrv3:DemoContentActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getApplicationContext();

		// ZLogger.isDebug is not yet set from the intent here, so this log line depends on
		// whatever static value an earlier run left.
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(onCreate) SystemUtils.initSysProp()");
		}
		SystemUtils.initSysProp(context);

		long timeStart = System.currentTimeMillis();

		boolean isDebugging;
		// Only an int extra of exactly 1 turns debug logging on; a missing extra defaults to 0,
		// which leaves it off.
		int debug = getIntent().getIntExtra("debug", 0);
		isDebugging = (1 == debug);
		ZLogger.isDebug = isDebugging;

		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(onCreate) Utils.deleteFile(/sdcard/LiveDemoResult.txt);");
		}
		Utils.deleteFile("/sdcard/LiveDemoResult.txt");
		if (ZLogger.isDebug) {

			ZLogger.d(LOG_TAG, "(onCreate) Intent(debug) = [" + debug + "]");
		}

		boolean avulible = Utils.isAPDavalible();
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(onCreate) isAPDavalible() = [" + avulible + "]");
		}

		// Uses "-1" when the property is unset; this first read feeds only the debug log, so it
		// records the value before the write below.
		String sys_enable_apd = Utils.getSystemProperty("persist.sys.enableAPD", "-1");
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(onCreate) 1. persist.sys.enableAPD = [" + sys_enable_apd + "]");
		}

		ContentUtils.checkContent(getApplicationContext(), true);

		// The write comes after checkContent, so the check runs under the earlier property value.
		Utils.setSystemProperty("persist.sys.enableAPD", "0");

		if (ZLogger.isDebug) {
			sys_enable_apd = Utils.getSystemProperty("persist.sys.enableAPD", "-1");
			ZLogger.d(LOG_TAG, "(onCreate) 2. persist.sys.enableAPD = [" + sys_enable_apd + "]");
		}

		long timeEnd = System.currentTimeMillis();
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(onCreate) [*****************************************************************************************]");
			ZLogger.d(LOG_TAG, "(onCreate) timeStart : [" + timeStart + "], timeEnd : [" + timeEnd + "] - timeTotal : [" + (timeEnd - timeStart) + "] ms.");
		}

		String strCheckFinish = context.getResources().getString(R.string.demo_content_check_finish);
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(onCreate) demo_content_check_finish = [" + strCheckFinish + "]");
		}
		new ToastThread(strCheckFinish).start();

		// Finishing right after starting the thread is why the toast is built from
		// DemoContentActivity.this in a posted Runnable rather than shown inline.
		finish();
	}

	class ToastThread extends Thread {

		private String message = null;

		public ToastThread(String msg) {
			message = msg;
		}

		public void run() {
			// Moves the toast call onto the main thread, because run() executes on this worker
			// thread.
			runOnUiThread(new Runnable() {

				// 在此方法內的程式，是執行在主執行緒上
				public void run() {
					Utils.toast(DemoContentActivity.this, message, Toast.LENGTH_LONG);
				}
			});
		}
	}
}
