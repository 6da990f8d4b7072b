/*
 * Static helpers for a demo service: network checks, cover and battery-pack state read from sysfs,
 * launching the companion demo activities, shell-based file inspection and reboot, device
 * identifiers, and explicit service intents. Many methods just forward to FileUtils, SystemUtils,
 * StringUtils or XmlUtils; the rest work directly with Android system services, the process
 * runtime or sysfs files. Public static fields hold process-wide flags and cached values, and of
 * these the code here reads isEnableAPD for both launches and writes the three cover fields.
 * hasCover must refresh those fields before deciding, so it calls the two private readers first.
 * isOnline combines the Wi-Fi and mobile checks, and waitNetwork polls it.
 */
package com.teltario.livedemoservice.tool;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltario.livedemoservice.am.ApplicationManager;
import com.teltario.livedemoservice.http.RunnableXComeHttp;
import com.teltario.livedemoservice.http.XComeHttpRequest;
import com.teltario.livedemoservice.tool.data.FileInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public class Utils {
	
	private static final String LOG_TAG = "LiveDemoSrv3:Utils";

	/**
	 * Process-wide flags, all false by default; within this class only isEnableAPD is read, and it
	 * is passed as the enable_apd extra by both demo launches.
	 */
	public static boolean isStaging = false;
	public static boolean isTestPermission = false;
	public static boolean isDisconnectWiFi = false;
	public static boolean isEnableAPD = false;

	/**
	 * Cached device and app values, null, zero or empty until assigned; no method in this class
	 * reads or writes them.
	 */
	public static String mCountry = null;
	public static Context mAppContext = null;
	public static int mVersionCode = 0;
	public static String mVersionName = "";
	public static String mImei = null;
	public static String mWifiMAC = null;

	/**
	 * Last values parsed from sysfs by getSmartCoverStatus and getPowerSupplyStatus, starting at
	 * 0. Each keeps its previous value when its file is absent or unreadable, so hasCover may see
	 * an earlier reading.
	 */
	public static int mCoverAttached = 0;
	public static int mCoverType = 0;
	public static int mPowerSupplyPackType = 0;

	public static ApplicationManager mApplicationManager = null;
	
	/**
	 * One Toast reused across calls, so a new message updates the existing toast instead of
	 * creating another one.
	 */
	private static Toast toast;

	public static void toast(Context context, String message, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, message, duration);
		} else {
			toast.setText(message);
			toast.setDuration(duration);
		}
		toast.show();
	}

	public static void setXMLParser(XMLParser obj) {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(setXMLParser) start ...");
		}
		XmlUtils.setXMLParser(obj);
	}

	public static void setXmlSerializer(XmlSerializer obj) {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(setXmlSerializer) start ...");
		}
		XmlUtils.setXmlSerializer(obj);
	}

	/**
	 * Returns true when any Wi-Fi network is connected or connecting. Any exception is logged, and
	 * the value found so far is returned, which is false if no match was seen.
	 */
	public static boolean isWiFiAvailable(Context context) {
		boolean available = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(isWiFiAvailable) " + "cm = [" + (cm == null ? "NULL" : "NOT NULL") + "]");
			}
			if (cm != null) {
				if (ZLogger.isDebug) {
					ZLogger.d(LOG_TAG, "(isWiFiAvailable) " 
							+ "VERSION.SDK_INT = [" + Build.VERSION.SDK_INT + "], "
							+ "LOLLIPOP = [" + Build.VERSION_CODES.LOLLIPOP + "]");
				}
				// From Lollipop each Network is looked up in turn; earlier releases ask for the
				// single NetworkInfo of the Wi-Fi type.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Network[] networks = cm.getAllNetworks();
					if (ZLogger.isDebug) {
						ZLogger.d(LOG_TAG, "(isWiFiAvailable) " 
								+ "networks = [" + (networks == null ? "NULL" : networks.length) + "]");
					}
					// Every network is visited; Wi-Fi is available when any Wi-Fi network is
					// connected or connecting.
					for (int i = 0; i < networks.length; i++) {
						NetworkInfo networkInfo = cm.getNetworkInfo(networks[i]);
						if (ZLogger.isDebug) {
							ZLogger.d(LOG_TAG, "(isWiFiAvailable) " 
									+ i + ". networkInfo.getType() = [" + (networkInfo == null ? "NULL" : networkInfo.getType()) + "]");
						}
						if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
							// The OR keeps a true result once found, so a later disconnected Wi-Fi
							// entry cannot reset it. For example, two Wi-Fi entries, disconnected
							// then connecting, give true.
							available = available || networkInfo.isConnectedOrConnecting();
						}
					}
				} else {
					NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (networkInfo != null) {
						available = networkInfo.isConnectedOrConnecting();
					}
				}
			}
		} catch (Exception ex) {
			ZLogger.e(LOG_TAG, ex);
		}

		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(isWiFiAvailable) " + "available = [" + available + "]");
		}

		return available;
	}

	/**
	 * Same structure as isWiFiAvailable but matches TYPE_MOBILE, with the same per-network OR and
	 * the same exception handling.
	 */
	public static boolean isMobileAvailable(Context context) {
		boolean available = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(isMobileAvailable) " + "cm = [" + (cm == null ? "NULL" : "NOT NULL") + "]");
			}
			if (cm != null) {
				if (ZLogger.isDebug) {
					ZLogger.d(LOG_TAG, "(isMobileAvailable) " 
							+ "VERSION.SDK_INT = [" + Build.VERSION.SDK_INT + "], "
							+ "LOLLIPOP = [" + Build.VERSION_CODES.LOLLIPOP + "]");
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Network[] networks = cm.getAllNetworks();
					if (ZLogger.isDebug) {
						ZLogger.d(LOG_TAG, "(isMobileAvailable) " 
								+ "networks = [" + (networks == null ? "NULL" : networks.length) + "]");
					}
					// Every network is visited; mobile data is available when any mobile network
					// is connected or connecting.
					for (int i = 0; i < networks.length; i++) {
						NetworkInfo networkInfo = cm.getNetworkInfo(networks[i]);
						if (ZLogger.isDebug) {
							ZLogger.d(LOG_TAG, "(isMobileAvailable) " 
									+ i + ". networkInfo.getType() = [" + (networkInfo == null ? "NULL" : networkInfo.getType()) + "]");
						}
						if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
							available = available || networkInfo.isConnectedOrConnecting();
						}
					}
				} else {
					NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (networkInfo != null) {
						available = networkInfo.isConnectedOrConnecting();
					}
				}
			}
		} catch (Exception ex) {
			ZLogger.e(LOG_TAG, ex);
		}

		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(isMobileAvailable) " + "available = [" + available + "]");
		}

		return available;
	}

	/**
	 * True when either transport is up; both checks run on every call because each is made before
	 * the results are combined.
	 */
	public static boolean isOnline(Context context) {
		boolean available = false;
		boolean wifiAvailable = isWiFiAvailable(context);
		boolean mobileAvailable = isMobileAvailable(context);
		available = (wifiAvailable | mobileAvailable);
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(isOnline) " + "isOnline = [" + available + "]: " +
									"Wi-Fi = [" + wifiAvailable + "], " +
									"Mobile = [" + mobileAvailable + "]");
		}
		return available;
	}

	public static void CopyDir(File src, File dest) throws IOException {
		FileUtils.copyDir(src, dest);
	}

	public static void setSystemProperty(String name, String status) {
		SystemUtils.setSystemProperty(name, status);
	}

	public static String getSystemProperty(String key, String def) {
		return SystemUtils.getSystemProperty(key, def);
	}

	public static boolean isScreenOn(Context context) {
		return SystemUtils.isScreenOn(context);
	}

	public static String getSecretPW(String pw_oe8, String encode8, String apd_id12) {
		return StringUtils.getSecretPW(pw_oe8, encode8, apd_id12);
	}

	public static String getHash(String input) throws NoSuchAlgorithmException {
		return StringUtils.getHash(input);
	}

	public static void creatFileListXml(String path, String path_xml) {
		XmlUtils.creatFileListXml(path, path_xml);
	}

	public static void ScanForxml(String path) throws IllegalArgumentException, IllegalStateException, IOException {
		XmlUtils.ScanForxml(path);
	}

	public static List<String> readXml(String path_xml) {
		return XmlUtils.readXml(path_xml);
	}

	public static boolean IsContainsTheValue(File[] list_file, String key) {
		return StringUtils.IsContainsTheValue(list_file, key);
	}

	public static boolean setVerifyApps(Context context, boolean enable) {
		return SystemUtils.setVerifyApps(context, enable);
	}

	public static boolean InstallApkSlience(String fileName) {
		return SystemUtils.installApkSlience(fileName);
	}

	public static void UninstallApkSlience(String packageName) {
		SystemUtils.uninstallApkSlience(packageName);
	}

	public static void deleteFile(String dest) {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(deleteFile-String) FileUtils.deleteFile(" + dest + ")");
		}
		FileUtils.deleteFile(new File(dest));
	}

	public static void deleteFile(File dest) {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(deleteFile-File) FileUtils.deleteFile(" + dest + ")");
		}
		FileUtils.deleteFile(dest);
	}

	public static void GetFileList(String path_src) {
		FileUtils.getFileList(path_src);
	}

	public static int doZipFiles(String path_src, String zipPath) {
		return FileUtils.doZipFiles(path_src, zipPath);
	}

	public static int CompareVersion(String version1, String version2) {
		return StringUtils.CompareVersion(version1, version2);
	}

	public static void ChangeMod(String name, String mod) {
		SystemUtils.changeMod(name, mod);
	}

	public static String getWifiMacAddress(Context context) {
		return SystemUtils.getWifiMacAddress(context);
	}

	/**
	 * True only when the stored acc flag is positive and persist.sys.enableAPD is anything other
	 * than "1" (it reads as "0" when unset). For example, flag 1 with property "0" gives true;
	 * flag 1 with "1", or flag 0, gives false.
	 */
	public static boolean isFromFota() {
		boolean isFromFota = false;

		int demoflag = Utils.AccFlagRead();
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(isFromFota) demoflag = [" + demoflag + "]");
		}

		String enable_apd = Utils.getSystemProperty("persist.sys.enableAPD", "0");
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(isFromFota) [persist.sys.enableAPD] = [" + enable_apd + "]");
		}

		if (demoflag > 0 && !enable_apd.equals("1")) {
			isFromFota = true;
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(isFromFota) return true : is from fota");
			}
		} else {
			isFromFota = false;
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(isFromFota) return false : is not from fota");
			}
		}

		return isFromFota;
	}

	/**
	 * Blocks the caller, polling isOnline once a second. It stops on connection or once timeWait
	 * passes 10, that is, after at most 11 one-second sleeps. It returns nothing, so callers must
	 * re-check isOnline themselves. An interrupted sleep is swallowed and does not advance the
	 * counter.
	 */
	public static void waitNetwork(Context context) {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(waitNetwork) begin wait network");
		}
		
		int timeWait = 0;
		boolean isOnline = false;
		isOnline = isOnline(context);
		while (!isOnline && 10 >= timeWait) {
			try {
				Thread.sleep(1000);
				timeWait++;
			} catch (Exception e) {
			}
			isOnline = isOnline(context);
		}
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(waitNetwork) end wait network");
		}
	}

	public static void mountAPD() {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(mountAPD) call SystemUtils.mountAPD()");
		}
		SystemUtils.mountAPD();
	}

	public static void unmountAPD() {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(unmountAPD) call SystemUtils.unmountAPD()");
		}
		SystemUtils.unmountAPD();
	}

	public static void saveToExtFile(String outFileStr, String content) throws IOException {
		SystemUtils.saveToExtFile(outFileStr, content);
	}

	public static String readExtFileAsString(File fileName) throws IOException {
		return SystemUtils.readExtFileAsString(fileName);
	}

	public static String getExternalSdcardPath(Context context) {
		return SystemUtils.getExternalSdcardPath(context);
	}

	public static String searchAPD(String path) {
		return SystemUtils.searchAPD(path);
	}

	public static boolean isTwoPackageEqual(String packageName1, String packageName2) {
		return StringUtils.isTwoPackageEqual(packageName1, packageName2);
	}

	public static boolean isAPDavalible() {
		return SystemUtils.isAPDavalible();
	}

	public static int AccFlagWrite(int flag) {
		return SystemUtils.writeAccFlag(flag);
	}

	public static int AccFlagRead() {
		return SystemUtils.readAccFlag();
	}

	public static String getFlagPath() throws IOException {
		return SystemUtils.getFlagPath();
	}

	public static String copyFileToSDCard(String targFile) {
		return SystemUtils.copyFileToSDCard(targFile);
	}

	public static String getLocaleStr() {
		return SystemUtils.getLocaleStr();
	}
	
	/**
	 * Starts the main web-view activity of a separate demo package by explicit class name.
	 * NEW_TASK is needed because the context may not be an Activity. A failed start, such as the
	 * package not being installed, is logged instead of thrown.
	 */
	public static void startDemoApp(Context context) {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(startDemoApp) start Activity - MainWebViewActivity");
		}

		Intent mainIntent = new Intent();
		mainIntent.setClassName("com.teltario.livedemo", "com.teltario.livedemo.MainWebViewActivity");
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainIntent.putExtra("enable_apd", isEnableAPD);
		try {
			context.startActivity(mainIntent);
		} catch (Exception e) {
			ZLogger.e(LOG_TAG, e);
		}
	}

	/**
	 * Unlike startDemoApp, a failed start is not caught here, so an exception such as
	 * ActivityNotFoundException reaches the caller.
	 */
	public static void startDemoVideo(Context context) {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(startDemoVideo) start Activity - [VideoPlayerActivity]");
		}
		
		Intent videoIntent = new Intent();
		videoIntent.setClassName("com.teltario.livedemo", "com.teltario.livedemo.VideoPlayerActivity");
		videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		videoIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		videoIntent.putExtra("enable_apd", isEnableAPD);
		
		context.startActivity(videoIntent);
	}

	public static void cleanUpdateFile() {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(cleanUpdateFile) FileUtils.cleanUpdateFile()");
		}
		FileUtils.cleanUpdateFile();
	}

	/**
	 * Sends the stop broadcast with no receiver permission or package restriction; a null context
	 * makes this a no-op.
	 */
	public static void stopScreensaver(Context context) {
		if (context != null) {
			context.sendBroadcast(new Intent("com.teltario.intent.action.STOP_SCREENSAVER"));
		}
	}

	public static String isHaveTheKey(List<String> store, String key){
		return StringUtils.isHaveTheKey(store, key);
	}

	public static boolean isNeedUpdateBaseLocal(String filename) {
		return StringUtils.isNeedUpdateBaseLocal(filename);
	}

	/**
	 * Stores version under key in the private livedemoservice preferences. commit writes
	 * synchronously, so the value is persisted when this returns.
	 */
	public static void updateLocalVersion(String key, String version, Context ctx) {

		SharedPreferences settings = ctx.getSharedPreferences("livedemoservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(key, version);
		editor.commit();
	}

	public static void getDLandVS(Element item, Map<String, String> mapDLs, Map<String, String> mapVSs) throws XPathExpressionException {
		XmlUtils.getDLandVS(item, mapDLs, mapVSs);
	}

	public static boolean unzipFiles(String path_src, String path_dst, Map<String, String> xmlUrlMap) {
		return FileUtils.unzipFiles(path_src, path_dst, xmlUrlMap);
	}

	/**
	 * True when the message package is installed; NameNotFoundException is logged and leaves the
	 * result false.
	 */
	public static boolean isSupportMessage(Context context) {
		boolean message = false;
		PackageManager packageManager = context.getPackageManager();
		PackageInfo pInfo = null;
		try {
			pInfo = packageManager.getPackageInfo("com.teltario.message", 0);
			if (pInfo != null) {
				message = true;
			} else {
				message = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			ZLogger.e(LOG_TAG, e);
		}
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(isSupportMessage) " + "message = [" + message + "]");
		}

		return message;
	}

	/**
	 * Formats the current moment as year-month-day and 24-hour time, using the device's default
	 * time zone and locale.
	 */
	public static String getCurrentDateTimeString() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formattedDate = df.format(c.getTime());
		return formattedDate;
	}
	
	/**
	 * Recursively collects regular files only, depth first in listFiles order; directories
	 * themselves are never added. A null dir, an empty directory or one that cannot be listed
	 * yields an empty list. Any entry that is not a file is recursed into, and an entry that
	 * cannot be listed contributes nothing.
	 */
	public static ArrayList<File> listFileTree(File dir) {
		ArrayList<File> fileTree = new ArrayList<File>();
		if(null == dir) {
			return fileTree;
		}
		File[] dirFiles = dir.listFiles();
		if(dirFiles == null || dirFiles.length == 0) {
			return fileTree;
		}
		for (File entry : dirFiles) {
			if(entry.isFile())
				fileTree.add(entry);
			else fileTree.addAll(listFileTree(entry));
		}
		return fileTree;
	}
	
	/**
	 * Runs ls -ald on path and parses the whitespace-split fields of its output. Returns null when
	 * the command fails, prints nothing, or prints a line whose field count createFileInfo does
	 * not accept.
	 */
	public static FileInfo getFileInfo(String path) {
		FileInfo fileInfo = null;
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec("ls -ald " + path);

			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;

			while ((line = in.readLine()) != null) {
				// Each line overwrites fileInfo, so only the last line's result is kept; with -d,
				// ls reports the path itself and not its contents.
				fileInfo = createFileInfo(line.split("\\s+"));
			}

			proc.waitFor();
			in.close();
			out.close();
		} catch (Exception e) {
			ZLogger.e(LOG_TAG, e);
		} finally {
			// Also closes the process's streams when a read or wait threw.
			if (proc != null) {
				proc.destroy();
			}
		}
		return fileInfo;
	}
	
	/**
	 * Chooses a FileInfo constructor by field count. With 6 fields, fields 3 and 4 are joined with
	 * a space and field 5 comes last. With 7, the first four pass as is, 4 and 5 are space-joined,
	 * and 6 is last. With 8, 3 and 4 are space-joined and 5, 6 and 7 are concatenated with no
	 * separator. Any other count, such as a name containing spaces, gives null.
	 */
	private static FileInfo createFileInfo(String... args) {
		FileInfo fi = null;
		if (args.length == 6)
			fi = new FileInfo(args[0], args[1], args[2], args[3] + " " + args[4], args[5]);
		else if (args.length == 7)
			fi = new FileInfo(args[0], args[1], args[2], args[3], args[4] + " " + args[5], args[6]);
		else if (args.length == 8)
			fi = new FileInfo(args[0], args[1], args[2], args[3] + " " + args[4], args[5] + args[6] + args[7]);
		return fi;
	}
	
	/**
	 * Accepts exactly two combinations: root:root with "777", or system:system with "775".
	 * Anything else is false, including the right mode with a different owner. The permission
	 * string is compared literally.
	 */
	public static boolean checkFilePermission(FileInfo info){
		boolean rightPermission = false;
		if (info.getOwner().equals("root") && info.getGroup().equals("root") && info.getPermissions().equals("777"))
			rightPermission = true;
		else if (info.getOwner().equals("system") && info.getGroup().equals("system") && info.getPermissions().equals("775"))
			rightPermission = true;
		return rightPermission;

	}
	
	public static boolean isExist(String filePath) {
		File existFile = new File(filePath);
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(isExist) [" + existFile.getAbsolutePath() + "] is " + (existFile.exists() ? "" : "not ") + "exist.");
		}
		return existFile.exists();
	}
	
	/**
	 * Runs the reboot command and waits for it to exit. Only then does it drain stderr and stdout,
	 * and it does so solely for the debug log. Any failure is logged and not rethrown.
	 */
	public static void reboot() {
		BufferedReader reader;
		BufferedReader writer;
		StringBuilder errOutput = new StringBuilder();
		StringBuilder output = new StringBuilder();

		try {
			Process process = Runtime.getRuntime().exec("reboot");
			int exitCode = process.waitFor();
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(reboot) -- exitCode = [" + exitCode + "]");
			}

			String line;
			reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((line = reader.readLine()) != null) {
				errOutput.append(line + "\n");
			}
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(reboot) -- errOutput = [" + errOutput.toString().trim() + "]");
			}

			writer = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = writer.readLine()) != null) {
				output.append(line + "\n");
			}
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(reboot) -- output = [" + output.toString().trim() + "]");
			}
		} catch (Exception e) {
			ZLogger.e(LOG_TAG, e);
		}
	}
	
	/**
	 * Refreshes the three sysfs-backed fields, then decides. With a cover attached (mCoverAttached
	 * 1), only cover type 2 counts; otherwise, pack type 2 counts. For example, attached 1, type 3
	 * and pack 2 give false, because the pack is ignored once a cover is attached.
	 */
	public static boolean hasCover() {
		getSmartCoverStatus();
		getPowerSupplyStatus();
		
		boolean has = false;
		
		if(1 == mCoverAttached) {
			if(2 == mCoverType) {
				has = true;
			}
		} else {
			if(2 == mPowerSupplyPackType) {
				has = true;
			}
		}
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(hasCover) " + "has Cover = [" + has + "].");
		}
		
		return has;
	}
	
	/**
	 * Reads only the first byte of each file and converts that character to its digit, so "1"
	 * followed by a newline gives 1, and "12" would give 1. An empty file leaves the byte at zero,
	 * which converts to -1. A missing file leaves its field unchanged, and each file is handled
	 * independently.
	 */
	private static void getSmartCoverStatus() {
		File fileCoverAttached = new File("/sys/class/cover/smart_cover/attached");
		InputStream fIn = null;
		if(fileCoverAttached.exists()){
			try {
				fIn = new FileInputStream(fileCoverAttached);
				byte[] buf = new byte[1];
				fIn.read(buf);
				mCoverAttached = Character.getNumericValue((char)buf[0]);
			} catch (IOException e) {
				ZLogger.e(LOG_TAG, e);
			} finally {
				if(fIn != null) {
					try {
						fIn.close();
					} catch (IOException e) {
						ZLogger.e(LOG_TAG, e);
					}
				}
			}
		}
		
		File fileCoverType = new File("/sys/class/cover/smart_cover/coverType");
		fIn = null;
		if(fileCoverType.exists()){
			try {
				fIn = new FileInputStream(fileCoverType);
				byte[] buf = new byte[1];
				fIn.read(buf);
				mCoverType = Character.getNumericValue((char)buf[0]);
			} catch (IOException e) {
				ZLogger.e(LOG_TAG, e);
			} finally {
				if(fIn != null) {
					try {
						fIn.close();
					} catch (IOException e) {
						ZLogger.e(LOG_TAG, e);
					}
				}
			}
		}
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(getSmartCoverStatus) " + "CoverAttached-[/sys/class/cover/smart_cover/attached] = [" + mCoverAttached + "]");
			ZLogger.d(LOG_TAG, "(getSmartCoverStatus) " + "CoverType-[/sys/class/cover/smart_cover/coverType] = [" + mCoverType + "]");
		}
	}
	
	/**
	 * Uses the same one-byte digit read as getSmartCoverStatus, applied to the pack-type file.
	 */
	private static void getPowerSupplyStatus() {
		File filePackType = new File("/sys/class/power_supply/pack_bat/pack_type");
		InputStream fIn = null;
		if(filePackType.exists()){
			try {
				fIn = new FileInputStream(filePackType);
				byte[] buf = new byte[1];
				fIn.read(buf);
				mPowerSupplyPackType = Character.getNumericValue((char)buf[0]);
			} catch (IOException e) {
				ZLogger.e(LOG_TAG, e);
			} finally {
				if(fIn != null) {
					try {
						fIn.close();
					} catch (IOException e) {
						ZLogger.e(LOG_TAG, e);
					}
				}
			}
		}
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(getPowerSupplyStatus) " + "PackType-[/sys/class/power_supply/pack_bat/pack_type] = [" + mPowerSupplyPackType + "]");
		}
	}

	/**
	 * Starts the HTTP runnable on its own thread and polls its body every 500 ms, blocking the
	 * caller. The loop ends only when getBody returns a non-empty string, and one more 500 ms
	 * sleep follows that final read.
	 */
	public static String getUrlBody(String strUrl) {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(getUrlBody) strUrl : [" + strUrl + "]");
		}
		XComeHttpRequest xcomeRequest = new XComeHttpRequest();
		xcomeRequest.setConnectUrl(strUrl);

		RunnableXComeHttp runnableXComeHttp = new RunnableXComeHttp();
		runnableXComeHttp.setMethod(RunnableXComeHttp.METHOD_CONNECT_HTTP);
		runnableXComeHttp.setXComeHttpRequest(xcomeRequest);

		Thread threadRunnableXComeHttpGet = new Thread(runnableXComeHttp);
		threadRunnableXComeHttpGet.start();
		String body = null;
		boolean loop = true;
		while (loop) {
			body = runnableXComeHttp.getBody();
			if (!TextUtils.isEmpty(body)) {
				loop = false;
			}
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignored) {
			}
		}

		return body;
	}
	
	/**
	 * Uses the slot-0 manager from getTelephonyManager and falls back to
	 * TelephonyManager.getDefault() when that is null. A null or empty id becomes "", so a normal
	 * return is never null.
	 */
	public static String getIMEI(Context context) {
		String imei;

		TelephonyManager tm = getTelephonyManager(context);

		if (tm != null) {
			imei = tm.getDeviceId();
		} else {
			imei = TelephonyManager.getDefault().getDeviceId();
		}

		if (TextUtils.isEmpty(imei)) {
			imei = "";
		}
		return imei;
	}
	
	/**
	 * Starts from the system service, then looks up a getTmBySlot(int, Context) method by
	 * reflection and invokes it with slot 0. If the method is absent or the call fails, the
	 * system-service instance is kept; a successful call that returns null replaces it with null.
	 */
	private static TelephonyManager getTelephonyManager(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Method m = TelephonyManager.class.getDeclaredMethod("getTmBySlot", int.class, Context.class);
			tm = (TelephonyManager) m.invoke(TelephonyManager.class, 0, context);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return tm;
	}
	
	/**
	 * Uppercases the address and strips its colons, so aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF; a
	 * null address becomes "".
	 */
	public static String getWifiMac(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();
		if (mac != null) {
			mac = mac.toUpperCase().replaceAll(":", "");
		} else {
			mac = "";
		}
		
		return mac;
	}
	
	/**
	 * Renders the full printStackTrace output, including any causes, into a String.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Builds an action-only intent and resolves it to one service component. Returns null when no
	 * service or more than one service matches, so callers must check for null before starting or
	 * binding.
	 */
	public static Intent createExplicitIntent(Context context, String action) {
		Intent intent = new Intent();
		intent.setAction(action);

		Intent eintent = getExplicitIntent(context, intent);

		return eintent;
	}
	/**
	 * Exactly one match is required, so no service is chosen arbitrarily. The copy keeps
	 * everything from the implicit intent and adds the resolved component.
	 */
	private static Intent getExplicitIntent(Context context, Intent implicitIntent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
		if (resolveInfo == null || resolveInfo.size() != 1) {
			return null;
		}

		ResolveInfo serviceInfo = resolveInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);

		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(component);

		return explicitIntent;
	}
}
