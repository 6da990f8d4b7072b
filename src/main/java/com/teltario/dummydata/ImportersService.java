/*
 * Runs as a started service that loads bundled demo contacts and SMS from a dummy-data folder
 * chosen by the device locale. onStartCommand reads the recoverType extra, sets which kinds of
 * data to load and launches a StartUpThread. That thread, holding a lock, either drops the request
 * or waits for the current TaskThread to end, then starts a new TaskThread. TaskThread resolves
 * the data folder and calls the contact and SMS importers in turn, checking the volatile
 * bNeedReload flag between steps so a newer request can make it stop early. workThread,
 * bNeedReload and the recovery flags are shared between these threads.
 */
package com.teltario.dummydata;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.File;

public class ImportersService
        extends Service
{
    private static final String LOG_TAG = "LiveDemoService3:ImportersService";
    public static final String TYPE_NAME = "recoverType";
    public static final String TYPE_LOACLECHANGED = "LocaleChanged";
    public static final String TYPE_RECOVERY = "Recovery";
    private static final String PATH_HEAD = "file://";
    private static final String FOLDER_PATH = "/APD/DummyData/";
    /**
     * Bits of the recoverDetail extra: 2 selects messages and 4 selects contacts.
     */
    private static final int MSG_NEED_RCVR = 2;
    private static final int CONTACTS_NEED_RCVR = 4;
    /**
     * Static, so the resolved folder name is shared across instances and rewritten by each
     * TaskThread.
     */
    private static String strCurrentLocale = "";
    private TaskThread workThread = null;
    private final Object lock = new Object();
    /**
     * Set to make a running TaskThread stop at its next check; volatile so the worker sees writes
     * made on other threads.
     */
    private volatile boolean bNeedReload = false;

    boolean isContactsRCVR = true;
    boolean isMsgRCVR = true;
    boolean isEmailRCVR = true;

    public boolean isNetWorkConnected() {
        ConnectivityManager mConnectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = mConnectivity.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }
        return netInfo.isConnected();
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (intent.getStringExtra(TYPE_NAME) != null))
        {
            if (intent.getStringExtra(TYPE_NAME).equalsIgnoreCase(TYPE_LOACLECHANGED))
            {
                // Setting the flag here, before StartUpThread takes the lock, lets a running
                // worker stop at its next check without waiting for that thread.
                this.bNeedReload = true;
                this.isContactsRCVR = true;
                this.isMsgRCVR = true;
                new StartUpThread(TYPE_LOACLECHANGED).start();
                if (ZLogger.isDebug) {
                    Log.d(LOG_TAG, "Service LocaleChanged");
                }
            }
            else if (intent.getStringExtra(TYPE_NAME).equalsIgnoreCase(TYPE_RECOVERY)) {
                if (intent.hasExtra("recoverDetail")) {
                    // For example 6 enables both imports, 2 only messages and 0 neither; bit 1 is
                    // not read here.
                    int recoverDetail = intent.getIntExtra("recoverDetail", 7);
                    this.isContactsRCVR = ((recoverDetail & CONTACTS_NEED_RCVR) > 0);
                    this.isMsgRCVR = ((recoverDetail & MSG_NEED_RCVR) > 0);
                }
                else
                {
                    this.isContactsRCVR = true;
                    this.isMsgRCVR = true;
                }
                new StartUpThread(TYPE_RECOVERY).start();
                if (ZLogger.isDebug) {
                    Log.d(LOG_TAG, "Service Recovery");
                }
            }
        }
        else if (ZLogger.isDebug) {
            Log.d(LOG_TAG, "Illegle Service Start");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public IBinder onBind(Intent intent)
    {
        if (ZLogger.isDebug) {
            Log.d(LOG_TAG, "onBind");
        }
        // Returning null means clients cannot bind, so the service is driven through
        // onStartCommand.
        return null;
    }

    class TaskThread extends Thread {
        private String mType = "";

        public TaskThread(String type) {
            this.mType = type;
        }

        public String getType() {
            return this.mType;
        }

        public void run() {
            Context context = getApplicationContext();
            strCurrentLocale = context.getResources().getConfiguration().locale.toString();

            // The first two letters pick the folder name: fr_CA becomes fr_FR, en_US becomes
            // Default, en_ZA stays en_ZA, and a language outside this list, such as ja_JP, keeps
            // the full locale string.
            String strTemp = strCurrentLocale.substring(0, 2);
            if ("fr".equalsIgnoreCase(strTemp)) {
                strCurrentLocale = "fr_FR";
            } else if ("es".equalsIgnoreCase(strTemp)) {
                strCurrentLocale = "es_ES";
            } else if ("nl".equalsIgnoreCase(strTemp)) {
                strCurrentLocale = "nl_NL";
            } else if ("it".equalsIgnoreCase(strTemp)) {
                strCurrentLocale = "it_IT";
            } else if ("pt".equalsIgnoreCase(strTemp)) {
                strCurrentLocale = "pt_PT";
            } else if ("de".equalsIgnoreCase(strTemp))
                strCurrentLocale = "de_DE";
            else if ("en".equalsIgnoreCase(strTemp)) {
                if ("en_ZA".equalsIgnoreCase(strCurrentLocale))
                    strCurrentLocale = "en_ZA";
                else {
                    strCurrentLocale = "Default";
                }
            }

            String pathApd = FOLDER_PATH;
            String pathBoot = null;

            File fileApd = new File(pathApd);
            // The absolute /APD/DummyData/ folder is used when it exists; otherwise the same path
            // under external storage is used.
            if (fileApd.exists())
            {
                pathBoot = FOLDER_PATH;
                if (ZLogger.isDebug)
                    Log.d(LOG_TAG, "(TaskThread-run) pathApd is exist = " + pathApd);
            }
            else {
                pathBoot = Environment.getExternalStorageDirectory() + FOLDER_PATH;
                if (ZLogger.isDebug) {
                    Log.d(LOG_TAG, "(TaskThread-run) pathApd is not exist = " + pathApd);
                }
            }
            String strPath = pathBoot + strCurrentLocale + "/";

            File fileDir = new File(strPath);
            // Falls back to the Default folder when no folder matches the locale, and the run
            // gives up when that one is missing too.
            if (!fileDir.exists()) {
                strPath = pathBoot + "Default/";
            }

            if (!new File(strPath).exists()) {
                if (ZLogger.isDebug) {
                    Log.e(LOG_TAG, "(TaskThread-run) Dummy data direct is not exist! path = " + strPath);
                }
                return;
            }
            strPath = PATH_HEAD + strPath;
            // Each bNeedReload check lets a newer request cut this run short before the next
            // importer starts; the check after the SMS import only logs, since nothing is left to
            // do.
            if (bNeedReload) {
                if (ZLogger.isDebug) {
                    Log.d(LOG_TAG, "(TaskThread-run) Another comes and Reload");
                }
                return;
            }
            if (isContactsRCVR) {
                VCFImporter.getInstance().ImportVCF(0, Uri.parse(strPath + "contacts.vcf"), null, context, null, true);
                if (bNeedReload) {
                    if (ZLogger.isDebug) {
                        Log.d(LOG_TAG, "(TaskThread-run) Another comes and Reload");
                    }
                    return;
                }
            }
            boolean isSupportMessage = Utils.isSupportMessage(ImportersService.this);
            if (ZLogger.isDebug) {
                Log.d(LOG_TAG, "(TaskThread-run) isMsgRCVR = [" + isMsgRCVR + "]");
                Log.d(LOG_TAG, "(TaskThread-run) Utils.isSupportMessage(ImportersService.this) = [" + isSupportMessage + "]");
                Log.d(LOG_TAG, "(TaskThread-run) Uri = [" + strPath + "message.xml" + "]");
            }
            // Messages are imported only when isMsgRCVR is set and Utils.isSupportMessage returns
            // true.
            if ((isMsgRCVR) && (isSupportMessage)) {
                SmsImporter.getInstance().importSMS(context, Uri.parse(strPath + "message.xml"));
                if (bNeedReload)
                    if (ZLogger.isDebug)
                        Log.d(LOG_TAG, "(TaskThread-run) Another comes and Reload");
            }
        }
    }

    class StartUpThread extends Thread
    {
        private String mType = "";

        public StartUpThread(String type) {
            this.mType = type;
        }

        public void run() {
            // Holding lock for the whole wait makes later StartUpThreads queue behind this one, so
            // workers are started one at a time.
            synchronized (lock) {
                // A recovery request is dropped while any worker is still running.
                if (this.mType.equalsIgnoreCase(TYPE_RECOVERY)) {
                    if ((workThread != null) && (workThread.isAlive()))
                        return;
                }
                // Since recovery requests returned above, only a locale-change request reaches
                // this loop with a live worker, so the condition below always asks the worker to
                // stop.
                while ((workThread != null) && (workThread.isAlive())) {
                    try {
                        if ((workThread.getType().equalsIgnoreCase(TYPE_RECOVERY)) || (this.mType.equalsIgnoreCase(TYPE_LOACLECHANGED)))
                        {
                            bNeedReload = true;
                        }
                        // The 10-second timeout only bounds each wait; the loop keeps joining
                        // until the worker has ended.
                        workThread.join(10000L);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "(StartUpThread-run) workThread.join failed : [" + getId() + "]");
                        Log.e(LOG_TAG, Utils.getStackTrace(e));
                    }
                }

                // Cleared before the new worker starts; otherwise it would abort at its first
                // check on a stop request meant for the old worker.
                bNeedReload = false;
                workThread = new TaskThread(this.mType);
                workThread.start();
            }
        }
    }
}
