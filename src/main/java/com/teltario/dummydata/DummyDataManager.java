/*
 * Drives loading of locale-specific demo data: it starts an import service, then has a bound
 * remote email service add a demo account from an account.xml and import the mail stored next to
 * it. callDummyData builds a PushEmailsMission from the data directory picked by getDummyDataPath
 * and queues it through pushTask/assignTask. The remote service reports progress through
 * mCallbackMonitor, which retries failed account adds or triggers the mail import. onCreate must
 * run first so the binding and the broadcast receiver exist, and onDestory undoes both.
 */
package com.teltario.dummydata;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.dummyemail.server.IDummyEmailService;
import com.teltario.dummyemail.server.ITaskCallback;
import com.teltario.livedemoservice.service.LiveDemoContentManager;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public class DummyDataManager {
    
    private static final String LOG_TAG           = "LiveDemoService3:DummyDataManager";
    private LiveDemoContentManager mLiveDemoContentManager = null;  

    private Context mContext;
    private IDummyEmailService dummyEmailService;    
    private String strCurrentLocale;    
    private boolean mIsBind;    
    /**
     * Mission whose account add was last sent; retries and the mail import read its paths.
     */
    private volatile PushEmailsMission mCurrentMission;
    /**
     * Pending missions. It is guarded by the synchronized pushTask and assignTask, and assignTask
     * drains it.
     */
    private final Queue<PushEmailsMission> mPushTask = new LinkedList<PushEmailsMission>();
    /**
     * True from the moment pushTask starts a mission until the callback reports success or gives
     * up. While it is true, new missions only wait in the queue. It is static, so every instance
     * shares it.
     */
    private static volatile boolean isAddingCurrentAccount = false;
    
    /**
     * Count of retries for the current mission. assignTask resets it, and the callback compares it
     * against 3.
     */
    private int mRedoTimes;

    /**
     * Set when callDummyData finds no bound service. onServiceConnected clears it and then runs
     * pushMail, so the request is not lost while binding.
     */
    private boolean mIsStopInProcess = false;
    
    public DummyDataManager(Context context){        
        mContext = context;
    }
    
    public void setLivedemoMG(LiveDemoContentManager livedemoMG){
        mLiveDemoContentManager = livedemoMG;
    }
    
    /** Binds the dummy email service and listens for locale changes and recovery requests. **/
    public void onCreate()
    {                      
        Intent intent = Utils.createExplicitIntent(mContext, "com.android.email.service.DummyEmailServer");
        // The bind result is kept so onDestory only unbinds a connection that was actually
        // requested.
        mIsBind = mContext.bindService(intent, mServiceConnection,Context.BIND_AUTO_CREATE);
      
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);  
        mContext.registerReceiver(mLocalChangeReceiver, intentFilter);    
        // One receiver handles both actions. The single unregisterReceiver in onDestory removes it
        // for both filters.
        mContext.registerReceiver(mLocalChangeReceiver, new IntentFilter("com.teltario.REGULAR_RECOVERY"));
    }

    public void onDestory()
    {
        if(mIsBind && mServiceConnection != null)        
        {
            mContext.unbindService(mServiceConnection);
            mIsBind = false;
        }
        mContext.unregisterReceiver(mLocalChangeReceiver);      
    }        
    /**
     * Picks the demo data directory for the current locale, or returns null when neither the
     * locale folder nor Default exists. For example, locale "fr_CA" maps to fr_FR, and "en_US"
     * maps to Default. Other languages such as "ja_JP" keep the full locale string as the folder
     * name.
     */
    private String getDummyDataPath()
    {
    	strCurrentLocale = mContext.getResources().getConfiguration().locale.toString();                
        // A locale string shorter than two characters would make substring throw here.
        String language = strCurrentLocale.substring(0, 2);
        
        if ("fr".equalsIgnoreCase(language)) {
          strCurrentLocale = "fr_FR"; 
        } else if ("es".equalsIgnoreCase(language)) {
          strCurrentLocale = "es_ES"; 
        } else if ("nl".equalsIgnoreCase(language)) {
          strCurrentLocale = "nl_NL"; 
        } else if ("it".equalsIgnoreCase(language)) {
          strCurrentLocale = "it_IT"; 
        } else if ("pt".equalsIgnoreCase(language)) {
          strCurrentLocale = "pt_PT"; 
        } else if ("de".equalsIgnoreCase(language)) {
          strCurrentLocale = "de_DE"; 
        } else if ("en".equalsIgnoreCase(language)) {
          // English uses its own folder only for en_ZA; every other English locale falls back to
          // Default.
          if ("en_ZA".equalsIgnoreCase(strCurrentLocale)) {
            strCurrentLocale = "en_ZA";
          } else {
              strCurrentLocale = "Default";              
          }
        }
        String pathApdBoot;
        String pathApd = "/APD/DummyData/";

        // Prefers the /APD root when it exists and otherwise uses the same layout under external
        // storage.
        if (new File(pathApd).exists()) {
        	if(ZLogger.isDebug){
        		Log.d(LOG_TAG, " pathApd is exist = " + pathApd);
        	}
        	pathApdBoot = "/APD/DummyData/";
        } else {
        	if(ZLogger.isDebug){
        		Log.d(LOG_TAG, "! pathApd is not exist = " + pathApd);
        	}
        	pathApdBoot = Environment.getExternalStorageDirectory() + "/APD/DummyData/";
        }      
        String path = pathApdBoot + strCurrentLocale +"/";        
        File pathFile = new File(path);
        // Example: for de_AT the folder is de_DE; if /APD/DummyData/de_DE/ is missing, the path
        // becomes /APD/DummyData/Default/.
        if (!pathFile.exists())
        {
            path = pathApdBoot +"Default/";
        }
        pathFile = new File(path);
        
        if (!pathFile.exists())
        {
        	if(ZLogger.isDebug){
        		Log.e(LOG_TAG,"Dummy data direct is not exist! path = "+path);
        	}
            // A null path makes pushMail return without queuing anything.
            path = null;
        }
        else{
        	if(ZLogger.isDebug){
        		Log.d(LOG_TAG,"final path = "+path);
        	}
        }
        return path;
    }
    
    /**
     * Starts the import service with the recover type and then pushes the demo mail. If the email
     * service is not bound yet, it rebinds and leaves pushMail to onServiceConnected.
     */
    public void callDummyData(String recoverType){
    	if(ZLogger.isDebug){
    		Log.d(LOG_TAG, "call dummy");
    	}
        Intent intentD = Utils.createExplicitIntent(mContext, "com.teltario.dummydata.ImportersService");  
        intentD.putExtra("recoverType", recoverType);    
        mContext.startService(intentD);
        if(dummyEmailService == null){
            mIsStopInProcess = true;
            Intent intent = Utils.createExplicitIntent(mContext, "com.android.email.service.DummyEmailServer");
            mIsBind = mContext.bindService(intent, mServiceConnection,Context.BIND_AUTO_CREATE);
            return;  
        }        
        pushMail();
    }
    
    
    private void addEmailAccount(PushEmailsMission pem) {
        pushTask(pem);
    }

    /**
     * Only the caller that flips the flag from false to true runs assignTask. Later callers just
     * enqueue and wait for the callback to run assignTask again.
     */
    private synchronized void pushTask(PushEmailsMission pem) {
        if (isAddingCurrentAccount) {
            mPushTask.add(pem);
        } else {
            isAddingCurrentAccount = true;
            mPushTask.add(pem);
            assignTask();
        }
    }

    /**
     * Discards every queued mission except the newest and starts that one. For example, with three
     * queued missions the first two are removed and the third becomes mCurrentMission. On an empty
     * queue nothing changes except the retry counter.
     */
    private synchronized void assignTask() {
        mRedoTimes = 0;
        while(mPushTask.size() > 0) {
            if(mPushTask.size() == 1) {
                mCurrentMission = mPushTask.poll();
              
                // Without a bound service the mission still becomes current, but no account add is
                // sent.
                if(dummyEmailService != null){
                    try {
                        dummyEmailService.addAccount(mCurrentMission.getAccountFilePath());
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG,"(assignTask) AddAccount is failed." );
                        Log.e(LOG_TAG,Utils.getStackTrace(e));
                    }
                }
                break;
            } else {
                mPushTask.remove();
            }
        }
    }
    
    /**
     * Builds a mission whose account file is account.xml inside the chosen data directory, and
     * whose mail folder is the directory itself.
     */
    private void pushMail() {
    	strCurrentLocale = mContext.getResources().getConfiguration().locale.toString(); 
        PushEmailsMission pem = new PushEmailsMission();
        String baseDir = getDummyDataPath();
        if(ZLogger.isDebug){
        	Log.d(LOG_TAG, "(pushMail) baseDir = ["+baseDir +"]");
        }
        
        if (TextUtils.isEmpty(baseDir)) {
            return; // get base directory failed!
        }
        pem.setAccountFilePath(baseDir + "account.xml");
        pem.setEmailFolder(baseDir);
        
        addEmailAccount(pem);
    }
    
    /**
     * Handles both locale changes and the recovery broadcast. It wipes the "livedemoservice"
     * preferences and then reloads demo data with the recover type "LocaleChanged" in either case.
     */
    BroadcastReceiver mLocalChangeReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences settings = context.getSharedPreferences("livedemoservice",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();                   
            editor.clear();                
            editor.commit();               
            // Reloading is skipped when no content manager was set or its update has not finished.
            // The preferences are cleared regardless.
            if (mLiveDemoContentManager != null && mLiveDemoContentManager.isUpdateFinish()){
                    callDummyData("LocaleChanged");                                        
            }                                         
        }
    };
    
    
    ServiceConnection mServiceConnection = new ServiceConnection() {
        // A pending request from callDummyData is pushed before the progress callback is
        // registered.
        public void onServiceConnected(ComponentName className, IBinder service) {  
            dummyEmailService = IDummyEmailService.Stub.asInterface(service);
            if(mIsStopInProcess){
                mIsStopInProcess = false;
                pushMail();
            	
            }
            try {
            	if(ZLogger.isDebug){
            		Log.d(LOG_TAG, "(onServiceConnected) dummyEmailService.registerCallback(mCallbackMonitor);");
            	}
                dummyEmailService.registerCallback(mCallbackMonitor);
            } catch (RemoteException e) {
                Log.e(LOG_TAG,"(onServiceConnected) It is failed to registe a listener into AsusEmail process."  );
                Log.e(LOG_TAG,Utils.getStackTrace(e));
            }                        
        }
        public void onServiceDisconnected(ComponentName className) {
            try {
            	if(ZLogger.isDebug){
            		Log.d(LOG_TAG, "(onServiceDisconnected) dummyEmailService.unregisterCallback(mCallbackMonitor);");
            	}
                // Unregisters only while still marked bound and holding a service reference. The
                // fields are then cleared, so callDummyData will rebind next time.
                if (mIsBind && dummyEmailService != null){
                	dummyEmailService.unregisterCallback(mCallbackMonitor);
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG,"(onServiceDisconnected) It is failed to unregiste a listener from AsusEmail process."  );
                Log.e(LOG_TAG,Utils.getStackTrace(e));
            }
            mIsBind = false;
            dummyEmailService = null;
        }
    };
    /**
     * Receives progress ids from the email service. Each branch's debug log names the event: 1 is
     * account added, 2 account add failed, 10 mail push completed, 11 interrupted, 12 exception.
     */
    private ITaskCallback mCallbackMonitor = new ITaskCallback.Stub() {
        public void actionPerformed(int id) {
            if (1 == id) {
                if(ZLogger.isDebug){
                	Log.d(LOG_TAG, "(ITaskCallback-actionPerformed) id = ["+id+"] - Const.ADD_ACCOUNT_SUCCESS");
                }
                // Releases the in-progress flag, then starts any queued mission. The import below
                // uses whichever mission assignTask left in mCurrentMission.
                isAddingCurrentAccount = false;
                assignTask();
                if (dummyEmailService != null && mCurrentMission != null) {
                    try {
                        dummyEmailService.importDummyEmail(mCurrentMission
                                .getEmailFolder());
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG,Utils.getStackTrace(e));
                    }
                }
            } else if (2 == id) {
            	if(ZLogger.isDebug){
            		Log.d(LOG_TAG, "(ITaskCallback-actionPerformed) id = ["+id+"] - Const.ADD_ACCOUNT_FAILED");
            	}
                // With assignTask having reset the counter to 0, the failures seen at counts 0, 1
                // and 2 each resend the add. At count 3 the flag is released and the queue is
                // served instead.
                if (mRedoTimes < 3) {
                    if (mCurrentMission != null && dummyEmailService != null) {
                        try {
                            dummyEmailService.addAccount(mCurrentMission
                                    .getAccountFilePath());
                        } catch (RemoteException e) {
                            Log.e(LOG_TAG,"AddAccount is failed.");
                            Log.e(LOG_TAG,Utils.getStackTrace(e));
                        }
                    }
                } else {
                    isAddingCurrentAccount = false;
                    assignTask();
                }
                mRedoTimes++;
            } else if (10 == id) {
                if(ZLogger.isDebug){
                	Log.d(LOG_TAG, "(ITaskCallback-actionPerformed) id = ["+id+"] - Const.PUSH_MAIL_COMPLETED");
                }
                // A finished or interrupted push clears the retry count for the next failure
                // sequence.
                mRedoTimes = 0;
            } else if (11 == id) {
                if(ZLogger.isDebug){
                	Log.d(LOG_TAG, "(ITaskCallback-actionPerformed) id = ["+id+"] - Const.PUSH_MAIL_INTERRUPTED");
                }
                mRedoTimes = 0;
            } else if (12 == id) {
                if(ZLogger.isDebug){
                	Log.d(LOG_TAG, "(ITaskCallback-actionPerformed) id = ["+id+"] - Const.PUSH_MAIL_EXCEPTION");
                }
                // Push exceptions retry the account add under the same limit as id 2. Once the
                // limit is reached, this branch serves the queue without clearing the in-progress
                // flag.
                if (mRedoTimes < 3) {
                    if (mCurrentMission != null && dummyEmailService != null) {
                        try {
                            dummyEmailService.addAccount(mCurrentMission.getAccountFilePath());
                        } catch (RemoteException e) {
                            Log.e(LOG_TAG,"AddAccount is failed."  );
                            Log.e(LOG_TAG,Utils.getStackTrace(e));
                        }
                    }
                } else {
                    assignTask();
                }
                mRedoTimes++;
            }
        }

    };
    
    
}
