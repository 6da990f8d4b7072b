/*
 * Handles broadcasts that drive a device's demo mode, whose state is an integer flag read and
 * written through Utils.AccFlagRead and Utils.AccFlagWrite, where a write returning 0 counts as
 * success. Each onReceive may first wake the screen and relaunch the demo app, then dispatches on
 * the action. FOTA_FLAG maps a server status plus the current flag to an operation for
 * doOperation. ACTIVED and INSTALL_DEMOAPK set the flag and start LiveDemoService, and
 * QUERY_STATUS starts a periodic poll that asks the server for the status itself. Before changing
 * the flag, the ACTIVED, INSTALL_DEMOAPK and doOperation paths ask PartitionManager.canActived,
 * and a refusal posts a message to mHandler that shows an invalid-status system alert.
 */
package com.teltario.livedemoservice.receiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import com.teltario.livedemoservice.R;
import com.teltario.livedemoservice.database.TimeRecordProvider;
import com.teltario.livedemoservice.http.ServerAuth;
import com.teltario.livedemoservice.service.LiveDemoService;
import com.teltario.livedemoservice.tool.Const;
import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class LiveDemoReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "LiveDemoSrv3:LiveDemoReceiver";
	/**
	 * Set by doOperation from the last field and the first character of the operation string, and
	 * read again later by the reporting thread that doOperation starts.
	 */
	private String recode = "";
	private String unOrin = "";
	/**
	 * Static but reassigned from PartitionManager.getInstance on every onReceive before any branch
	 * uses it.
	 */
	private static PartitionManager mPartitionManager = null;
	Context mContext;
	TimeRecordProvider mProvider;
	/**
	 * Created lazily on the first wakeupScreen call and then reused, so the release call acts on
	 * the same wake lock object that was acquired.
	 */
	private PowerManager pm;
	private PowerManager.WakeLock wl;

	// When the app receives an invalid status, it displays a pop-up
	// dialog with the "invalid" message
	Handler mHandler = new Handler() {
		// Runs on the looper of the thread that created this receiver, so dialogs requested from
		// worker threads are built there; only MSG_SHOW_INVALID_WIN is acted on.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(handleMessage) msg.what = ["+msg.what+"]");
			switch (msg.what) {
				case Const.MSG_SHOW_INVALID_WIN: // show invalid window
					showAlert();
					break;
			}
		};
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		mPartitionManager = PartitionManager.getInstance(mContext);
		
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(onReceive) SystemUtils.initSysProp()");
		SystemUtils.initSysProp(mContext);
		
		String action = intent.getAction();
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(onReceive) action = ["+action+"]");
		
		// Read once here; every later branch of this call compares against this value, not against
		// a flag written during the call.
		int demoflag = Utils.AccFlagRead();
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(onReceive) demoflag = ["+demoflag+"]");
		
		// Runs before the action dispatch, for every action, once the flag is at least 1; the
		// static isDemoappAlive stays true for the rest of the process once any DEMOAPP_ALIVE
		// broadcast sets it.
		if (demoflag >= 1) {
            if (ZLogger.isDebug)
            	ZLogger.d(LOG_TAG, "(onReceive) DEMOAPP_ALIVE = [asus.intent.action.DEMOAPP_ALIVE], Action = [" + action+"]");
			
            if ("asus.intent.action.DEMOAPP_ALIVE".equals(action)) {
				LiveDemoService.isDemoappAlive = true;
			}
			
            if (ZLogger.isDebug)
                ZLogger.d(LOG_TAG, "(onReceive) LiveDemoService.isDemoappAlive = ["+ LiveDemoService.isDemoappAlive+"]");
			
			// The acquire is followed at once by the release in finally, so the screen is only
			// switched on briefly before the demo app is started.
			if (LiveDemoService.isDemoappAlive && !Utils.isScreenOn(mContext)) {
				try {
					wakeupScreen(mContext, true);
				} catch (Exception e) {
					ZLogger.e(LOG_TAG, e);
				} finally {
					wakeupScreen(mContext, false);
				}
				Utils.startDemoApp(mContext);
			}

		}

		if (action.equals("asus.intent.action.FOTA_FLAG")) {
			// FOTA Server Call
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(onReceive) Action ==>> FOTA_FLAG_ACTION:[asus.intent.action.FOTA_FLAG]");
			
			// Stamped for every FOTA_FLAG broadcast, before the pwd check, which restarts the
			// two-hour quiet window tested in addTimer.
			Date nowDate = new Date();
			long nowMilliSec = nowDate.getTime();
			mContext.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
			.putLong("last_intent_time", nowMilliSec).commit();

			String pwdString = intent.getStringExtra("pwd");
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(onReceive) intent-(pwd) received = ["+(pwdString != null)+"]");
			
			// The status reaches doOperation only when the pwd extra equals this fixed string
			// exactly; a missing extra is null and does not match.
			if ("<FOTA_PASSWORD>".equals(pwdString)) {
				String status = intent.getStringExtra("fota_flag");
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(onReceive) received fota_flag = ["+status+"]");
				
				// getOperation returns null when no pair matches, and doOperation returns at once
				// on a null or empty op.
				doOperation(getOperation(status));
			}
		} else if ("asus.intent.action.ACTIVED".equals(action)) {
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(onReceive) Action = ACTIVED_DEMOUNIT_ACTION [asus.intent.action.ACTIVED]");
			
			Utils.mountAPD();
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(onReceive) Utils.mountAPD() finish.");
			
			boolean canActived  = mPartitionManager.canActived();
			if (ZLogger.isDebug) 
				ZLogger.d(LOG_TAG, "(onReceive) mPartitionManager.CanActived() = [" + canActived+"]");
			if(canActived == false){
				ifInvalid();
				if (ZLogger.isDebug) 
					ZLogger.d(LOG_TAG, "(onReceive) ifInvalid - return .......");
			}else{
				// On a failed write (non-zero result) no dialog is shown and the service is not
				// started.
				int resultWriteAccFlag = Utils.AccFlagWrite(2); 
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(onReceive) Utils.AccFlagWrite(2) = ["+resultWriteAccFlag+"]");
				
				if (resultWriteAccFlag == 0) {
					showDialog(R.string.msg_activated_success_online);
					if (ZLogger.isDebug)
						ZLogger.d(LOG_TAG, "(onReceive) showScreenLock()");
					
					showScreenLock();
					
					if (ZLogger.isDebug)
						ZLogger.d(LOG_TAG, "(onReceive) context.startService(new Intent(context, LiveDemoService.class))");
				
					context.startService(new Intent(context, LiveDemoService.class));
				}
			}
		} else if ("asus.intent.action.INSTALL_DEMOAPK".equals(action)) {
			if (ZLogger.isDebug) 
				ZLogger.d(LOG_TAG, "(onReceive) Action = INSTALL_DEMO_ACTION [asus.intent.action.INSTALL_DEMOAPK]");
			
			// Built before the checks so that the branch for an already set flag can add the
			// fromCauc extra to it.
			Intent cIntent = new Intent(context, LiveDemoService.class);
			// check whether the partition allows activation
			boolean canActived  = mPartitionManager.canActived();
			if (ZLogger.isDebug) 
				ZLogger.d(LOG_TAG, "(onReceive) mPartitionManager.canActived() = [" + canActived+"]");
			
			if(canActived == false){
				ifInvalid();
				if (ZLogger.isDebug) 
					ZLogger.d(LOG_TAG, "(onReceive) ifInvalid - return .......");
			}else{
				if (ZLogger.isDebug) 
					ZLogger.d(LOG_TAG, "(onReceive) demoflag = ["+demoflag+"]");
				
				// A flag of 0 is written to 1 and the offline message is shown; a flag already
				// above 0 is left as is and the service is told through the fromCauc extra. The
				// service is started in both cases, even when AccFlagWrite(1) fails.
				if (demoflag == 0) {
					int resultWriteAccFlag = Utils.AccFlagWrite(1);
					if (ZLogger.isDebug) 
						ZLogger.d(LOG_TAG, "(onReceive) Utils.AccFlagWrite(1) = ["+resultWriteAccFlag+"]");
					
					if (resultWriteAccFlag == 0) {
						showDialog(R.string.msg_activated_success_offline);
						if (ZLogger.isDebug)
							ZLogger.d(LOG_TAG, "(onReceive) showScreenLock()");
						
						showScreenLock();
					}
				} else if (demoflag > 0) {
					if (ZLogger.isDebug)
						ZLogger.d(LOG_TAG, "(onReceive) cIntent.putExtra('fromCauc', true)");
					
					cIntent.putExtra("fromCauc", true);
				}
				
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(onReceive) cIntent = [new Intent(context, LiveDemoService.class)]");
				
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(onReceive) context.startService(cIntent)");
				
				context.startService(cIntent);
			}
		} else if ("asus.intent.action.QUERY_STATUS".equals(action)) {
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(onReceive) Action = QUERY_STATUS_ACTION [asus.intent.action.QUERY_STATUS]");

			addTimer();
		}
	}
	
	/**
	 * Acquires or releases the screen wake lock, with lock screen sounds muted meanwhile.
	 * @param context
	 * @param acquire true: acquire the wake lock / false: release the wake lock.
	 */
    private void wakeupScreen(Context context, boolean acquire) {
		// The sounds setting counts as on unless it is stored as 0, with 1 assumed when it is
		// absent; it is forced to 0 around the wake lock call and then set back to 1, so a stored
		// 0 is never touched.
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(wakeupScreen) b = ["+acquire+"]");
		
		// Disable Lock Screen sound.
		boolean isLockScreenSoundsEnabled = Settings.System.getInt(context
				.getContentResolver(), "lockscreen_sounds_enabled", 1) != 0;
		if (isLockScreenSoundsEnabled == true) {
			Settings.System.putInt(context.getContentResolver(),
					"lockscreen_sounds_enabled", 0);
		}

		if (pm == null)
		pm = (PowerManager) context.getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP makes acquiring turn the screen on, instead of only keeping an
		// already lit screen on.
		if (wl == null)
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, LOG_TAG);
		if (acquire == true) {
			wl.acquire();
		} else {
			wl.release();
		}

		// Restore previous system settings
		if (isLockScreenSoundsEnabled == true) {
			Settings.System.putInt(context.getContentResolver(),
					"lockscreen_sounds_enabled", 1);
		}

	}

	/**
	 * Builds the key "status,flag" from the received status and the current flag, so a status "X"
	 * with flag 2 is looked up as "X,2"; String.valueOf turns a null status into the text "null".
	 */
	String getOperation(String fstatus) {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "getOperation("+fstatus+")");
		
		int flag = Utils.AccFlagRead();
		String statuString = String.valueOf(fstatus) + "," + String.valueOf(flag);
		
		int pos = -1;
		int len = Const.PAIRES_STRINGS.length;
		for (int i = 0; i < len; i++) {
			if (Const.PAIRES_STRINGS[i].equals(statuString)) {
				pos = i;
				break;
			}
		}
		// Relies on PAIRES_STRINGS and OP_STRINGS being parallel arrays: the operation is taken
		// from the same index as the first matching key.
		return pos == -1 ? null : Const.OP_STRINGS[pos];
	}

	/**
	 * Splits op on its first and last commas, so "u,0,CA" gives unOrin "u", flagstr "0" and recode
	 * "CA"; the rest decides whether to write the flag, start the service, report to the server
	 * and broadcast a master clear.
	 */
	private void doOperation(String op) {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(doOperation) op:["+op+"]");

		if (TextUtils.isEmpty(op)) {
			return;
		}

		String flagstr;

		unOrin = "";
		recode = "";
		unOrin = op.substring(0, 1);
		flagstr = op.substring(op.indexOf(',') + 1, op.lastIndexOf(','));
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(doOperation) flagstr = ["+flagstr+"]");
		
		recode = op.substring(op.lastIndexOf(',') + 1);

		// Stays 0 when the middle field is not an integer, so an unparsable field is handled as a
		// request to write 0.
		int flag = 0;
		try {
			flag = Integer.parseInt(flagstr);
		} catch (Exception e) {
			ZLogger.e(LOG_TAG, e);
		}
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(doOperation) flag = ["+flag+"]");
		
		// A flag of -1 stops here, before even the canActived check, leaving the stored flag
		// unchanged.
		if (flag == -1) {
			return;
		}

		int demoflag = Utils.AccFlagRead();
		// check whether the partition allows activation first.
		boolean canActived  = mPartitionManager.canActived();
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(doOperation) demoflag = ["+demoflag+"]");
			ZLogger.d(LOG_TAG, "(doOperation) canActived = ["+canActived+"]");
		}
		if(canActived == false){
			ifInvalid();
			return; 
		}
		
		// The lock screen settings are opened only on a move from 0 straight to 2, and before the
		// write is attempted.
		if (demoflag == 0
				&& flag == 2) {
			showScreenLock();
		}
		
		// None of the steps below run when the flag write fails.
		if (Utils.AccFlagWrite(flag) == 0) {
			if (flag == 2) {
				mContext.startService(new Intent(mContext,
						LiveDemoService.class));
			}
			// With no result code, the "u" case runs at once on the calling thread: it clears the
			// flag to 0 and broadcasts MASTER_CLEAR only if that write succeeds; "n" and "i" do
			// nothing.
			if (recode == null || recode.isEmpty()) {
				if (unOrin.equals("u")) {
					if (Utils.AccFlagWrite(0) == 0) {
						mContext.sendBroadcast(new Intent(
								"android.intent.action.MASTER_CLEAR"));
						}
				} else if (unOrin.equals("n")) {
					// Do nothing;
				} else if (unOrin.equals("i")) {
				}
			} else {
				// With a result code, the report needs the network, so it runs on a new thread;
				// the thread reads the recode and unOrin fields when it runs, not when it is
				// created.
				new Thread(new Runnable() {
					public void run() {
						// Report the result to the FOTA server.
						try {
							// A code other than CA or CD sends no report but still goes on to the
							// "u" handling; an IOException from the report skips that handling.
							if (recode.equals("CA")) {
								updateFotaStatus(true);
							} else if (recode.equals("CD")) {
								updateFotaStatus(false);
							}
							if (unOrin.equals("u")) {
								if (Utils
										.AccFlagWrite(0) == 0) {
									mContext.sendBroadcast(new Intent(
											"android.intent.action.MASTER_CLEAR"));
								}
							} else if (unOrin.equals("n")) {

							} else if (unOrin.equals("i")) {
							}
						} catch (IOException e) {
							ZLogger.e(LOG_TAG, e);
						}
					}
				}).start();

			}
		}
	}

	// Report the result to the FOTA server.
	private void updateFotaStatus(boolean isAdd) throws IOException {
		// The URL is chosen by isAdd (status A or D) and by Utils.isStaging, and its scheme
		// decides whether the HTTPS or the plain HTTP connection class is used. Only the response
		// code is checked; the body is never read.
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(updateFotaStatus) isAdd = ["+isAdd+"]");
		
		String urlFotaStatus = "";
		if (isAdd) {
			if (Utils.isStaging) {
				urlFotaStatus = "http://staging.example:8080/MKTService/DemoV2/UpdateStatus?status=A";
			} else {
				urlFotaStatus = "https://production.example/MKTService/DemoV2/UpdateStatus?status=A";
			}
		} else {
			if (Utils.isStaging) {
				urlFotaStatus = "http://staging.example:8080/MKTService/DemoV2/UpdateStatus?status=D";
			} else {
				urlFotaStatus = "https://production.example/MKTService/DemoV2/UpdateStatus?status=D";
		}
		}

		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(updateFotaStatus) urlFotaStatus = ["+urlFotaStatus+"]");

		// Whether this URL is HTTPS or HTTP
		boolean isHttps = urlFotaStatus.startsWith("https://");

		URL url;
		// The device is identified by its Wi-Fi MAC address in the id header, with the auth header
		// computed from the same value by ServerAuth.getDigest.
		String id = Utils.getWifiMacAddress(mContext);

		HttpsURLConnection httpsConnection = null;
		HttpURLConnection httpConnection = null;
		int responseCode = 200;

		try {
			url = new URL(urlFotaStatus);

			if (isHttps) {
				httpsConnection = (HttpsURLConnection) url.openConnection();
				httpsConnection.setRequestMethod("GET");
				// 60 s to connect and 300 s to read, so one report can hold its worker thread for
				// about six minutes.
				httpsConnection.setConnectTimeout(60000);
				httpsConnection.setReadTimeout(300000);
				httpsConnection.setRequestProperty("id", id);
				httpsConnection.setRequestProperty("auth", ServerAuth
						.getDigest(id));
				httpsConnection.connect();
				responseCode = httpsConnection.getResponseCode();
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(updateFotaStatus) HTTPS-responseCode = ["+responseCode+"]");
				
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("Bad HTTPS response: "
							+ responseCode);
				}
			} else {
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestMethod("GET");
				httpConnection.setConnectTimeout(60000);
				httpConnection.setReadTimeout(300000);
				httpConnection.setRequestProperty("id", id);
				httpConnection.setRequestProperty("auth", ServerAuth
						.getDigest(id));
				httpConnection.connect();
				responseCode = httpConnection.getResponseCode();
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(updateFotaStatus) HTTP-responseCode = ["+responseCode+"]");
				
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("Bad HTTP response: " + responseCode);
				}
			}

		} catch (Exception ep) {
			ZLogger.e(LOG_TAG, ep);
			// The caller then skips what follows a successful report, such as the master clear.
			throw new IOException(ep);
		} finally {
			// Both handles are checked because only the one matching the URL scheme was opened.
			if (httpsConnection != null) {
				httpsConnection.disconnect();
			}
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}

	}

	// One hourly check per process, however many QUERY_STATUS broadcasts arrive.
	static Runnable checkRunnable;

	/**
	 * Because checkRunnable is static, every later receiver instance returns early here, and the
	 * posted runnable keeps using the mContext, mHandler and fields of the instance that first
	 * created it.
	 */
	private void addTimer() {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(addTimer) start ...");
		if (checkRunnable != null) {
			return;
		}
		
		checkRunnable = new Runnable() {
			public void run() {
				
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(addTimer) - run()");
				
				Date nowDate = new Date();
				long nowMilliSec = nowDate.getTime();
				SharedPreferences sharedPreferences = mContext
						.getSharedPreferences("setting", Context.MODE_PRIVATE);
				// A value of 0 means no FOTA_FLAG time has been stored yet.
				long last = sharedPreferences.getLong("last_intent_time", 0);
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(addTimer) last = ["+last+"]");
				
				// The stamp is saved but the local last stays 0, so on that run nowMilliSec - 0
				// passes the two-hour test and, with the flag at 2 and the device online, a query
				// is made at once.
				if (last == 0) {
					sharedPreferences.edit()
							.putLong("last_intent_time", nowMilliSec).commit();
				}

				// Query the server when online mode and no FOTA intent for 2 hours
				if (Utils.AccFlagRead() == 2 && (nowMilliSec - last >= 2L * Const.MS_HOUR)) {
					if (Utils.isOnline(mContext)) {
						// The query runs on its own thread, and its result then goes through the
						// same getOperation and doOperation path as a FOTA_FLAG broadcast;
						// doOperation then runs on that worker thread.
						new Thread(new Runnable() {
							public void run() {
								String[] reStrings = QueryStatus();
								if (reStrings != null && reStrings.length > 0) {
									// Only the first line of the response body is taken as the
									// status.
									final String fotastatus = reStrings[0];
									if (ZLogger.isDebug)
										ZLogger.d(LOG_TAG, "(addTimer) QueryStatus staus = ["+fotastatus+"]");
									
									doOperation(getOperation(fotastatus));
								}
							}
						}).start();
					}
				}
				// check again in one hour
				mHandler.postDelayed(this, Const.RECEIVER_CHECKOUT_PERIOD);
			}
		};
		// The first check runs one period after addTimer, not immediately, and each run posts
		// itself again.
		mHandler.postDelayed(checkRunnable, Const.RECEIVER_CHECKOUT_PERIOD);
	}

	/***** Query Function ********/
	private String[] QueryStatus() {
		// Uses the same URL selection, headers and timeouts as updateFotaStatus and collects the
		// body one line per array entry. Any failure is logged and the lines gathered so far are
		// returned, usually none, so the result is never null.
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(QueryStatus) start");
		
		String urlQueryStatus = "";
		if (Utils.isStaging) {
			urlQueryStatus = "http://staging.example:8080/MKTService/DemoV2/QueryStatus";
		} else {
			urlQueryStatus = "https://production.example/MKTService/DemoV2/QueryStatus";
		}

		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(QueryStatus) SystemUtils.isStaging = ["
				+ Utils.isStaging + "], urlQueryStatus = ["
				+ urlQueryStatus + "]");

		// Whether this URL is HTTPS or HTTP
		boolean isHttps = urlQueryStatus.startsWith("https://");

		ArrayList<String> response = new ArrayList<String>();
		String id = "";
		URL url;
		id = Utils.getWifiMacAddress(mContext);

		HttpsURLConnection httpsConnection = null;
		HttpURLConnection httpConnection  = null;
		int responseCode = 200;

		try {
			url = new URL(urlQueryStatus);

			if (isHttps) {
				httpsConnection = (HttpsURLConnection) url.openConnection();
				httpsConnection.setRequestMethod("GET");
				httpsConnection.setConnectTimeout(60000);
				httpsConnection.setReadTimeout(300000);
				httpsConnection.setRequestProperty("id", id);
				httpsConnection.setRequestProperty("auth",
						ServerAuth.getDigest(id));
				httpsConnection.connect();
				responseCode = httpsConnection.getResponseCode();
				
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(QueryStatus) HTTPS-responseCode = ["+responseCode+"]");
				
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("Bad HTTPS response: " + responseCode);
				}
				// Read with the platform default charset, one array entry per line, line endings
				// dropped.
				InputStream reponses = httpsConnection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(reponses));
				String line;
				while ((line = rd.readLine()) != null) {
					response.add(line);
				}
				rd.close();
			} else {
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestMethod("GET");
				httpConnection.setConnectTimeout(60000);
				httpConnection.setReadTimeout(300000);
				httpConnection.setRequestProperty("id", id);
				httpConnection.setRequestProperty("auth", ServerAuth
						.getDigest(id));
				httpConnection.connect();
				responseCode = httpConnection.getResponseCode();
				
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(QueryStatus) HTTP-responseCode = ["+responseCode+"]");
				
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("Bad HTTP response: " + responseCode);
				}
				InputStream reponses = httpConnection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						reponses));
				String line;
				while ((line = rd.readLine()) != null) {
					response.add(line);
				}
				rd.close();
			}

			return response.toArray(new String[]{});
		} catch (Exception ep) {
			ZLogger.e(LOG_TAG, ep);
		} finally {
			// close the connection
			if(isHttps){
				if(httpsConnection != null){
					httpsConnection.disconnect();
				}
			}else{
				if(httpConnection != null){
					httpConnection.disconnect();
				}
			}
		}
		return response.toArray(new String[]{});
	}

	private void showScreenLock() {
		// Starts the lock screen settings screen through an explicit component.
		// FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an Activity,
		// and a failure to start is only logged, so the caller carries on.
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(showScreenLock) Intent intent = new Intent(Intent.ACTION_MAIN)");
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(showScreenLock) intent.setClassName(com.android.settings,com.android.settings.Settings$AsusLockScreenSettingsActivity)");

		intent.setClassName("com.android.settings",
				"com.android.settings.Settings$AsusLockScreenSettingsActivity");

		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(showScreenLock) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)");
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			if (ZLogger.isDebug)
				ZLogger.d(LOG_TAG, "(showScreenLock) mContext.startActivity(intent)");
			
			mContext.startActivity(intent);
		} catch (Exception e) {
			ZLogger.e(LOG_TAG, e);
		}
	}

	private void showAlert() {
		// TYPE_SYSTEM_ALERT lets the dialog appear without an Activity, on top of other apps,
		// which the platform permits only with the system alert window permission; this dialog has
		// no buttons.
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "showAlert()");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.invalid_message).setTitle(
				android.R.string.dialog_alert_title);
		AlertDialog mAlert = builder.create();

		mAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mAlert.show();

	}
	
	private void ifInvalid(){
		// Posting the message, rather than calling showAlert directly, keeps dialog creation on
		// the handler's thread even when doOperation runs on the polling worker thread.
		if (ZLogger.isDebug) 
			ZLogger.d(LOG_TAG, "(onReceive) mHandler.sendEmptyMessage(MSG_SHOW_INVALID_WIN)");
		
		mHandler.sendEmptyMessage(Const.MSG_SHOW_INVALID_WIN);
	}

	private void showDialog(int res) {
		// Same system alert window as showAlert, plus an OK button whose null listener only
		// dismisses the dialog.
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "showDialog(res:["+res+"])");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(res);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setPositiveButton(android.R.string.ok, null);
			AlertDialog mAlert = builder.create();
			
			mAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mAlert.show();
	}
}
