/*
 * Keeps a device in a managed demonstration state as an Android service, and does nothing beyond
 * showing its notification until an accessory flag read through Utils is positive. init() sets the
 * Wi-Fi policy, forces the screen-off timeout, builds the content, user-data, wallpaper and
 * time-record managers, registers receivers, and starts a handler loop on the main thread. Each
 * turn of that loop does several things: it restarts a watchdog service in another package, checks
 * the battery, and on timers stored in the "setting" preferences it wipes and restores app data,
 * reports time records, reapplies Wi-Fi and refreshes the wallpaper; at 03:00 it reboots the
 * device. Going dark plays a video when content is ready. Offline updates open a zip from external
 * storage, asking for a password in a system-alert dialog when it is encrypted, while online
 * updates and finished updates pass through the content manager and its callbacks.
 */
package com.teltario.livedemoservice.service;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.teltario.livedemoservice.R;
import com.teltario.livedemoservice.receiver.BatteryMoniter;
import com.teltario.livedemoservice.receiver.PartitionManager;
import com.teltario.livedemoservice.receiver.ShopSettingReceiver;
import com.teltario.livedemoservice.tool.Const;
import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;

import net.lingala.zip4j.core.ZipFile;

/**
 * Receives the content manager's callbacks (onCompleted, onShowUpdateNotification, onInputPwd) and
 * is the OK-button listener of the password dialog built in showDilag.
 */
public class LiveDemoService extends Service implements LiveDemoContentManager.OnUpdateCompletedListener,
        DialogInterface.OnClickListener {

    private static final String LOG_TAG = "LiveDemoSrv3:LiveDemoService";
    /**
     * Created in initAllData, so it stays null until init() has run.
     */
    private UserDataManager mCleanUserData;
    /**
     * Static, and set only in initAllData; the timer code uses it without a null check, so the
     * timer must not start before initAllData.
     */
    private static WallPaperManager wallPaperManager = null;
    /**
     * Busy flag checked and set by sendTimeRecordData, which runs on a fresh thread each time the
     * 15-minute check fires, so a slow report is not started twice.
     */
    private boolean mIsSendingTimeRecord = false;
    /**
     * True while clean3rdAppData or the restore thread from recoveryData is working; the hourly
     * check in recoverDummyData skips its wipe while it is set.
     */
    private boolean mIsDoingHalfHourWork = false;
    /**
     * The password last typed into the dialog, handed to realUnzipAndUpdateOffline with the zip
     * held in zipFile.
     */
    private String mPwd = "";
    /**
     * Low-battery state from the last timer check; a change of it re-posts the foreground
     * notification, which then shows the low-battery text and icon.
     */
    private boolean mIsLowBattery = false;

    /**
     * Each timer tick starts the watchdog service when this is false and otherwise resets it to
     * false, so it must be set to true again before the next tick for the start to be skipped.
     */
    public static boolean isDemoappAlive = false;

    /**
     * Set at the end of init(); onStartCommand uses it to avoid a second init and onDestroy uses
     * it to decide whether there is anything to unregister.
     */
    private boolean isAlreadyInitDone = false;

    /**
     * Created with the no-argument constructor while the service is built on the main thread, so
     * the password dialog and the periodic timer both run on the main looper even when the request
     * comes from a worker or binder thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(handleMessage) msg.what = ["+ msg.what +"]" );
            }
            switch (msg.what) {
                case Const.SERVICE_MSG_SHOW_PWD:
                    showDilag();
                break;
            }
        }
    };

	/**
	 * Binder interface given to bound clients; its methods run on binder threads, not the main
	 * thread.
	 */
	private ILiveDemoService.Stub mBinderStub = new ILiveDemoService.Stub(){

        @Override
        public int getDemoFlag() throws RemoteException {
            // The same flag decides in onCreate and onStartCommand whether init() runs, and in
            // showNotification whether the notification is shown.
            int accFlag = Utils.AccFlagRead();
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(mBinderStub-getDemoFlag) Utils.AccFlagRead() = ["+ accFlag +"]" );
            }
            return accFlag;
        }

        @Override
        public void writeDemoFlag(int flag) throws RemoteException {
            // The write result is only logged; the caller gets no sign of failure.
            int result = Utils.AccFlagWrite( flag );
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(mBinderStub-writeDemoFlag) Utils.AccFlagWrite(flag:["+ flag +"]) = ["+ result +"]" );
            }
        }

        @Override
        public void setDisconnectWiFi(boolean flag) throws RemoteException {
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(mBinderStub-setDisconnectWiFi) flag = ["+ flag +"]" );
            }
            // Stores the choice both as a persistent system property and in
            // Utils.isDisconnectWiFi; it only takes effect the next time wifiRunnable runs
            // (connectivity change, init, or the timer's 5-minute check) and only while
            // Utils.isEnableAPD is true.
            Utils.setSystemProperty("persist.sys.disconnectWiFi", flag?"1":"0");
            Utils.isDisconnectWiFi = flag;
        }

        @Override
        public void offlineUpdateAPD() throws RemoteException {
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(mBinderStub-offlineUpdateAPD) start ..." );
            }
            // Runs the storage search and zip opening on the calling binder thread.
            offlineUpdateAPDImpl();
        }

        @Override
        public void onlineUpdateAPD() throws RemoteException {
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(mBinderStub-onlineUpdateAPD) start ..." );
            }
            onlineUpdateAPDImpl();
        }
	};

    /**
     * Reapplies the Wi-Fi on/off policy after every connectivity change.
     */
    BroadcastReceiver  mWifibBroadcastReceiver     = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(mWifibBroadcastReceiver-onReceive) SystemUtils.initSysProp()" );
            }
			SystemUtils.initSysProp(context);
			
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(mWifibBroadcastReceiver) intent.getAction = ["+ intent.getAction() +"]" );
            }
            // The Wi-Fi switch runs on its own thread so onReceive returns without waiting for it.
            new Thread(wifiRunnable).start();
		}
    };
    
    /**
     * Registered with the MASTER_CLEAR permission, so only senders holding it reach this; it
     * answers by broadcasting the master-clear action.
     */
    BroadcastReceiver mFactoryReceiver   = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(mFactoryReceiver-onReceive) SystemUtils.initSysProp()" );
            }
            SystemUtils.initSysProp(context);

            sendBroadcast( new Intent("android.intent.action.MASTER_CLEAR"));
        }
    };

    BroadcastReceiver mTaskWatcherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(mTaskWatcherReceiver-onReceive) SystemUtils.initSysProp()" );
            }
            SystemUtils.initSysProp(context);

            // Creates the recorder if it is not set yet, so a broadcast never finds it null.
            if(mTimeRecordManager == null){
                mTimeRecordManager = new TimeRecordManager(context);
            }
            String action = intent.getAction();

            if("ACTION_APP_ACTIVITY_IDLE".equals(action) ){
                String packageName = intent.getExtras().getString("packageName");

                // The top activity's class name is only logged here.
                String className = checkCurrentRunningTask();

                if (ZLogger.isDebug) {
                    ZLogger.d( LOG_TAG, "(mTaskWatcherReceiver) packageName = ["+ packageName +"]" );
                    ZLogger.d( LOG_TAG, "(mTaskWatcherReceiver) className = ["+ className +"]" );
                }

                // Saves the record under a fixed action name, not the action that was received.
                mTimeRecordManager.SaveTimeRecord("asus.intent.action.TASK_REORDER");

            }
        }
    };

    /**
     * Registered at the highest priority for screen on and off; only screen-off does any work.
     */
    BroadcastReceiver mScreenReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(mScreenReceiver-onReceive) SystemUtils.initSysProp()" );
            }
            SystemUtils.initSysProp(context);

            if(mTimeRecordManager == null)
                mTimeRecordManager = new TimeRecordManager(context);
            // Every screen on and off action is saved as a time record before any other check.
            mTimeRecordManager.SaveTimeRecord(intent.getAction());

            if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())){

                // When battery monitoring applies and the device is not charging, a level under
                // the configured threshold stops the screensaver and returns before the video
                // starts: level 14.5 with a threshold of 15 stops, 15.0 goes on.
                if ( mBatteryMoniter != null && mBatteryMoniter.isNeedBatteryMonitor()) {
                    if (ZLogger.isDebug) {
                        ZLogger.d( LOG_TAG, "(mScreenReceiver-onReceive) mBatteryMoniter.isCharging() = ["+ mBatteryMoniter.isCharging() +"]" );
                    }
                    if (!mBatteryMoniter.isCharging() ) {
                        float batteryLevel = mBatteryMoniter.getBatteryLevel();
                        int batteryConfig = mBatteryMoniter.getBatteryLevelConfig();
                        if (ZLogger.isDebug) {
                            ZLogger.d( LOG_TAG, "(mScreenReceiver-onReceive) batteryLevel = ["+ batteryLevel +"], batteryConfig = ["+ batteryConfig +"]" );
                        }
                        if (batteryLevel < batteryConfig) {
                            sendBroadcast(new Intent("com.teltario.intent.action.STOP_SCREENSAVER"));
                            return;
                        }
                    }
                }
                if (ZLogger.isDebug) {
                    ZLogger.d( LOG_TAG, "(mScreenReceiver-onReceive) mLiveDemoContentManager = ["+ ( ( null == mLiveDemoContentManager )? "NULL":"NOT NULL" ) +"]" );
                }
                // The content manager is null until initAllData or getContentManager creates it.
                if( null != mLiveDemoContentManager ){
                    boolean updateFinish = mLiveDemoContentManager.isUpdateFinish();
                    if (ZLogger.isDebug) {
                        ZLogger.d( LOG_TAG, "(mScreenReceiver-onReceive) mLiveDemoContentManager.isUpdateFinish() = ["+ updateFinish +"]" );
                    }
                    // Only once content is fully updated: the wake lock turns the screen on, the
                    // demo video is started, and the finally block releases the lock even if the
                    // start throws.
                    if( updateFinish  ){
                        wakeupScreen(context, true);//wake up screen

                        try {
                            Utils.startDemoVideo(context);
                        } catch (Exception e) {
                            ZLogger.e( LOG_TAG, e );
                        }finally{
                            wakeupScreen(context, false);//turn off screen
                        }
                        // Stops lower-priority receivers from getting this screen-off broadcast
                        // when it is delivered in order; the maximum priority set at registration
                        // puts this receiver first.
                        abortBroadcast();
                    }
                }
            }else if( Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ){

            }
        }
    };

    /**
     * Acquires (b true) or releases (b false) one shared wake lock with ACQUIRE_CAUSES_WAKEUP,
     * which turns the screen on as it is acquired; callers pair a true call with a false call.
     */
    private void wakeupScreen(Context context,boolean b){
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(wakeupScreen) b = ["+ b +"]" );
        }

        // Turn off lockscreen sounds temporarily while the wake lock is changed

        boolean isLockSoundEnable = Settings.System.getInt(
                context.getContentResolver(),
                "lockscreen_sounds_enabled", 1) != 0;
        if (isLockSoundEnable) {
            Settings.System.putInt(context.getContentResolver(),
                    "lockscreen_sounds_enabled", 0);
        }
        // The PowerManager and the wake lock are created once and reused, so every release acts on
        // the lock an earlier call acquired; wake locks count references by default, so each
        // acquire needs exactly one release.
        if( null == pm ){
            pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        }
        if( null == wl ){
            wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, LOG_TAG);
        }
        if (b)
            wl.acquire();
        else{
            wl.release();
        }
        // Restores the sound setting only when it was on before, so a setting the user had already
        // turned off stays off.
        if (isLockSoundEnable) {
            Settings.System.putInt(context.getContentResolver(),
                    "lockscreen_sounds_enabled", 1);
        }
    }

    private PowerManager.WakeLock wl;
    private PowerManager pm;
	private TimeRecordManager mTimeRecordManager;
	private LiveDemoContentManager mLiveDemoContentManager;
    private BatteryMoniter mBatteryMoniter;
    private SettingObserver settingOberver;
    /**
     * Set in onCreate; wifiRunnable and the notification icon use it.
     */
    private Context appContext;
    private ShopSettingReceiver mShopSettingReceiver;

    /**
     * The zip opened by the last unzipAndUpdateAPD call, kept so the password dialog's OK handler
     * can unzip that same file later.
     */
    private ZipFile zipFile;

    /**
     * Password field of the last dialog shown; onClick reads its text.
     */
    private EditText mEditText;


    /**
     * The periodic timer task, kept so onDestroy can remove it from the handler.
     */
    private Runnable runnable;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the binder even when init() has not run; the update calls then get their content
        // manager from getContentManager.
        return mBinderStub;
    }

    /**
     * Gives the class name of the top activity in the most recent task.
     */
    private String checkCurrentRunningTask() {
        ActivityManager.RunningTaskInfo current_activity = getCurrentRunning();
        String className = "";

        className = current_activity.topActivity.getClassName();

        return className;
    }

    private final ActivityManager.RunningTaskInfo getCurrentRunning(){
        // getRunningTasks lists the most recent task first, so index 0 is the one in front.
        ActivityManager.RunningTaskInfo info = ((ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(2).get(0);
        return info;
    }

    /**
     * Initialises only when the flag is positive and the partition manager allows it; otherwise
     * the service stays idle with no receivers or timer, and onStartCommand may run init() later,
     * checking the flag alone.
     */
    @Override
	public void onCreate() {
        appContext = this.getApplicationContext();

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(onCreate) SystemUtils.initSysProp()" );
        }
        SystemUtils.initSysProp(appContext);

        PartitionManager partitionManager = PartitionManager.getInstance(this);
        int accFlag = Utils.AccFlagRead();
        boolean canActived = partitionManager.canActived();
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(onCreate) accFlag = ["+ accFlag +"], canActived = ["+ canActived +"]" );
        }
        if( accFlag > 0 &&  canActived ) {
            init();
        } else {
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(onCreate) return ........." );
            }
        }
	}

    /**
     * initAllData runs before the receivers, the observer and the timer are set up, because the
     * timer uses wallPaperManager and mCleanUserData, which are only created there.
     */
    private void init() {

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(init) new Thread(wifiRunnable).start()" );
        }
        new Thread(wifiRunnable).start();
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(init) sendBroadcast(new Intent(LiveDemoReceiver.QUERY_STATUS_ACTION))" );
        }
        sendBroadcast(new Intent("asus.intent.action.QUERY_STATUS"));


        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(init) Const.IntialPath()" );
        }
	    Const.intialPath();

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(init) Utils.cleanUpdateFile()" );
        }
        Utils.cleanUpdateFile();

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(init) initAllData()" );
        }
        initAllData();

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(init) registerRecivers()" );
        }
		registerRecivers();

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(init) registerSettingObserver()" );
        }
        registerSettingObserver();

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(init) addTimer()" );
        }
        addTimer();

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(init) super.onCreate()" );
        }

        super.onCreate();

        // Set last, so if any step above throws, the flag stays false and the next onStartCommand
        // with a positive flag tries init() again.
        isAlreadyInitDone = true;
    }

    /**
     * The first tick runs 5 seconds after init() and then once per Const.SERVICE_CHECKOUT_PERIOD,
     * on the main thread; each tick runs the state checks before the reboot check.
     */
    private void addTimer() {
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(addTimer) start ..." );
        }
        runnable = new Runnable(){
            @Override
            public void run() {
                if (ZLogger.isDebug) {
                    ZLogger.d( LOG_TAG, "(addTimer) recoverDummyData()" );
                }
                recoverDummyData();
                if (ZLogger.isDebug) {
                    ZLogger.d( LOG_TAG, "(addTimer) rebootPhone()" );
                }
                rebootPhone();
                if (ZLogger.isDebug) {
                    ZLogger.d( LOG_TAG, "(addTimer) handler.postDelayed(this, 30000)" );
                }
                // Re-posting itself is what makes the task repeat; removing it in onDestroy ends
                // the chain.
                handler.postDelayed(this, Const.SERVICE_CHECKOUT_PERIOD);
            }
        };
        handler.postDelayed(runnable, 1000 * 5);
    }

    /**
     * Reboots only when the local time falls between 03:00:00 and 03:00:59: a tick at 03:00:40
     * reboots, one at 03:01:05 does not. If the checkout period is longer than a minute, a day's
     * window can be missed.
     */
    private void rebootPhone(){
        Calendar cal = Calendar.getInstance();
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        int nowMin = cal.get(Calendar.MINUTE);
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(rebootPhone) nowHour = ["+ nowHour +"], nowMinute = ["+ nowMin +"]" );
        }
        if( nowHour ==3 && nowMin < 1){
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(rebootPhone) call rebootDevice();" );
            }
            rebootDevice();
        }
    }

    /**
     * Acts only when the content manager exists and its update is finished; any exception from the
     * wipe steps is logged and the reboot still follows.
     */
    private void rebootDevice(){
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(rebootDevice) mLiveDemoContentManager = ["+ ( ( null == mLiveDemoContentManager )? "NULL":"NOT NULL" ) +"]" );
        }
        if( mLiveDemoContentManager != null ){
            boolean updateFinish = mLiveDemoContentManager.isUpdateFinish();
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(rebootDevice) mLiveDemoContentManager.isUpdateFinish() = ["+ updateFinish +"]" );
            }
            if( updateFinish ){
                try {
                    if (ZLogger.isDebug) {
                        ZLogger.d( LOG_TAG, "(rebootDevice) mCleanUserData.UninstallDirtyApps()" );
                    }
                    mCleanUserData.uninstallDirtyApps();

                    if (ZLogger.isDebug) {
                        ZLogger.d( LOG_TAG, "(rebootDevice) mCleanUserData.clearAllUserData()" );
                    }
                    mCleanUserData.clearAllUserData();

                    if (ZLogger.isDebug) {
                        ZLogger.d( LOG_TAG, "(rebootDevice) mCleanUserData.RemoveDirtyData()" );
                    }
                    mCleanUserData.removeDirtyData();

                } catch (Exception e) {
                    ZLogger.e( LOG_TAG, e );
                }
                PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                pManager.reboot(null);
            }
        }
    }

    /**
     * One timer tick. It restarts the watchdog when the alive flag was not set, announces this
     * service, and checks the battery; unless the battery is low, it then runs the timed jobs,
     * each keyed by a timestamp in the "setting" preferences where -1 means never set.
     */
    private void recoverDummyData() {
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(recoverDummyData) isDemoappAlive = ["+ isDemoappAlive +"]" );
        }
        if(  !isDemoappAlive  ){
            Intent intentWatchDog = new Intent();
            // Starts a service in another package by explicit component name; a failure is logged
            // and the tick goes on.
            intentWatchDog.setClassName("com.teltario.livedemo", "com.teltario.livedemo.service.WatchDogService");
            try{
                startService(intentWatchDog);
            }catch(Exception e){
                ZLogger.e( LOG_TAG, e );
            }
        }else{
            isDemoappAlive = false;
        }
        sendBroadcast( new Intent("com.teltario.action.livedemoservice_ALIVE"));

        boolean NeedStop = false;
        //Check battery level for demo app tobe running or not
        if ( mBatteryMoniter != null && mBatteryMoniter.isNeedBatteryMonitor()) {
            boolean wasLowBattery = mIsLowBattery;
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(recoverDummyData) mIsLowBattery = ["+ mIsLowBattery +"]" );
                ZLogger.d( LOG_TAG, "(recoverDummyData) mBatteryMoniter.isCharging() = ["+ mBatteryMoniter.isCharging() +"]" );
            }
            // Charging always clears the low-battery state; otherwise a level under the configured
            // threshold sets it, stops the screensaver, and skips every timed job for this tick.
            if (!mBatteryMoniter.isCharging() ) {
                float batteryLevel = mBatteryMoniter.getBatteryLevel();
                int batteryConfig = mBatteryMoniter.getBatteryLevelConfig();
                if (ZLogger.isDebug) {
                    ZLogger.d( LOG_TAG, "(recoverDummyData) batteryLevel = ["+ batteryLevel +"], batteryConfig = ["+ batteryConfig +"]" );
                }
                if (batteryLevel < batteryConfig) {
                    mIsLowBattery = true;
                    sendBroadcast(new Intent("com.teltario.intent.action.STOP_SCREENSAVER"));
                    NeedStop = true;
                } else {
                    mIsLowBattery = false;
                }
            } else {
                mIsLowBattery = false;
            }
            // Re-posts the notification only when the state flips, to change its text and icon.
            if( wasLowBattery != mIsLowBattery){
                showNotification();
            }
        }

        if (!NeedStop) {

            SharedPreferences sp = getSharedPreferences("setting",MODE_MULTI_PROCESS);
            long lastSavedRecoveryTime = sp.getLong("lastestRecory", -1);
            long lastSavedSendRecord = sp.getLong("lastestSendRecord", -1);
            long lastSavedwp = sp.getLong("lastestwp", -1);

            Date date = new Date();
            long now = date.getTime();

            // A key that was never set gets the current time stored, but the locals keep -1, so on
            // this tick the hourly, 5-minute and wallpaper checks, which need a value above -1,
            // all stay off.
            if( (-1) == lastSavedRecoveryTime ){
                initLastestRecoveryTime("lastestRecory");
            }

            if( (-1) == lastSavedSendRecord ){
                initLastestRecoveryTime("lastestSendRecord");
            }

            if( (-1) == lastSavedwp ){
                initLastestRecoveryTime("lastestwp");
            }
            // Math.abs makes a clock set backwards count as time elapsed. An unset send-record
            // time of -1 gives now + 1, far above 15 minutes, so a report is sent on the very
            // first tick.
            long period = Math.abs(now - lastSavedRecoveryTime);
            long sendRecordPeriod = Math.abs(now - lastSavedSendRecord);
            long period_wp = Math.abs(now - lastSavedwp);
            boolean updateWp = false;

            boolean updateFinish = false;
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(recoverDummyData) mLiveDemoContentManager = ["+ ( ( null == mLiveDemoContentManager )? "NULL":"NOT NULL" ) +"]" );
            }
            if( mLiveDemoContentManager != null ){
                updateFinish = mLiveDemoContentManager.isUpdateFinish();
            }

            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(recoverDummyData) mLiveDemoContentManager.isUpdateFinish() = ["+ updateFinish +"]" );
            }
            // Hourly wipe and restore, only once content is fully updated; the timestamp is
            // written before the wipe starts, so a wipe that fails waits for the next hour.
            if( lastSavedRecoveryTime > -1 && period > Const.MS_HOUR && updateFinish  ){
                SharedPreferences.Editor editor = getSharedPreferences("setting",MODE_PRIVATE).edit();
                editor.putLong("lastestRecory", now);
                editor.commit();
                sp = null;
                editor = null;

                if (ZLogger.isDebug) {
                    ZLogger.d( LOG_TAG, "(recoverDummyData) mIsDoingHalfHourWork = ["+ mIsDoingHalfHourWork +"]" );
                }
                if (!mIsDoingHalfHourWork ) {
                    clean3rdAppData();
                    wallPaperManager.setupDefautWP();
                    // The default wallpaper was just set, so this flag skips the periodic
                    // wallpaper update below for this tick.
                    updateWp = true;
                }
            }

            if( sendRecordPeriod > 15 * Const.MS_MINUTE ){
                SharedPreferences.Editor editor = getSharedPreferences("setting",MODE_PRIVATE).edit();
                editor.putLong("lastestSendRecord", now);
                editor.commit();
                sp = null;
                editor = null;

                // The report runs on its own thread; sendTimeRecordData's busy flag stops
                // overlapping runs.
                new Thread(mSendTimereord).start();
            }


            // This timestamp only moves when the hourly wipe runs, so after a wipe at 10:00 every
            // tick from 10:05 until the next wipe reapplies the Wi-Fi policy.
            if( lastSavedRecoveryTime > -1 && period > 5 * Const.MS_MINUTE ){
                new Thread(wifiRunnable).start();
            }

            // The period is in minutes, and 0 or less turns periodic updates off: with 30, a last
            // update at 10:00 and a tick at 10:30, 30 minutes is at least 30, so the wallpaper
            // changes.
            long period_wp_conf = wallPaperManager.getUpdatePeriod();

            if( !updateWp && period_wp_conf > 0 &&  lastSavedwp > -1 && period_wp >= Const.MS_MINUTE * period_wp_conf){
                if (ZLogger.isDebug) {
                    ZLogger.d( LOG_TAG, "(recoverDummyData) wallPaperManager.isWallPaperEnable() = ["+ wallPaperManager.isWallPaperEnable() +"]" );
                }
                // The timestamp is only stored when the wallpaper is enabled, so while it is
                // disabled the check repeats on every tick.
                if(  wallPaperManager.isWallPaperEnable() ){
                    SharedPreferences.Editor editor = getSharedPreferences("setting",MODE_PRIVATE).edit();
                    editor.putLong("lastestwp", now);
                    editor.commit();
                    editor = null;
                    wallPaperManager.UpdateWallPaper();
                }
            }
        }
	}
    

	/**
	 * Builds the managers that the receivers, the timer and the callbacks share.
	 */
	void initAllData(){

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(initAllData) start ..." );
        }

        boolean hasCover = Utils.hasCover();
        // A device with a cover gets five times the base timeout: a base of 60000 ms becomes
        // 300000 ms.
        int screenTimeOut = hasCover?Const.SERVICE_SCREEN_TIME_OUT*5:Const.SERVICE_SCREEN_TIME_OUT;
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(initAllData) hasCover = ["+ hasCover +"]" );
            ZLogger.d( LOG_TAG, "(initAllData) Settings.System.putInt(screen_off_timeout,"+ screenTimeOut +")" );
        }
		Settings.System.putInt( getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenTimeOut);

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(initAllData) mLiveDemoContentManager.setOnUpdateCompleteListener" );
        }
		// Replaces any manager that getContentManager created earlier, and registers this service
		// for its completion, notification and password callbacks.
		mLiveDemoContentManager = new LiveDemoContentManager(this);
		mLiveDemoContentManager.setOnUpdateCompleteListener(this);

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(initAllData) UserDataManager" );
        }
		mCleanUserData = new UserDataManager(this);


        wallPaperManager = WallPaperManager.getInstance(this);

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(initAllData) WallPaperManager.Initialize" );
        }
        // Initialize runs before setupDefautWP, and both run before the timer starts using the
        // wallpaper manager.
        wallPaperManager.Initialize();

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(initAllData) WallPaperManager.setupDefautWP" );
        }
        wallPaperManager.setupDefautWP();


        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(initAllData) Runnable - mLiveDemoContentManager.initialContent();" );
        }
		// Content setup runs on a worker thread. User data is only initialised here when content
		// is already complete; after an offline update that finishes later, onCompleted does it
		// instead.
		new Thread(new Runnable() {
		    @Override
		    public void run() {
                try {
                    if (ZLogger.isDebug) {
                        ZLogger.d( LOG_TAG, "(initAllData-Runnable) mLiveDemoContentManager.initialContent()" );
                    }
                    mLiveDemoContentManager.initialContent();
                    boolean updateFinish = mLiveDemoContentManager.isUpdateFinish();

                    if (ZLogger.isDebug) {
                        ZLogger.d( LOG_TAG, "(initAllData-Runnable) mLiveDemoContentManager.isUpdateFinish = ["+ updateFinish +"]" );
                    }
                    if( updateFinish ){
                        try {
                            if (ZLogger.isDebug) {
                                ZLogger.d( LOG_TAG, "(initAllData-Runnable) mCleanUserData.Initialize()" );
                            }
                            mCleanUserData.initialize();
                        } catch (IOException e) {
                            ZLogger.e( LOG_TAG, e );
                        }
                    }
		        } catch (Exception e) {
                    ZLogger.e( LOG_TAG, e );
		        }
		    }
		}).start();

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(initAllData) TimeRecordManager" );
        }
		// Created last; the receivers create their own if it is still null.
		mTimeRecordManager = new TimeRecordManager(this);

	}

    /**
     * Stores the current time under the key only if it is still unset, so an existing timestamp is
     * never moved.
     */
    private void initLastestRecoveryTime(String key){

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(initLastestRecoveryTime) key : ["+ key +"]" );
        }
    	SharedPreferences sp = getSharedPreferences("setting",MODE_PRIVATE);
    	long lastSavedRecoveryTime = sp.getLong(key, -1);
        sp = null;

    	Date date = new Date();
		long now = date.getTime();
    	
    	if( (-1) == lastSavedRecoveryTime ){
            SharedPreferences.Editor editor = getSharedPreferences("setting",MODE_MULTI_PROCESS).edit();
            editor.putLong(key, now);
            editor.commit();
            editor = null;
    	}
    }

	/**
	 * Runs on the main thread during a timer tick. It uninstalls apps, clears user data and
	 * removes leftover data in that order, then starts the restore thread; the busy flag is
	 * cleared when this method returns, and the restore thread sets it again while it works.
	 */
	private void clean3rdAppData() {
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(clean3rdAppData) start ..." );
        }

        mIsDoingHalfHourWork = true;
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(clean3rdAppData) mCleanUserData = ["+ ( ( null == mCleanUserData )? "NULL":"NOT NULL" ) +"]" );
        }
		if (mCleanUserData != null)
		{
	        mCleanUserData.uninstallDirtyApps();
	        mCleanUserData.clearAllUserData();
	        try {
	            mCleanUserData.removeDirtyData();
	            recoveryData();
	        } catch (IOException e) {
                ZLogger.e( LOG_TAG, e );
                mIsDoingHalfHourWork = false;

	        }
		}
        mIsDoingHalfHourWork = false;
	}

    /**
     * Restores the preset content on a worker thread, holding the busy flag for the length of the
     * restore so the hourly wipe cannot start meanwhile.
     */
    private void recoveryData() {

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(recoveryData) new Runnable(restorPreContent)" );
        }
        new Thread(new Runnable() {
            @Override
            public void run() 
            {
                if (ZLogger.isDebug) {
                    ZLogger.d( LOG_TAG, "(recoveryData) - run()" );
                }
            	mIsDoingHalfHourWork = true;
            	// Without braces, the if covers only the try block; the flag is cleared after the
            	// if whether or not the restore ran.
            	if ( mCleanUserData != null )
	            	try {
	                    mCleanUserData.restorPreContent();
	            	} catch (IOException e) {
                        ZLogger.e( LOG_TAG, e );
	            	}
                mIsDoingHalfHourWork = false;
            }
        }).start();
    }
    
    Runnable mSendTimereord = new Runnable(){
    	@Override
    	public void run(){
    		sendTimeRecordData();
    	}
    };
    
    /**
     * Check-then-set on the busy flag; the report is sent only when Utils.isOnline says the device
     * is connected, and the flag is cleared afterwards whether the report succeeded or not.
     */
    private void sendTimeRecordData() {
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(sendTimeRecordData)[=====================================================================================]" );

            ZLogger.d( LOG_TAG, "(sendTimeRecordData) mIsSendingTimeRecord = ["+ mIsSendingTimeRecord +"]" );
        }
    	if(!mIsSendingTimeRecord){
            mIsSendingTimeRecord = true;
            
			boolean bNetWorkConnected = Utils.isOnline(LiveDemoService.this);
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(sendTimeRecordData) Utils.isNewWorkConnected(this) = ["+ bNetWorkConnected +"]" );
            }
			
            if(bNetWorkConnected){
                try {
                    if (ZLogger.isDebug) {
                        ZLogger.d( LOG_TAG, "(sendTimeRecordData) mTimeRecordManager.ReportUserbehavior()" );
                    }
        			mTimeRecordManager.ReportUserbehavior();
                } catch (MalformedURLException e) {
                    mIsSendingTimeRecord = false;
                    ZLogger.e( LOG_TAG, e );
                }
            }
			mIsSendingTimeRecord = false;
		}
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(sendTimeRecordData)[=====================================================================================]" );
        }
    }

    /**
     * Does nothing unless Utils.isEnableAPD is set; then Utils.isDisconnectWiFi picks whether
     * Wi-Fi is turned off or on.
     */
    Runnable wifiRunnable= new Runnable() {
		@Override
		public void run() {
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(wifiRunnable) - run()" );
            }
			if (Utils.isEnableAPD) {
				if (Utils.isDisconnectWiFi)
					SystemUtils.disableWiFi(appContext);
				else{
					SystemUtils.enableWiFi(appContext);
				}
			}
		}
	};

	@Override
	public void onDestroy() {

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(onDestroy) start ..." );
        }
        // receivers, the timer and the settings observer are only set up once init() has run
        if (isAlreadyInitDone) {
		    unregisterRecivers();
            // Ends the self-reposting timer chain started by addTimer.
            handler.removeCallbacks(runnable);
            getContentResolver().unregisterContentObserver(settingOberver);
        }
        super.onDestroy();
	}

	/**
	 * Each start posts the foreground notification first (only when the flag is positive), runs an
	 * offline update from storage when the "fromCauc" extra is true, and then runs init() if the
	 * flag is positive and init has not run yet.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(onStartCommand) intent = ["+ ( ( null == intent )? "NULL":"NOT NULL" ) +"]" );
            ZLogger.d( LOG_TAG, "(onStartCommand) flags = ["+ flags +"], startId = ["+ startId +"]" );
        }

        showNotification();
        boolean isfuncall = false;
        // A sticky restart after the process was killed delivers a null intent, which counts as no
        // update request.
        if( null != intent ){
            isfuncall = intent.getBooleanExtra("fromCauc", false);
        }
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(onStartCommand) fromCauc = ["+ isfuncall +"]" );
        }
        if(isfuncall){
            unzipAndUpdateAPD();
        }

        int flagADF = Utils.AccFlagRead();
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(onStartCommand) flagADF = ["+ flagADF +"]" );
            ZLogger.d( LOG_TAG, "(onStartCommand) isAlreadyInitDone = ["+ isAlreadyInitDone +"]" );
        }
        if( flagADF > 0 && !isAlreadyInitDone){
            init();
        }

        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    private void registerSettingObserver(){
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(registerSettingObserver) Const.SETTING_SCREEN_OFF_TIMEOUT = ["+ Settings.System.SCREEN_OFF_TIMEOUT +"]" );
        }
        // The observer's handler is made on the thread running init(), which is the main thread in
        // both onCreate and onStartCommand.
        settingOberver = new SettingObserver( new Handler() );
        // Watches only the screen-off timeout URI, so any change to it makes SettingObserver write
        // the forced value back.
        getContentResolver().registerContentObserver( Settings.System.getUriFor( Settings.System.SCREEN_OFF_TIMEOUT ), true, settingOberver);
    }

    private void registerRecivers(){
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(registerRecivers) registerReceiver(mTaskWatcherReceiver, new IntentFilter(ACTION_APP_ACTIVITY_IDLE))" );
        }
        // The battery monitor is created here together with the receivers, so it also stays null
        // until init() runs, and the battery checks test it for null.
        registerReceiver(mTaskWatcherReceiver, new IntentFilter("ACTION_APP_ACTIVITY_IDLE"));

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(registerRecivers) mBatteryMoniter = new BatteryMoniter(this)" );
        }
        mBatteryMoniter = new BatteryMoniter(this);

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(registerRecivers) registerReceiver(mfactoryReceiver, new IntentFilter(com.teltario.intent.factory_reset))" );
        }
        // The permission argument limits this receiver to broadcasters that hold MASTER_CLEAR.
        registerReceiver(mFactoryReceiver, new IntentFilter("com.teltario.intent.factory_reset"),
                android.Manifest.permission.MASTER_CLEAR, null);


        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(registerRecivers) registerReceiver(mWifibBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))" );
        }
        registerReceiver(mWifibBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(registerRecivers) IntentFilter(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Integer.MAX_VALUE)" );
        }
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_ON);
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // The highest priority puts mScreenReceiver first among receivers of the screen
        // broadcasts, which its abortBroadcast call depends on.
        iFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mScreenReceiver , iFilter);

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(registerRecivers) ShopSettingReceiver(com.teltario.intent.action.ignore)" );
        }
        mShopSettingReceiver = new ShopSettingReceiver();
        registerReceiver(mShopSettingReceiver, new IntentFilter("com.teltario.intent.action.ignore"));
    }

    /**
     * Each receiver registered in registerRecivers must be listed here; Context.unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterRecivers() {

        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(unregisterRecivers) start ..." );
        }
        unregisterReceiver(mTaskWatcherReceiver);
        unregisterReceiver(mFactoryReceiver);
        unregisterReceiver(mScreenReceiver);
        unregisterReceiver(mWifibBroadcastReceiver);
        unregisterReceiver(mShopSettingReceiver);
	}

    /**
     * Posts the foreground notification only while the flag is positive: 2 gives the title
     * "online" and any other positive value "offline", and a low battery adds the warning text and
     * the alternate icon. Reusing Const.NOTIFICATION_ID replaces the earlier notification.
     */
    private void showNotification() {
        int adf = Utils.AccFlagRead();
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(showNotification) adf = ["+ adf +"]" );
        }
        if( adf > 0 ){
            String flag =  2 == adf ? "online" : "offline";
            String battery = "";
            if (mIsLowBattery) {
                battery = getResources().getString(R.string.notify_low_battery);
            }

            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(showNotification) flag = ["+ flag +"]" );
                ZLogger.d( LOG_TAG, "(showNotification) battery = ["+ battery +"]" );
            }

            Notification.Builder notificationBuilder = new Notification.Builder(this);
            notificationBuilder.setContentTitle(flag);
            notificationBuilder.setContentText(battery);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setWhen(System.currentTimeMillis());
            int iconID = mIsLowBattery? R.drawable.appb_icon : R.drawable.app_icon;
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(showNotification) VERSION.SDK_INT = ["+ Build.VERSION.SDK_INT +"], VERSION_CODES.M = [23]" );
                ZLogger.d( LOG_TAG, "(showNotification) iconID = ["+ iconID +"]" );
            }

            // From API 23 the icon is given as an Icon; from Honeycomb up to 22 as a resource id;
            // below Honeycomb no small icon is set.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                Icon smallIcon = Icon.createWithResource( appContext, iconID);
                notificationBuilder.setSmallIcon(smallIcon);
            }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                notificationBuilder.setSmallIcon(iconID);
            }
            Notification notification = notificationBuilder.build();
            startForeground(Const.NOTIFICATION_ID, notification);
        }
    }

    /**
     * Called when a content update ends. After an offline update the user data is set up again;
     * after any update the wallpaper is reinitialised, the screen is woken, and the demo app is
     * started.
     */
    @Override
    public void onCompleted(boolean online) {
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(onCompleted) online:["+ online +"]" );
        }

        if(!online){
            try {
                mCleanUserData.initialize();
            } catch (Exception e) {
                ZLogger.e( LOG_TAG, e );
            }
		}
        if (wallPaperManager != null) {
            wallPaperManager.Initialize();
        }

		try {
		    // The lock is released in finally right after it is acquired, so it only triggers the
		    // wake-up and does not hold the screen on.
		    wakeupScreen(LiveDemoService.this,true);//wake up screen
		} catch (Exception e) {
		    ZLogger.e( LOG_TAG, e );
		}finally{
            wakeupScreen(LiveDemoService.this,false);//turn off screen
		}
		Utils.startDemoApp( LiveDemoService.this );
    }

    //below is offline apd update function


	private void unzipAndUpdateAPD() {
        // Looks for the update zip: first at the external SD card path, then by searching primary
        // external storage; if neither gives an existing file, nothing happens.
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(unzipAndUpdateAPD) start ..." );
        }
		boolean bTFExist = false;
		File src = null;
		//check ext tf card existed
		String externalsdpaths = Utils.getExternalSdcardPath(this);
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(unzipAndUpdateAPD) externalsdpaths = ["+ externalsdpaths +"]" );
        }
		if (null != externalsdpaths) {
			src = new File(externalsdpaths);
			bTFExist = true;
		}
		
		if (!bTFExist){
			String Apdpath = Utils.searchAPD(Environment.getExternalStorageDirectory().getPath());
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(unzipAndUpdateAPD) Apdpath = ["+ Apdpath +"]" );
            }
			if (Apdpath != null) {
				src = new File(Apdpath);
			}
		}
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(unzipAndUpdateAPD) src = ["+ src +"]" );
        }
		if (src == null || !src.exists())
			return;
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(unzipAndUpdateAPD) zip path = ["+ src.getPath() +"]" );
        }

		boolean needpwd = false;
		boolean rightFile = true;
		try {
			// Any failure to open the archive with zip4j marks it as unusable, and nothing more is
			// done.
			zipFile = new ZipFile(src);
			needpwd = zipFile.isEncrypted();
            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(unzipAndUpdateAPD) zipFile-["+ src +"] : isEncrypted = ["+ needpwd +"]" );
            }
		} catch (Exception e) {
            ZLogger.e( LOG_TAG, e );
			rightFile = false;
		}
		
		if (rightFile) {
			if(needpwd){
				// An encrypted archive needs a password, so the dialog is requested through the
				// handler, which shows it on the main thread whatever thread called this.
				handler.sendEmptyMessage(Const.SERVICE_MSG_SHOW_PWD);
			}else{
				new Thread(new Runnable(){
					@Override
					public void run() {
						// An unencrypted archive is unzipped on a worker thread with no password.
						getContentManager().realUnzipAndUpdateOffline(null, false, zipFile);
					}
				}).start();				
			}
		}
	}
    
	/**
	 * Builds the password dialog from the unzip_pwd layout; Cancel does nothing and OK calls
	 * onClick on this service.
	 */
	private void showDilag(){
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(showDilag) start ..." );
        }
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View v;
        
        v= inflater.inflate(R.layout.unzip_pwd,null);
        
        mEditText = (EditText)v.findViewById(R.id.unzip_pwd_ed);
        
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        builder.setTitle(R.string.title_input_unzip_pwd);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, this);
        
        AlertDialog alertDialog = builder.create();
        // A service has no activity window, so the dialog is given the system-alert window type to
        // be shown at all.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();

	}
	
    /**
     * Rewrites the screen-off timeout with the same cover-dependent value as initAllData each time
     * the setting changes, so any other change to it is overwritten.
     */
    class SettingObserver extends ContentObserver {

        public SettingObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            boolean hasCover = Utils.hasCover();
            int screenTimeOut = hasCover?Const.SERVICE_SCREEN_TIME_OUT*5:Const.SERVICE_SCREEN_TIME_OUT;

            if (ZLogger.isDebug) {
                ZLogger.d( LOG_TAG, "(SettingObserver-onChange) hasCover = ["+ hasCover +"]" );
                ZLogger.d( LOG_TAG, "(SettingObserver-onChange) Settings.System.putInt(screen_off_timeout,"+ screenTimeOut +")" );
            }
            Settings.System.putInt(  getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenTimeOut);
             super.onChange(selfChange);
        }
     }

	/**
	 * OK handler of the password dialog; an empty password does nothing, otherwise the archive
	 * kept from the last unzipAndUpdateAPD call is unzipped with it on a worker thread.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		mPwd = mEditText.getText().toString();        
        if (mPwd== null || mPwd.isEmpty() )
				return;

		try {
			new Thread(new Runnable() {
			    @Override
			    public void run() {
			    	if (ZLogger.isDebug) {
		                ZLogger.d( LOG_TAG, "(onClick-run) mLiveDemoContentManager = ["+ ( ( null == mLiveDemoContentManager )? "NULL":"NOT NULL" ) +"]" );
		                ZLogger.d( LOG_TAG, "(onClick-run) mPwd = ["+ ( ( null == mPwd )? "NULL":"NOT NULL" ) +"]" );
		                if ( null == zipFile ) {
		                	ZLogger.d( LOG_TAG, "(onClick-run) zipFile = [NULL]" );
		                } else {
			                if ( null == zipFile.getFile() ) {
			                	ZLogger.d( LOG_TAG, "(onClick-run) zipFile.getFile() = [NULL]" );
			                } else {
			                	ZLogger.d( LOG_TAG, "(onClick-run) zipFile.getFile() = ["+ zipFile.getFile().getAbsoluteFile() +"]" );
			                }
		                }
			    	}
			        getContentManager().realUnzipAndUpdateOffline(mPwd, true, zipFile);
			    }
			}).start();
        } catch (Exception e) {
        	ZLogger.e( LOG_TAG, e );
        }
    }

	/**
	 * Uses id 111, apart from the foreground notification; it stays ongoing while the update runs
	 * and can be dismissed once finish is true, and each call replaces the last.
	 */
	@Override
	public void onShowUpdateNotification(boolean finish) {
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(onShowUpdateNotification) finish:["+ finish +"]" );
        }
        String info;
        if( finish ){
        	info = getResources().getString(R.string.notify_update_finish);
        }else{
        	info = getResources().getString(R.string.notify_update_content);
        }

        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setContentTitle(info);
        notificationBuilder.setOngoing(!finish);
        notificationBuilder.setSmallIcon(R.drawable.ic_download_misc_file_type);
        notificationBuilder.setWhen(System.currentTimeMillis());
        Notification notification = notificationBuilder.build();
        NotificationManager nom = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nom.notify(111, notification);
	}

	/**
	 * The content manager asks for a password; the request is posted so the dialog opens on the
	 * main thread.
	 */
	@Override
	public void onInputPwd() {
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(onInputPwd) start ..." );
        }
		handler.sendEmptyMessage(Const.SERVICE_MSG_SHOW_PWD);
	}
    
    /**
     * Runs on the binder thread that received offlineUpdateAPD.
     */
    private void offlineUpdateAPDImpl() {
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(offlineUpdateAPDImpl) call unzipAndUpdateAPD();" );
        }
        unzipAndUpdateAPD();    
    }

    /**
     * Goes through getContentManager so an update request also works before init() has run.
     */
    private void onlineUpdateAPDImpl() {
        if (ZLogger.isDebug) {
            ZLogger.d( LOG_TAG, "(onlineUpdateAPDImpl) call mLiveDemoContentManager.onlineUpdateAPDService();" );
        }
        getContentManager().onlineUpdateAPDService();
    }

    /** The content manager of init(), made here when an update comes before init() has run. */
    private LiveDemoContentManager getContentManager() {
        if (mLiveDemoContentManager == null) {
            mLiveDemoContentManager = new LiveDemoContentManager(this);
            mLiveDemoContentManager.setOnUpdateCompleteListener(this);
        }
        return mLiveDemoContentManager;
    }
}
