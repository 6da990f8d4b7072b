/*
 * Holds the service's shared constants: log tags and file names, preference and map keys, intent
 * action strings, system property names, sysfs paths, server locations and time periods in
 * milliseconds. Most members are fixed when the class loads. The Hidden_Partition_*_Path strings
 * are the exception: they stay empty until intialPath runs and fills them from the root that
 * initialRootPath picks. Any code that reads those paths therefore depends on intialPath having
 * been called first. A later call recomputes them, so the result can change if /APD/ appears,
 * disappears or changes its write permission.
 */
package com.teltario.livedemoservice.tool;

import android.os.Environment;

import java.io.File;

/**
 * Every member is static, so the class is used by name and never needs an instance.
 */
public class Const {
    public static final String LOG_FILE             = "Service3";
    /**
     * On Android File.separator is "/", so this yields the relative path "LiveDemo/Service3", with
     * LOG_FILE as its last segment.
     */
    public static final String LOG_PATH             = "LiveDemo"+File.separator+LOG_FILE;
    public static final String LOG_TAG_PREFIX       = "LiveDemoSrv3:";
    /**
     * Each sub-prefix extends LOG_TAG_PREFIX; for example, the GCM one becomes
     * "LiveDemoSrv3:GCM:", so a log filter on the base prefix also matches these tags.
     */
    public static final String LOG_TAG_PREFIX_GCM   = LOG_TAG_PREFIX+"GCM:";
    public static final String LOG_TAG_PREFIX_CMC   = LOG_TAG_PREFIX+"CMC:";
    public static final String LOG_TAG_PREFIX_GCMC  = LOG_TAG_PREFIX+"GCMC:";
    public static final String LOG_TAG              = LOG_TAG_PREFIX+"Const:";
    
    public static final String KEY_DOWNLOAD       = "download";
    public static final String KEY_UPDATE         = "update";
    public static final String KEY_IS_UPDATE      = "isupdate"; 
    
    public static final String KEY_LOCAL_APP_VERSION = "local_version";
    public static final String KEY_MEDIA_MODE = "media_protection";
    public static final String KEY_APP_MODE = "app_protection";
    public static final String KEY_WALLPAPER_MODE = "wallpaper_demo";
    public static final String KEY_WALLPAPER_UPDATE_TIME = "wallpaper_change";
    public static final String KEY_LAST_STATUS_TIME = "last_intent_time";
    public static final int NOTIFICATION_ID = 741603;
    public static final String BACKUP_APP_FILE_NAME      = "backupapp";
    public static final String BACKUP_MEDIA_FILE_NAME      = "backupmedia";
    public static final String BACKUP_WALLPAPER_FILE_NAME = "backwallpaper";
    public static final String GCM_ACTIVITY_NAME = "com.teltario.livedemoservice.gcm.GCMActivity";
    public static final String CMCLIENT_ACTIVITY_NAME = "com.teltario.cm.CMClient";
    public static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
    public static final String SETTINGS_ACTIVITY_NAME = "com.android.settings.Settings$AsusLockScreenSettingsActivity";
    public static final String ASUS_LIVE_DEMO_SERVICE_PACKAGE_NAME = "com.teltario.livedemoservice";
    public static final String LIVE_DEMO_UI_PACKAGE = "com.teltario.livedemo";
    public static final String LIVE_DEMO_UI_MAIN_CLASS = "com.teltario.livedemo.MainWebViewActivity";
    public static final String LIVE_DEMO_UI_VIDEO_CLASS = "com.teltario.livedemo.VideoPlayerActivity";
    public static final String EXTRA_ENABLE_APD = "enable_apd";
    public static final String INTENT_PARAM_DEBUG = "debug";
    public static final String CONTENT_RAEDY_KEY = "content_ready";
    public static final String LOCKSCREEN_SOUNDS_ENABLED = "lockscreen_sounds_enabled";
    /**
     * 1000 × 30 = 30,000 ms, or 30 seconds, the same value SERVICE_CHECKOUT_PERIOD holds as a
     * long.
     */
    public static  final int SERVICE_SCREEN_TIME_OUT = 1000*30;
    /**
     * SERVICE_MSG_SHOW_PWD and MSG_SHOW_INVALID_WIN both equal 1, so a handler that received both
     * could not tell them apart by the code alone.
     */
    public static final int SERVICE_MSG_SHOW_PWD = 1;
    public static final int MSG_SHOW_INVALID_WIN = 1;
    /**
     * Action strings must match the sending or receiving side character for character;
     * ACTION_SCREEN_ON, ACTION_SCREEN_OFF and ACTION_MASTER_CLEAR reuse platform action names
     * rather than defining new ones.
     */
    public static final String ACTION_SERVICE_ALIVE = "com.teltario.action.livedemoservice_ALIVE";
    public static final String ACTION_DEMOAPP_ALIVE = "asus.intent.action.DEMOAPP_ALIVE";
    public static final String ACTION_QUERY_STATUS = "asus.intent.action.QUERY_STATUS";
    public static final String ACTION_FOTA_FLAG = "asus.intent.action.FOTA_FLAG";
    public static final String ACTION_ACTIVED_DEMOUNIT = "asus.intent.action.ACTIVED";
    public static final String ACTION_INSTALL_DEMOAPK = "asus.intent.action.INSTALL_DEMOAPK";
    public static final String ACTION_TASK_REORDE = "asus.intent.action.TASK_REORDER";
    public static final String ACTION_SCREEN_ON = "android.intent.action.SCREEN_ON";
    public static final String ACTION_SCREEN_OFF = "android.intent.action.SCREEN_OFF";
    public static final String ACTION_MASTER_CLEAR = "android.intent.action.MASTER_CLEAR";
    public static final String ACTION_FACTORY_RESET = "com.teltario.intent.factory_reset";
    public static final String ACTION_CLEAN_USER_DATA = "com.teltario.intent.action.CLEAN_USER_DATA";
    public static final String BOOTCOMPLETE = "com.teltario.cm.BOOT_COMPLETED";
    public static final String ACTION_STOP_SCREENSAVER = "com.teltario.intent.action.STOP_SCREENSAVER";
    /**
     * Unlike its neighbours, this action string has no package-style prefix.
     */
    public final static String ACTIVITY_IDLE = "ACTION_APP_ACTIVITY_IDLE";
    public static final String ACTION_REBOOT = "com.teltario.intent.action.REBOOT";
    public static final String ACTION_APP_IGNORE = "com.teltario.intent.action.ignore";
    
    public static final String VERSION = "version";
    public static final String META_DATA_Project_Status = "Project_Status";
    public static final String DEBUG_TAG = "DEVELOPER";
    
    public static final String SHARED_NAME = "livedemoservice";
    public static final String KEY_COUNTRYCODE = "CountryCode";
    public static final String KEY_DEMO = "DemoApp";
    public static final String KEY_APK_SERVICE = "AsusLiveDemoService";
    public static final String KEY_APP = "AsusLiveDemo.apk";
    public static final String XML_DATE_KEY = "XML_DATE";
    public static final String KEY_DEMOXML ="demoxml";
    public static final String KEY_DEMOSITE ="DemoSite";
    public static final String KEY_HTMLZIP = "demohtml";
    public static final String KEY_SUBTITLEZIP = "SubtitleZip";
    public static final String KEY_SUBTITLESITE ="demosubtitle";
    public static final String KEY_DEMOVIDEO ="demovideo";
    public static final String KEY_SCREENSAVER = "Demo_SreenSaver";
    public static final String KEY_SCREENSAVER_PAD = "Demo_SreenSaver_Pad";
    public static final String KEY_APK = "DemoApk";
    public static final String KEY_PRE_APK = "app";
    public static final String KEY_DEMOVERSION = "DemoVersion";
    public static final String KEY_MODELNAME = "ModelName";
    public static final String KEY_PRECONFIG = "PreConfig";
    public static final String KEY_PRE_VIDEO ="video";
    public static final String KEY_PHOTO ="photo";
    public static final String KEY_MUSIC ="music";
    public static final String KEY_ID ="id";
    
    /************************************************************************************************
     * Time Record
     */
    public static final String TIME_RECORD_KEY = "time_record";
    public static final String TIME_RECORD_DATA_APP_KEY = "record_data_app";
    public static final String TIME_RECORD_DATA_KEY = "record_data";
    public static final String TIME_SHUT_DOWN = "shutdown";
    public static final String TIME_SCREEN_OFF = "screen_off";
    public static final String TIME_SCREEN_ON = "screen_on";
    public static final String TIME_BOOT_COMPLETEED = "boot_complete";
    public static final String TIME_APP_START = "app_start";
    public static final String TIME_APP_CURRENT_APP = "current_app";
    /**
     * The marker contains no regular-expression metacharacters, so String.split with it splits on
     * the literal text.
     */
    public static final String TIME_RECORD_SPLID = ";;DATA;;";
    public static final String TIME_DATA_SHUT_DOWN = "ShutDown";
    public static final String TIME_DATA_SCREEN_ON = "Screen on";
    public static final String TIME_DATA_SCREEN_OFF = "Screen off";
    public static final String TIME_DATA_BOOT_COMPLETE = "Boot Completed";
    /**
     * Date pattern with zero-padded fields and HH for the 0–23 hour, so formatted times sort
     * chronologically when compared as text.
     */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * Release and staging locations of the same manifest file name, Live-Demo.xml.
     */
    public static final String XMLURL_ASUS = "http://cdn.vendor.example/pub/LiveUpdate/Release/Live-Demo.xml";
    public static final String XMLURL_XCOME = "http://staging.partner.example/LiveDemoUpdate/Live-Demo.xml";
    public static final String XML_ZIP = "xml.zip";
    public static final String HTML_ZIP = "html.zip";
    public static final String SUBTITLE_ZIP = "srt.zip";
    public static final String HTML_MODIFY = "Html_LastModify";
    public static final String SUBTITLE_MODIFY = "Subtitle_LastModify";
    /**
     * Evaluated once, when Const is first loaded, so a later change of the external storage
     * directory is not picked up; the trailing slash lets callers append a name such as XML_ZIP
     * directly.
     */
    public static final String UPDATE_TEMP_PATH = Environment.getExternalStorageDirectory().getPath() + "/.DemoUpdate/"; 
    
    /**
     * 30 × 1000 = 30,000 ms, held as a long.
     */
    public static final long SERVICE_CHECKOUT_PERIOD = 30*1000L;
    /**
     * 1 × 60 × 60 × 1000 = 3,600,000 ms, one hour, well inside int range.
     */
    public static final int RECEIVER_CHECKOUT_PERIOD = 1*60*60*1000;
    
    public static final String SETTING_FILE_NAME = "setting";
    public static final String SETTING_SCREEN_OFF_TIMEOUT ="screen_off_timeout"; 
    public static final String SETTING_LATEST_SEND_RECORD_TIME = "lastestSendRecord";
    public static final String SETTING_LATEST_RECOVERY_TIME = "lastestRecory";
    public static final String SETTING_LATEST_RECOVERY_TIME_WF = "lastestwf";
    public static final String SETTING_LATEST_RECOVERY_TIME_WP = "lastestwp";
    public static final String FILE_MODE = "775";
    public static final String GLOABLE_PWD = "PASSWORD_PLACEHOLDER";
    /**
     * MS_DAY is 86,400,000 and fits in an int, but 25 days would be 2,160,000,000, past
     * Integer.MAX_VALUE of 2,147,483,647, so convert to long before multiplying these units.
     */
    public static final int MS_SECOND = 1000;
    public static final int MS_MINUTE = 1000 * 60;
    public static final int MS_HOUR = 1000 * 60 * 60;
    public static final int MS_DAY = 1000 * 60 * 60 * 24;
    public static final String SIZE = "_size";
    
    // Sys.props
    public static final String SYS_RO_CARRIER = "ro.carrier";
    public static final String SYS_RO_CONFIG_VERSATILITY = "ro.config.versatility";
    public static final String SYS_MULTI_SIM_CONFIG = "persist.radio.multisim.config";
    public static final String SYS_DISCONNECT_WIFI = "persist.sys.disconnectWiFi";
    public static final String SYS_ENABLE_STAGING = "persist.sys.enableStaging";
    public static final String SYS_ENABLE_DEBUG = "persist.sys.enableDebug";
    public static final String SYS_ENABLE_APD = "persist.sys.enableAPD";
    public static final String SYS_ENABLE_SAVE_LOG = "persist.sys.enableSaveLog";
    public static final String SYS_TEST_PERMISSION = "persist.sys.testPermission";


    public static final String DEFAULT_PUSH_SERVER_ADDRESS = "notify.vendor.example"; 
    public static final int DEFAULT_PUSH_SERVER_PORT = 9000; 
    public static final String STAGING_PUSH_SERVER_ADDRESS = "staging.partner.example"; 
    /**
     * Holds the same property name as SYS_RO_CARRIER, so the two constants are interchangeable.
     */
    public static final String PROPERTY_RO_CARRIER = "ro.carrier"; 
    public static final String COUNTRY_CHINA = "CN"; 
    
    public static final String DELAY_BOOT_COUNT = "com.teltario.cm.DELAY_BOOT_COUNT";

    public static final String PREFS_NAME = "promoter";
    public static final String PREFS_IGNORE_APP_STRING = "ignoreapps";
    public static final String PREFS_IGNORE_MEDIA_STRING = "ignoremedias";
    public static final String PREFS_WALLPAPER_STRING = "wallpapers";
    
    /**
     * The cover-type and pack-type codes share values: none is 0, power pack is 1 and audio cover
     * is 2 in both sets, so a code from one set compares equal to its counterpart in the other.
     */
    public static final int COVER_ATTACHED_YES = 1;
    public static final int COVER_ATTACHED_NO = 0;
    public static final int COVER_TYPE_NONE = 0;
    public static final int COVER_TYPE_POWER_PACK = 1;
    public static final int COVER_TYPE_AUDIO_COVER = 2;
    public static final int POWER_SUPPLY_PACK_TYPE_NONE = 0;
    public static final int POWER_SUPPLY_PACK_TYPE_POWER_PACK = 1;
    public static final int POWER_SUPPLY_PACK_TYPE_AUDIO_COVER = 2;
    
    /**
     * These are kernel sysfs attribute files, which exist only where the running kernel's drivers
     * create them.
     */
    public static final String PATH_COVER_ATTACHED = "/sys/class/cover/smart_cover/attached";
    public static final String PATH_COVER_TYPE = "/sys/class/cover/smart_cover/coverType";
    public static final String PATH_POWER_SUPPLY_PACK = "/sys/class/power_supply/pack_bat/pack_type";
    
    /**
     * Holds fifteen entries of two comma-separated fields. The array reference is final, but its
     * elements can still be reassigned by any code that holds it.
     */
    public static final String[] PAIRES_STRINGS = new String[]{ "NULL,2","N,0","N,1", "A,0", "A,1", "D,2",
            "NULL,0", "NULL,1", "N,2", "A,2", "D,0", "D,1","R,0", "R,1","R,2" };
    /**
     * Holds fifteen entries of three comma-separated fields, the same count as PAIRES_STRINGS; the
     * middle field is an integer that may be -1, and the elements are mutable like those of
     * PAIRES_STRINGS.
     */
    public static final String[] OP_STRINGS = new String[]{ 
    	          "u,0,NULL","i,2,CA","n,2,CA","i,2,NULL","n,2,NULL", "u,0,NULL", 
    			  "n,-1,NULL","n,-1,NULL","n,2,CA","n,-1,NULL","n,-1,NULL", "n,-1,NULL",
    			  "n,0,CD","u,0,CD","u,0,CD" 
       };

    public static final String URL_QUERY_FOTA_STATUS_XCOME = "http://staging.partner.example:8080/MKTService/DemoV2/QueryStatus";
    public static final String URL_QUERY_FOTA_STATUS_ASUS = "https://mkt.vendor.example/MKTService/DemoV2/QueryStatus";
    public static final String URL_XCOME_GCM_TOKEN = "http://staging.partner.example:8080/MKTService/GCMToken";
    public static final String URL_ASUS_GCM_TOKEN = "https://mkt.vendor.example/MKTService/GCMToken";
    /**
     * The UpdateStatus locations come in pairs that differ only in the status query parameter, A
     * or D.
     */
    public static final String URL_UPDATE_FOTA_STATUS_A_XCOME = "http://staging.partner.example:8080/MKTService/DemoV2/UpdateStatus?status=A";
    public static final String URL_UPDATE_FOTA_STATUS_D_XCOME = "http://staging.partner.example:8080/MKTService/DemoV2/UpdateStatus?status=D";
    public static final String URL_UPDATE_FOTA_STATUS_A_ASUS = "https://mkt.vendor.example/MKTService/DemoV2/UpdateStatus?status=A";
    public static final String URL_UPDATE_FOTA_STATUS_D_ASUS = "https://mkt.vendor.example/MKTService/DemoV2/UpdateStatus?status=D";
    
    /**
     * Fixed at class load just like UPDATE_TEMP_PATH, but it points to a separate folder, so
     * offline and online downloads do not share a directory.
     */
    public static final String UPDATE_TEMP_PATH_OFFLINE = Environment.getExternalStorageDirectory().getPath()+"/.DemoUpdateOffline/";
    
    /**
     * These four fields are not final; they stay empty until intialPath assigns them, so reading
     * one earlier yields an empty string.
     */
    public static String Hidden_Partition_Movies_Path = "";
    public static String Hidden_Partition_AsusDemo_Path = "";
    public static String Hidden_Partition_Media_Path = "";
    public static String Hidden_Partition_ConfigXml_path = "";
    
    /**
     * Folder and file names that intialPath appends to the root; the Phone, Pad, XML, Apks and
     * Icons names are not used by intialPath itself.
     */
    public static String Hidden_Partition_Movies_Name = "Movies";
    public static String Hidden_Partition_AsusDemo_Name_Phone = "S1";
    public static String Hidden_Partition_AsusDemo_Name_Pad = "S2";
    public static String Hidden_Partition_AsusDemo_Name = "AsusDemo";
    public static String Hidden_Partition_PreMedia_Name = "Media";
    public static String Hidden_Partition_XML_Name = "XML";
    public static String Hidden_Partition_PreAPK = "Apks";
    public static String Hidden_Partition_Icon_Name = "Icons";
    public static String Hidden_Partition_ConfigXML_Name = "config.xml";
    /**
     * Default root that intialPath overwrites with whatever initialRootPath returns.
     */
    public static String Hidden_Partition_Path = "/APD/";
    
    /**
     * Picks the root first and then derives each path by plain concatenation, which relies on the
     * root ending in a slash; for example, "/APD/" + "Movies" gives "/APD/Movies" and "/APD/" +
     * "config.xml" gives "/APD/config.xml". Each call recomputes all five values.
     */
    public static void intialPath() {
        Hidden_Partition_Path = initialRootPath();
        Hidden_Partition_Movies_Path = Hidden_Partition_Path + Hidden_Partition_Movies_Name;
        Hidden_Partition_AsusDemo_Path = Hidden_Partition_Path + Hidden_Partition_AsusDemo_Name;
        Hidden_Partition_Media_Path = Hidden_Partition_Path + Hidden_Partition_PreMedia_Name;
        Hidden_Partition_ConfigXml_path = Hidden_Partition_Path + Hidden_Partition_ConfigXML_Name;
        
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,"(intialPath) Const.Hidden_Partition_Path = ["+Hidden_Partition_Path+"]");
            ZLogger.d(LOG_TAG,"(intialPath) Const.Hidden_Partition_Movies_Path = ["+Hidden_Partition_Movies_Path+"]");
            ZLogger.d(LOG_TAG,"(intialPath) Const.Hidden_Partition_AsusDemo_Path = ["+Hidden_Partition_AsusDemo_Path+"]");
            ZLogger.d(LOG_TAG,"(intialPath) Const.Hidden_Partition_Media_Path = ["+Hidden_Partition_Media_Path+"]");
            ZLogger.d(LOG_TAG,"(intialPath) Const.Hidden_Partition_ConfigXml_path = ["+Hidden_Partition_ConfigXml_path+"]");
        }
    }
    
    // Uses /APD/ when it exists and is writable, otherwise the same folder on external storage.
    private static String initialRootPath() {
        String rootApd = "/APD/";
        File file = new File(rootApd);
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(initialRootPath) ["+file.getAbsolutePath()+"], exist ["+file.exists()+"].");
        
        // A missing /APD/ and a read-only one both fall through to the fallback; canWrite is
        // logged and tested only once the folder exists.
        if (file.exists()) {
            if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(initialRootPath) ["+file.getAbsolutePath()+"], canWrite ["+file.canWrite()+"].");
            if (file.canWrite()) {
                return rootApd;
            } 
        }
        
        // rootApd's leading slash joins it to the external path, so "/storage/emulated/0" gives
        // "/storage/emulated/0/APD/". This folder is returned without checking that it exists or
        // can be written.
        rootApd = Environment.getExternalStorageDirectory().getPath()+rootApd;
        return rootApd;
    }
}
