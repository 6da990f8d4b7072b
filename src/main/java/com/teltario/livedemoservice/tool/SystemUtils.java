package com.teltario.livedemoservice.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.teltario.gcmc.util.GCMSettings;
import com.teltario.livedemoservice.R;
import com.teltario.livedemoservice.am.ApplicationManager;
import com.teltario.livedemoservice.am.OnInstalledPackaged;
import com.teltario.livedemoservice.am.OnUninstalledPackaged;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Locale;

/**
 * Static helpers for system properties, package info, Wi-Fi, shell commands, the demo flag file
 * and APD storage. Several methods share state through Utils and depend on initSysProp having run
 * first.
 */
public class SystemUtils {
    private static final String LOG_TAG = "LiveDemoSrv3:SystemUtils";

    public static void setSystemProperty(String key, String value) {
        SystemProperties.set(key, value);
    }

    public static String getSystemProperty(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    public static boolean hasMetaData(Context context, String key) {
        ApplicationInfo ai = null;
        try {
            // 128 is PackageManager.GET_META_DATA. Without that flag, metaData would be null and
            // every key would be reported as missing.
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
        } catch (PackageManager.NameNotFoundException e) {
            ZLogger.e(LOG_TAG, e);
        }
        // A missing package or a package without meta-data counts as "key absent".
        if (ai == null || ai.metaData == null) {
            return false;
        }
        return ai.metaData.containsKey(key);
    }

    private static void initApplicationManager(final Context context) {
        // The manager is created once. Later calls keep the first instance, its context and its
        // listeners. If construction throws, Utils.mApplicationManager stays null.
        if (Utils.mApplicationManager == null) {
            try {
                Utils.mApplicationManager = new ApplicationManager(context);
                Utils.mApplicationManager.setOnInstalledPackaged(new OnInstalledPackaged() {
                    @Override
                    public void packageInstalled(String packageName, int returnCode) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("Install [").append(packageName);
                        // Only returnCode 1 is reported as success; every other value is shown as
                        // failed.
                        if (1 == returnCode) {
                            msg.append("] succeeded: [").append(returnCode).append("]");
                        } else {
                            msg.append("] failed: [").append(returnCode).append("]");
                        }
                        if (ZLogger.isDebug) {
                            ZLogger.d(SystemUtils.LOG_TAG, "(initApplicationManager-packageInstalled) msg=[" + msg.toString() + "]");
                        }
                        // Toast needs a Looper on the calling thread. Looper.prepare throws if the
                        // thread already has one, as a reused binder thread does on its second
                        // callback, so it is prepared only once per thread.
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        Toast.makeText(context, msg.toString(), Toast.LENGTH_LONG).show();
                    }
                });
                Utils.mApplicationManager.setOnUninstalledPackaged(new OnUninstalledPackaged() {
                    @Override
                    public void packageUninstalled(String packageName, int returnCode) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("Uninstall [").append(packageName);
                        if (1 == returnCode) {
                            msg.append("] succeeded: [").append(returnCode).append("]");
                        } else {
                            msg.append("] failed: [").append(returnCode).append("]");
                        }
                        if (ZLogger.isDebug) {
                            ZLogger.d(SystemUtils.LOG_TAG, "(initApplicationManager-packageUninstalled) msg=[" + msg.toString() + "]");
                        }
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        Toast.makeText(context, msg.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (SecurityException e) {
                ZLogger.e(LOG_TAG, e);
            } catch (NoSuchMethodException e1) {
                ZLogger.e(LOG_TAG, e1);
            }
        }
    }

    /**
     * A null context skips the context-based setup, but the debug flag, logger and property-backed
     * flags are still read.
     */
    public static void initSysProp(Context context) {
        if (context != null) {
            Utils.mAppContext = context;
            ZLogger.i("LiveDemoTitle", "APK-Title = [" + getApplicationTitle(context) + "]");
            initApplicationManager(context);
            Utils.mImei = Utils.getIMEI(context);
            Utils.mWifiMAC = Utils.getWifiMac(context);
            if (!GCMSettings.isAlreadyInit()) {
                GCMSettings.init(context);
            }
        }
        // Build types such as "userdebug" contain "debug" and force debug logging whatever
        // persist.sys.enableDebug says. The steps above this line log under the previous isDebug
        // value.
        if (Build.TYPE.toLowerCase().contains("debug")) {
            ZLogger.isDebug = true;
        } else {
            ZLogger.isDebug = Utils.getSystemProperty("persist.sys.enableDebug", "0").equals("1");
        }
        // initLogger runs after isDebug is settled, so the logger starts with this run's debug
        // state.
        ZLogger.initLogger(Utils.getSystemProperty("persist.sys.enableSaveLog", "0").equals("1"), "LiveDemo/Service3", "Service3");
        Utils.isStaging = Utils.getSystemProperty("persist.sys.enableStaging", "0").equals("1");
        Utils.isTestPermission = Utils.getSystemProperty("persist.sys.testPermission", "0").equals("1");
        Utils.isEnableAPD = Utils.getSystemProperty("persist.sys.enableAPD", "0").equals("1");
        Utils.isDisconnectWiFi = Utils.getSystemProperty("persist.sys.disconnectWiFi", "0").equals("1");
        // Without the property, the country defaults to "TW".
        Utils.mCountry = Utils.getSystemProperty("ro.config.versatility", "TW");
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(initSysProp) Utils.isStaging = [" + Utils.isStaging + "]");
            ZLogger.d(LOG_TAG, "(initSysProp) Utils.isTestPermission = [" + Utils.isTestPermission + "]");
            ZLogger.d(LOG_TAG, "(initSysProp) Utils.isEnableAPD = [" + Utils.isEnableAPD + "]");
            ZLogger.d(LOG_TAG, "(initSysProp) Utils.isDisconnectWiFi = [" + Utils.isDisconnectWiFi + "]");
            ZLogger.d(LOG_TAG, "(initSysProp) Utils.mCountry = [" + Utils.mCountry + "]");
            ZLogger.d(LOG_TAG, "(initSysProp) Utils.mImei = [" + Utils.mImei + "]");
            ZLogger.d(LOG_TAG, "(initSysProp) Utils.mWifiMAC = [" + Utils.mWifiMAC + "]");
        }
    }

    /**
     * Also stores the package's version code and name in Utils as a side effect. If the lookup
     * fails, those fields keep their previous values. For example, status "Beta", version "1.0"
     * and code 5 give "Beta (1.0-5) {M:...} ...". An empty status makes the title start with " (".
     */
    public static String getApplicationTitle(Context context) {
        String projectStatus = "";
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Utils.mVersionCode = info.versionCode;
            Utils.mVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ZLogger.e(LOG_TAG, e);
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
            if (ai != null && ai.metaData != null) {
                if (ai.metaData.containsKey("Project_Status")) {
                    projectStatus = ai.metaData.getString("Project_Status", "");
                }
            }
        } catch (PackageManager.NameNotFoundException e2) {
            ZLogger.e(LOG_TAG, e2);
        }
        StringBuilder title = new StringBuilder();
        title.append(projectStatus);
        title.append(" (").append(Utils.mVersionName).append("-").append(Utils.mVersionCode).append(")");
        title.append(" {M:").append(Build.MODEL).append("}");
        title.append(" {D:").append(Build.DEVICE).append("}");
        title.append(" {SN:").append(Build.SERIAL).append("}");
        title.append(" {").append(Build.VERSION.RELEASE).append("-").append(Build.VERSION.SDK_INT).append("}");
        title.append(" {").append(getLocaleStr()).append("}");
        title.append(" {").append(Build.TAGS).append("}");
        title.append(" {").append(Build.TYPE).append("}");
        return title.toString();
    }

    public static String getLocaleStr() {
        Locale locale = Locale.getDefault();
        return locale.toString();
    }

    public static String getDeviceInfo(Context context) {
        StringBuilder deviceInfo = new StringBuilder();
        deviceInfo.append(context.getString(R.string.build_board)).append(":[").append(Build.BOARD).append("]\n");
        deviceInfo.append(context.getString(R.string.build_brand)).append(":[").append(Build.BRAND).append("]\n");
        deviceInfo.append(context.getString(R.string.build_device)).append(":[").append(Build.DEVICE).append("]\n");
        deviceInfo.append(context.getString(R.string.build_display)).append(":[").append(Build.DISPLAY).append("]\n");
        deviceInfo.append(context.getString(R.string.build_fingerprint)).append(":[").append(Build.FINGERPRINT).append("]\n");
        deviceInfo.append(context.getString(R.string.build_hardware)).append(":[").append(Build.HARDWARE).append("]\n");
        deviceInfo.append(context.getString(R.string.build_host)).append(":[").append(Build.HOST).append("]\n");
        deviceInfo.append(context.getString(R.string.build_id)).append(":[").append(Build.ID).append("]\n");
        deviceInfo.append(context.getString(R.string.build_manufacturer)).append(":[").append(Build.MANUFACTURER).append("]\n");
        deviceInfo.append(context.getString(R.string.build_model)).append(":[").append(Build.MODEL).append("]\n");
        deviceInfo.append(context.getString(R.string.build_product)).append(":[").append(Build.PRODUCT).append("]\n");
        deviceInfo.append(context.getString(R.string.build_serial)).append(":[").append(Build.SERIAL).append("]\n");
        deviceInfo.append(context.getString(R.string.build_tags)).append(":[").append(Build.TAGS).append("]\n");
        deviceInfo.append(context.getString(R.string.build_type)).append(":[").append(Build.TYPE).append("]\n");
        deviceInfo.append(context.getString(R.string.build_user)).append(":[").append(Build.USER).append("]\n");
        deviceInfo.append(context.getString(R.string.build_version_codename)).append(":[").append(Build.VERSION.CODENAME).append("]\n");
        deviceInfo.append(context.getString(R.string.build_version_incremental)).append(":[").append(Build.VERSION.INCREMENTAL).append("]\n");
        deviceInfo.append(context.getString(R.string.build_version_release)).append(":[").append(Build.VERSION.RELEASE).append("]\n");
        deviceInfo.append(context.getString(R.string.build_version_sdk_int)).append(":[").append(Build.VERSION.SDK_INT).append("]\n");
        return deviceInfo.toString();
    }

    public static boolean enableWiFi(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // If Wi-Fi is already on, the method returns true without calling setWifiEnabled. An
        // exception is logged and leaves result at its last assigned value.
        boolean result = true;
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(enableWiFi) start - wifi.isWifiEnabled() = [" + wifi.isWifiEnabled() + "]");
        }
        try {
            if (!wifi.isWifiEnabled()) {
                result = wifi.setWifiEnabled(true);
                // The 500 ms pause happens only after a state change was requested, giving it time
                // to take effect before the state is logged.
                Thread.sleep(500);
            }
        } catch (Exception e) {
            ZLogger.e(LOG_TAG, e);
        }
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(enableWiFi) finish - wifi.isWifiEnabled() = [" + wifi.isWifiEnabled() + "]");
            ZLogger.d(LOG_TAG, "(enableWiFi) wifi.setWifiEnabled(true) = [" + result + "]");
        }
        return result;
    }

    public static boolean disableWiFi(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean result = true;
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(disableWiFi) start - wifi.isWifiEnabled() = [" + wifi.isWifiEnabled() + "]");
        }
        try {
            if (wifi.isWifiEnabled()) {
                result = wifi.setWifiEnabled(false);
                // Same pattern as enableWiFi: the 500 ms pause happens only when Wi-Fi was on and
                // a switch-off was requested.
                Thread.sleep(500);
            }
        } catch (Exception e) {
            ZLogger.e(LOG_TAG, e);
        }
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(disableWiFi) finish - wifi.isWifiEnabled() = [" + wifi.isWifiEnabled() + "]");
            ZLogger.d(LOG_TAG, "(disableWiFi) wifi.setWifiEnabled(false) = [" + result + "]");
        }
        return result;
    }

    public static boolean executeCommand(String command) {
        Process process = null;
        boolean isSuccess = false;
        StringBuilder errOutput = new StringBuilder();
        StringBuilder output = new StringBuilder();
        try {
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(executeCommand) -- [" + command + "]");
            }
            // Runtime.exec(String) splits the command on whitespace and runs it without a shell.
            // Quotes, pipes, redirects and wildcards are not interpreted, and an argument
            // containing spaces becomes several arguments.
            process = Runtime.getRuntime().exec(command);
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(executeCommand) -- process");
            }
            // stderr is read to the end, followed by stdout, and only then is the exit code
            // collected, so a command with much output cannot block on a full pipe.
            BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while (true) {
                String errLine = errReader.readLine();
                if (errLine == null) {
                    break;
                }
                errOutput.append(String.valueOf(errLine) + "\n");
            }
            if (ZLogger.isDebug) {
                ZLogger.e(LOG_TAG, "(executeCommand) -- Error Output = [" + errOutput.toString().trim() + "]");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                output.append(String.valueOf(line) + "\n");
            }
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(executeCommand) -- Normal output = [" + output.toString().trim() + "]");
            }
            int exitCode = process.waitFor();
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(executeCommand) -- exitCode = [" + exitCode + "]");
            }
            // Only exit code 0 counts as success. IOException or interruption returns false, and
            // the process is destroyed in every case.
            if (exitCode == 0) {
                isSuccess = true;
            }
        } catch (IOException e) {
            isSuccess = false;
            if (ZLogger.isDebug) {
                ZLogger.e(LOG_TAG, e);
            }
        } catch (InterruptedException e1) {
            isSuccess = false;
            if (ZLogger.isDebug) {
                ZLogger.e(LOG_TAG, e1);
            }
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return isSuccess;
    }

    public static boolean installApkSlience(String apkFileName) {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(installApkSlience) apkFileName : [" + apkFileName + "]");
        }
        boolean isSuccess = false;
        StringBuilder errOutput = new StringBuilder();
        StringBuilder output = new StringBuilder();
        StringBuilder command = new StringBuilder();
        // -r reinstalls over an existing package. The file name is split on whitespace like any
        // exec command, so a path with spaces breaks the command.
        command.append("pm install -r ").append(apkFileName);
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(installApkSlience) command : [" + command.toString() + "]");
        }
        try {
            Process process = Runtime.getRuntime().exec(command.toString());
            BufferedReader errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String errLine = "";
            while (true) {
                String errLine2 = errReader.readLine();
                if (errLine2 == null) {
                    break;
                }
                errLine = errLine2;
                errOutput.append(String.valueOf(errLine) + "\n");
            }
            if (ZLogger.isDebug) {
                ZLogger.e(LOG_TAG, "(installApkSlience) -- errOutput = [" + errOutput.toString().trim() + "]");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                output.append(String.valueOf(line) + "\n");
            }
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(installApkSlience) -- output = [" + output.toString().trim() + "]");
            }
            // The exit code is collected only after both streams have been read to the end. Only
            // exit code 0 is treated as success.
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                isSuccess = true;
            }
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(installApkSlience) exitCode : [" + exitCode + "], success = [" + isSuccess + "]");
            }
            process.destroy();
        } catch (Exception e) {
            ZLogger.e(LOG_TAG, e);
        }
        return isSuccess;
    }

    public static void uninstallApkSlience(String packageName) {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(uninstallApkSlience) packageName:[" + packageName + "]");
        }
        try {
            // Depends on initSysProp having run with a non-null context, which is what creates
            // Utils.mApplicationManager.
            Utils.mApplicationManager.uninstallPackage(packageName);
        } catch (IllegalArgumentException e) {
            ZLogger.e(LOG_TAG, e);
        } catch (IllegalAccessException e1) {
            ZLogger.e(LOG_TAG, e1);
        } catch (InvocationTargetException e2) {
            ZLogger.e(LOG_TAG, e2);
        }
    }

    public static void changeMod(String name, String mod) {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(changeMod) name:[" + name + "], mod:[" + mod + "]");
        }
        try {
            // The mode is passed verbatim, for example "775". The exit status is ignored, so a
            // failed chmod goes unreported.
            String command = "chmod " + mod + " " + name;
            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec(command);
            proc.waitFor();
            proc.destroy();
        } catch (IOException e) {
            ZLogger.e(LOG_TAG, e);
        } catch (InterruptedException e1) {
            ZLogger.e(LOG_TAG, e1);
        }
    }

    /**
     * Returns the telephony device ID when one is available. The Wi-Fi MAC is used only when that
     * ID is null or empty, with colons removed: "00:11:22:33:44:55" becomes "001122334455".
     * Returns null when neither is available.
     */
    public static String getWifiMacAddress(Context context) {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(getWifiMacAddress) start ...");
        }
        WifiInfo mWifiInfo = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String wifiMacAddress = tm.getDeviceId();
        if (wifiMacAddress == null || "".equals(wifiMacAddress)) {
            if (wifiMgr != null) {
                mWifiInfo = wifiMgr.getConnectionInfo();
            }
            if (mWifiInfo != null) {
                wifiMacAddress = mWifiInfo.getMacAddress();
                if (wifiMacAddress != null) {
                    wifiMacAddress = wifiMacAddress.replaceAll(":", "");
                }
            }
        }
        return wifiMacAddress;
    }

    /**
     * Sets only the in-memory flag and the persistent property, keeping the two consistent.
     * Nothing is mounted here.
     */
    public static void mountAPD() {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(mountAPD) start ...");
        }
        Utils.isEnableAPD = true;
        setSystemProperty("persist.sys.enableAPD", "1");
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(mountAPD) setSystemProperty('persist.sys.enableAPD', '1')");
        }
    }

    /**
     * Clears the in-memory flag and the persistent property together so the two stay consistent.
     */
    public static void unmountAPD() {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(unmountAPD) start ...");
        }
        Utils.isEnableAPD = false;
        setSystemProperty("persist.sys.enableAPD", "0");
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(unmountAPD) setSystemProperty('persist.sys.enableAPD', '0')");
        }
    }

    /**
     * Returns the path inside the first storage volume that holds an "APD_offline_" entry, or null
     * when there is no StorageManager, no volumes or no match.
     */
    public static String getExternalSdcardPath(Context context) {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(getExternalSdcardPath) start ...");
        }
        String Apdpath = null;
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager != null) {
            String[] externalsdpaths = storageManager.getVolumePaths();
            if (externalsdpaths != null) {
                int i = 0;
                while (true) {
                    if (i >= externalsdpaths.length) {
                        break;
                    }
                    Apdpath = searchAPD(externalsdpaths[i]);
                    if (ZLogger.isDebug) {
                        ZLogger.d(LOG_TAG, "(getExternalSdcardPath) externalsdpaths[" + i + "] = [" + externalsdpaths[i] + "], Apdpath = [" + Apdpath + "]");
                    }
                    if (Apdpath != null) {
                        break;
                    }
                    i++;
                }
            }
        }
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(getExternalSdcardPath) Apdpath = [" + Apdpath + "]");
        }
        return Apdpath;
    }

    /**
     * Returns path + "/" + name for the first match, for example "/storage/sdcard1/APD_offline_x".
     * File.list has no fixed order, so with several matches which one wins is not fixed. Files and
     * folders match alike. Returns null if the path is missing or unreadable.
     */
    public static String searchAPD(String path) {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(searchAPD) path:[" + path + "]");
        }
        String apdPath = null;
        File file = new File(path);
        if (file != null && file.exists()) {
            String[] subs = file.list();
            if (subs != null) {
                int i = 0;
                while (true) {
                    if (i >= subs.length) {
                        break;
                    } else if (subs[i].startsWith("APD_offline_")) {
                        apdPath = String.valueOf(path) + "/" + subs[i];
                        break;
                    } else {
                        i++;
                    }
                }
            }
        }
        return apdPath;
    }

    public static int writeAccFlag(int flag) {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(writeAccFlag) flag = [" + flag + "]");
        }
        int result = 0;
        String flagpath = "";
        try {
            flagpath = getFlagPath();
        } catch (IOException e) {
            ZLogger.e(LOG_TAG, e);
        }
        File flagFile = new File(flagpath);
        try {
            if (flagFile.exists()) {
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG, "(writeAccFlag) flagFile = [" + flagFile + "] is exist.");
                    HashSet<String> permission = new HashSet<>();
                    if (flagFile.canExecute()) {
                        permission.add("Execute");
                    }
                    if (flagFile.canRead()) {
                        permission.add("Read");
                    }
                    if (flagFile.canWrite()) {
                        permission.add("Write");
                    }
                    ZLogger.d(LOG_TAG, "(writeAccFlag) flagFile = [" + flagFile + "] has [" + permission.toString() + "] permission.");
                }
                // writeInt stores the value as 4 big-endian bytes at offset 0 without truncating
                // the file, matching the 4-byte read in read4ByteFromExtFileAsInt.
                RandomAccessFile randomAccessFile = new RandomAccessFile(flagFile, "rw");
                randomAccessFile.writeInt(flag);
                randomAccessFile.close();
            } else {
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG, "(writeAccFlag) flagFile = [" + flagFile + "] is not exist.");
                }
                // -1 means that no flag file was found, including when getFlagPath threw and the
                // path stayed "", or that writing it failed.
                result = -1;
            }
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(writeAccFlag) result = [" + result + "]");
            }
        } catch (Exception e2) {
            ZLogger.e(LOG_TAG, e2);
            result = -1;
        } finally {
            // The value is re-read only for logging and does not change the return value.
            int accFlag = readAccFlag();
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(writeAccFlag-finally) readAccFlag() = [" + accFlag + "]");
            }
        }
        return result;
    }

    /**
     * Returns only 0, 1 or 2. Eight decimal digits never parse as negative, values above 2 are
     * reset, and a missing file, an empty path or any exception leaves 0.
     */
    public static int readAccFlag() {
        String flagpath = "";
        try {
            flagpath = getFlagPath();
        } catch (IOException e) {
            ZLogger.e(LOG_TAG, e);
        }
        int flag = 0;
        try {
            File flagFile = new File(flagpath);
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(readAccFlag) [" + flagpath + "] = [" + (flagFile.exists() ? "exist" : "not exist") + "], size = [" + flagFile.length() + "]");
            }
            if (flagFile.exists()) {
                flag = read4ByteFromExtFileAsInt(flagFile);
            }
        } catch (Exception e2) {
            ZLogger.e(LOG_TAG, e2);
        }
        // Values above 2 are treated as an unset flag
        if (flag > 2) {
            flag = 0;
        }
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(readAccFlag) flag = [" + flag + "]");
        }
        return flag;
    }

    public static int read4ByteFromExtFileAsInt(File file) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buf = new byte[4];
            // A single read into a zeroed 4-byte buffer leaves missing bytes as zero. For example,
            // a file holding only 0x01 becomes "01000000", which is 1000000.
            is.read(buf);
            // Bytes are turned into hex text and then parsed as decimal, so only bytes whose
            // digits are all 0–9 parse. For example, writeInt(2) stores 00 00 00 02, which becomes
            // "00000002" and reads back as 2. A stored 10 becomes "0000000a", and parseInt throws
            // NumberFormatException.
            return Integer.parseInt(Bin2Hex(buf));
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public static String Bin2Hex(byte[] data) {
        char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // The >> binds tighter than &, so this is (b >> 4) & 15. The mask drops the sign
            // extension of negative bytes: (byte) 0xff gives 15, which maps to 'f'.
            hexString.append(hex[data[i] >> 4 & 15]);
            hexString.append(hex[data[i] & 15]);
        }
        return hexString.toString();
    }

    // Locates the demo flag file; /ADF/ADF is created when the /ADF folder exists but the file does not.
    public static String getFlagPath() throws IOException {
        String path;
        File demoflagFolder = new File("/ADF");
        if (demoflagFolder.exists()) {
            File adFile = new File("/ADF/ADF");
            if (!adFile.exists()) {
                if (adFile.createNewFile()) {
                    String path2 = adFile.getPath();
                    Utils.ChangeMod(path2, "775");
                    return path2;
                }
                // The /dev/block fallbacks are tried only when the /ADF folder is absent. If /ADF
                // exists but the file cannot be created, the result is "".
                path = "";
            } else {
                path = adFile.getPath();
            }
        } else {
            File adFile2 = new File("/dev/block/ADF");
            if (adFile2.exists()) {
                path = adFile2.getPath();
            } else {
                File adFile3 = new File("/dev/block/demoflag");
                path = adFile3.exists() ? adFile3.getPath() : "";
            }
        }
        return path;
    }

    /**
     * Creates any missing parent folders and overwrites the file using the platform default
     * charset. The path must have a parent component; otherwise getParentFile returns null.
     */
    public static void saveToExtFile(String outFileStr, String content) throws IOException {
        File outFile = new File(outFileStr);
        FileWriter writer = null;
        try {
            outFile.getParentFile().mkdirs();
            writer = new FileWriter(outFile);
            writer.write(content);
            writer.flush();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public static String readExtFileAsString(File file) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // Uses available() as the whole file size and fills the buffer with a single read,
            // then decodes it as UTF-8.
            byte[] buf = new byte[is.available()];
            is.read(buf);
            return new String(buf, "utf-8");
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public static String copyFileToSDCard(String srcFilePath) {
        Process process = null;
        String newFilePath = null;
        try {
            try {
                StringBuilder strCommand = new StringBuilder();
                strCommand.append("cp -f ").append(srcFilePath).append(" /sdcard/");
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG, "(copyFileToSDCard) strCommand = [" + strCommand.toString() + "]");
                }
                process = Runtime.getRuntime().exec(strCommand.toString());
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG, "(copyFileToSDCard) process.waitFor() - start");
                }
                process.waitFor();
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG, "(copyFileToSDCard) process.waitFor() - finish");
                }
                // For example, "/data/local/tmp/a.apk" gives "/sdcard/a.apk". The source path must
                // contain '/'. The path is returned even when cp fails, because the exit status is
                // not checked. null is returned only when exec or waitFor throws.
                newFilePath = "/sdcard" + srcFilePath.substring(srcFilePath.lastIndexOf("/"));
                if (process != null) {
                    process.destroy();
                }
            } catch (IOException e) {
                ZLogger.e(LOG_TAG, e);
                if (process != null) {
                    process.destroy();
                }
            } catch (InterruptedException e1) {
                ZLogger.e(LOG_TAG, e1);
                if (process != null) {
                    process.destroy();
                }
            }
            return newFilePath;
        } catch (Throwable th) {
            if (process != null) {
                process.destroy();
            }
            // Covers unchecked exceptions such as a source path without '/'. The process is
            // destroyed before the exception is rethrown.
            throw th;
        }
    }

    public static boolean setVerifyApps(Context context, boolean checked) {
        boolean isSuccess = false;
        int enable = 0;
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(setVerifyApps) checked = [" + checked + "]");
        }
        if (checked) {
            enable = 1;
        }
        try {
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(setVerifyApps) VERSION.SDK_INT = [" + Build.VERSION.SDK_INT + "]");
            }
            // API 17+ writes Settings.Global "package_verifier_enable", and API 14–16 writes
            // Settings.Secure "verifier_enable". Below API 14 nothing is written and false is
            // returned. Any Throwable, such as a missing settings permission, is logged and yields
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG, "(setVerifyApps) package_verifier_enable = [" + enable + "]");
                }
                isSuccess = Settings.Global.putInt(context.getContentResolver(), "package_verifier_enable", enable);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG, "(setVerifyApps) verifier_enable = [" + enable + "]");
                }
                isSuccess = Settings.Secure.putInt(context.getContentResolver(), "verifier_enable", enable);
            } else if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(setVerifyApps) No package verification option when API Level less then 14.");
            }
        } catch (Throwable t) {
            ZLogger.e(LOG_TAG, t);
        }
        try {
            // Always pauses 1 second, even when the write failed. An interruption is swallowed.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        return isSuccess;
    }

    // Mounts the APD and polls /APD for up to ten seconds until it is accessible and not empty.
    public static boolean isAPDavalible() {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(isAPDavalible) =============================================================");
            ZLogger.d(LOG_TAG, "(isAPDavalible) start ...");
        }
        long timeStart = System.currentTimeMillis();
        boolean flag = false;
        mountAPD();
        // At most 10 checks, with a 1-second sleep after each failure, so a missing /APD costs
        // about 10 seconds. The property set by mountAPD stays on even when this returns false.
        for (int i = 0; i < 10; i++) {
            File apdFile = new File("/APD");
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(isAPDavalible) [" + apdFile.getAbsolutePath() + "] -------");
                ZLogger.d(LOG_TAG, "(isAPDavalible) [" + (apdFile.exists() ? "EXIST" : "NOT EXIST") + "]");
            }
            if (apdFile.exists()) {
                if (ZLogger.isDebug) {
                    HashSet<String> permission = new HashSet<>();
                    if (apdFile.canExecute()) {
                        permission.add("Execute");
                    }
                    if (apdFile.canRead()) {
                        permission.add("Read");
                    }
                    if (apdFile.canWrite()) {
                        permission.add("Write");
                    }
                    ZLogger.d(LOG_TAG, "(isAPDavalible) [" + apdFile.getAbsolutePath() + "] has [" + permission.toString() + "] permission.");
                }
                // Needs execute, read and write access on /APD plus at least one entry. A null
                // listing counts as not ready.
                if (apdFile.canExecute() && apdFile.canRead() && apdFile.canWrite()) {
                    File[] files = apdFile.listFiles();
                    if (ZLogger.isDebug) {
                        ZLogger.d(LOG_TAG, "(isAPDavalible) apdFile.listFiles() = [" + (files == null ? "NULL" : String.valueOf(files.length)) + "]");
                        if (files != null) {
                            int count = 0;
                            for (File file : files) {
                                count++;
                                ZLogger.d(LOG_TAG, "(isAPDavalible) " + count + ". [" + file.getName() + "]");
                            }
                        }
                    }
                    if (files != null && files.length > 0) {
                        flag = true;
                        break;
                    }
                }
            }
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        long timeEnd = System.currentTimeMillis();
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(isAPDavalible) APD = [" + flag + "]");
            ZLogger.d(LOG_TAG, "(isAPDavalible) =============================================================");
            ZLogger.d(LOG_TAG, "(isAPDavalible) time-Start:[" + timeStart + "],End:[" + timeEnd + "]-Total:[" + (timeEnd - timeStart) + "]ms.");
        }
        return flag;
    }

    public static boolean isScreenOn(Context context) {
        boolean isScreenOn;
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(isScreenOn) VERSION.SDK_INT = [" + Build.VERSION.SDK_INT + "], VERSION_CODES.KITKAT_WATCH = [20]");
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Below API 20 the older PowerManager.isScreenOn is used; from API 20 isInteractive
        // replaces it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isScreenOn();
        } else {
            isScreenOn = pm.isInteractive();
        }
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(isScreenOn) isScreenOn = [" + isScreenOn + "]");
        }
        return isScreenOn;
    }
}
