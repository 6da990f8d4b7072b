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
    private static final int MSG_NEED_RCVR = 2;
    private static final int CONTACTS_NEED_RCVR = 4;
    private static String strCurrentLocale = "";
    private TaskThread workThread = null;
    private final Object lock = new Object();
    private volatile boolean bNeedReload = false;

    boolean isContactsRCVR = true;
    boolean isMsgRCVR = true;
    boolean isEmailRCVR = true;

    public boolean isNetWorkConnected() {
        ConnectivityManager mConnectivity = (ConnectivityManager)getSystemService("connectivity");
        NetworkInfo netInfo = mConnectivity.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }
        return netInfo.isConnected();
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (intent.getStringExtra("recoverType") != null))
        {
            if (intent.getStringExtra("recoverType").equalsIgnoreCase("LocaleChanged"))
            {
                this.bNeedReload = true;
                this.isContactsRCVR = true;
                this.isMsgRCVR = true;
                new StartUpThread("LocaleChanged").start();
                if (ZLogger.isDebug) {
                    Log.d("LiveDemoService3:ImportersService", "Service LocaleChanged");
                }
            }
            else if (intent.getStringExtra("recoverType").equalsIgnoreCase("Recovery")) {
                if (intent.hasExtra("recoverDetail")) {
                    int recoverDetail = intent.getIntExtra("recoverDetail", 7);
                    this.isContactsRCVR = ((recoverDetail & 0x4) > 0);
                    this.isMsgRCVR = ((recoverDetail & 0x2) > 0);
                }
                else
                {
                    this.isContactsRCVR = true;
                    this.isMsgRCVR = true;
                }
                new StartUpThread("Recovery").start();
                if (ZLogger.isDebug) {
                    Log.d("LiveDemoService3:ImportersService", "Service Recovery");
                }
            }
        }
        else if (ZLogger.isDebug) {
            Log.d("LiveDemoService3:ImportersService", "Illegle Service Start");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public IBinder onBind(Intent intent)
    {
        if (ZLogger.isDebug) {
            Log.d("LiveDemoService3:ImportersService", "onBind");
        }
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
            Context context = ImportersService.this.getApplicationContext();
            ImportersService.strCurrentLocale = context.getResources().getConfiguration().locale.toString();

            String strTemp = ImportersService.strCurrentLocale.substring(0, 2);
            if ("fr".equalsIgnoreCase(strTemp)) {
                ImportersService.strCurrentLocale = "fr_FR";
            } else if ("es".equalsIgnoreCase(strTemp)) {
                ImportersService.strCurrentLocale = "es_ES";
            } else if ("nl".equalsIgnoreCase(strTemp)) {
                ImportersService.strCurrentLocale = "nl_NL";
            } else if ("it".equalsIgnoreCase(strTemp)) {
                ImportersService.strCurrentLocale = "it_IT";
            } else if ("pt".equalsIgnoreCase(strTemp)) {
                ImportersService.strCurrentLocale = "pt_PT";
            } else if ("de".equalsIgnoreCase(strTemp))
                ImportersService.strCurrentLocale = "de_DE";
            else if ("en".equalsIgnoreCase(strTemp)) {
                if ("en_ZA".equalsIgnoreCase(ImportersService.strCurrentLocale))
                    ImportersService.strCurrentLocale = "en_ZA";
                else {
                    ImportersService.strCurrentLocale = "Default";
                }
            }

            String pathApd = "/APD/DummyData/";
            String pathBoot = null;

            File fileApd = new File(pathApd);
            if (fileApd.exists())
            {
                pathBoot = "/APD/DummyData/";
                if (ZLogger.isDebug)
                    Log.d("LiveDemoService3:ImportersService", "(TaskThread-run) pathApd is exist = " + pathApd);
            }
            else {
                pathBoot = Environment.getExternalStorageDirectory() + "/APD/DummyData/";
                if (ZLogger.isDebug) {
                    Log.d("LiveDemoService3:ImportersService", "(TaskThread-run) pathApd is not exist = " + pathApd);
                }
            }
            String strPath = pathBoot + ImportersService.strCurrentLocale + "/";

            File fileDir = new File(strPath);
            if (!fileDir.exists()) {
                strPath = pathBoot + "Default/";
            }

            if (!new File(strPath).exists()) {
                if (ZLogger.isDebug) {
                    Log.e("LiveDemoService3:ImportersService", "(TaskThread-run) Dummy data direct is not exist! path = " + strPath);
                }
                return;
            }
            strPath = "file://" + strPath;
            if (ImportersService.this.bNeedReload) {
                if (ZLogger.isDebug) {
                    Log.d("LiveDemoService3:ImportersService", "(TaskThread-run) Another comes and Reload");
                }
                return;
            }
            if (ImportersService.this.isContactsRCVR) {
                VCFImporter.getInstance().ImportVCF(0, Uri.parse(strPath + "contacts.vcf"), null, context, null, true);
                if (ImportersService.this.bNeedReload) {
                    if (ZLogger.isDebug) {
                        Log.d("LiveDemoService3:ImportersService", "(TaskThread-run) Another comes and Reload");
                    }
                    return;
                }
            }
            boolean isSupportMessage = Utils.isSupportMessage(ImportersService.this);
            if (ZLogger.isDebug) {
                Log.d("LiveDemoService3:ImportersService", "(TaskThread-run) isMsgRCVR = [" + ImportersService.this.isMsgRCVR + "]");
                Log.d("LiveDemoService3:ImportersService", "(TaskThread-run) Utils.isSupportMessage(ImportersService.this) = [" + isSupportMessage + "]");
                Log.d("LiveDemoService3:ImportersService", "(TaskThread-run) Uri = [" + strPath + "message.xml" + "]");
            }
            if ((ImportersService.this.isMsgRCVR) && (isSupportMessage)) {
                SmsImporter.getInstance().importSMS(context, Uri.parse(strPath + "message.xml"));
                if (ImportersService.this.bNeedReload)
                    if (ZLogger.isDebug)
                        Log.d("LiveDemoService3:ImportersService", "(TaskThread-run) Another comes and Reload");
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
            synchronized (ImportersService.this.lock) {
                if (this.mType.equalsIgnoreCase("Recovery")) {
                    if ((ImportersService.this.workThread != null) && (ImportersService.this.workThread.isAlive()))
                        return;
                }
                while ((ImportersService.this.workThread != null) && (ImportersService.this.workThread.isAlive())) {
                    try {
                        if ((ImportersService.this.workThread.getType().equalsIgnoreCase("Recovery")) || (this.mType.equalsIgnoreCase("LocaleChanged")))
                        {
                            ImportersService.this.bNeedReload = true;
                        }
                        ImportersService.this.workThread.join(10000L);
                    } catch (Exception e) {
                        Log.e("LiveDemoService3:ImportersService", "(StartUpThread-run) workThread.join failed : [" + getId() + "]");
                        Log.e("LiveDemoService3:ImportersService", Utils.getStackTrace(e));
                    }
                }

                ImportersService.this.bNeedReload = false;
                ImportersService.this.workThread = new TaskThread(this.mType);
                ImportersService.this.workThread.start();
            }
        }
    }
}
