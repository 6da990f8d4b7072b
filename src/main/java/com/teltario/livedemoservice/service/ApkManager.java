package com.teltario.livedemoservice.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.teltario.livedemoservice.tool.Const;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApkManager {
	private static final String LOG_TAG = "LiveDemoSrv3:ApkManager";
	
	private String mLocalPackageName;
	
	private Context mContext;
	
	private List<String> mPreInstalledApps;
	
	private List<String> mSystemAppsNeedCleanData;
	
	public ApkManager(Context context) {
		if(ZLogger.isDebug){
			ZLogger.d(LOG_TAG, "(ApkManager) start ...");
		}
		mContext = context;
		mPreInstalledApps = new ArrayList<String>();
		
		mSystemAppsNeedCleanData = new ArrayList<String>();
		//add system packageName 
		mSystemAppsNeedCleanData.add("com.teltario.launcher");
		mSystemAppsNeedCleanData.add("com.android.launcher");
		
		mLocalPackageName = mContext.getPackageName();
	}
	
	public synchronized void installAllPreLoadApps(){
		if(ZLogger.isDebug){
			ZLogger.d(LOG_TAG, "(installAllPreLoadApps) start ...");
		}
		List<PreLoadApk> preLoadApks = getPreLoadApp();
		if(preLoadApks.size() > 0){
			for (PreLoadApk apk : preLoadApks) {
				if(apk != null){
					if(ZLogger.isDebug){
						ZLogger.d(LOG_TAG, "(installAllPreLoadApps) apk.apkFile = ["+apk.apkFile+"]");
					}
					String newApkFilePath = Utils.copyFileToSDCard(apk.apkFile);
					File apkfile = new File(newApkFilePath);
					if (apkfile.exists()) {
						boolean success = Utils.setVerifyApps(mContext, false);
						if(ZLogger.isDebug){
							ZLogger.d(LOG_TAG, "(installAllPreLoadApps) Utils.setVerifyApps(mContext, false) = ["+(success ? "success" : "failed")+"]");
							ZLogger.d(LOG_TAG, "(installAllPreLoadApps) newApkFilePath = ["+newApkFilePath+"] is exist.");
						}
						Utils.InstallApkSlience(newApkFilePath);
					}else{
						if(ZLogger.isDebug){
							ZLogger.d(LOG_TAG, "(installAllPreLoadApps) newApkFilePath = ["+newApkFilePath+"] is NOT exist.");
						}
					}
				}
			}
		}
	}
	
	private String getPackageNameByAPK(String strApkPath, Context context){
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(getPackageNameByAPK) strApkPath:["+strApkPath+"]");
        }
        String strPackageName = null;
        if (TextUtils.isEmpty(strApkPath)) {
            strPackageName = "";
        }else{
            try {
                if(context == null){
                    if(ZLogger.isDebug){
                        ZLogger.e(LOG_TAG, "(getPackageNameByAPK) Context is null");
                    }
                    return "";
                }
                PackageInfo packInfo = context.getPackageManager().getPackageArchiveInfo(strApkPath,0);
                strPackageName = packInfo.packageName;      
            } catch(Exception e) {
            	ZLogger.e(LOG_TAG,e);
            } finally {
                if (TextUtils.isEmpty(strPackageName)) {
                    strPackageName = "";
                }
            }
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(getPackageNameByAPK) strPackageName:["+strPackageName+"]");
            }
        }
        return strPackageName;
    }

	private List<PreLoadApk> getPreLoadApp() {
		if(ZLogger.isDebug){
			ZLogger.d(LOG_TAG, "(getPreLoadApp) start ...");
		}
		
		List<PreLoadApk> preLoadApks = new ArrayList<>();
		mPreInstalledApps.clear();
		mPreInstalledApps.add("com.teltario.livedemo");
		mPreInstalledApps.add("com.teltario.timerecorder");
		mPreInstalledApps.add("com.teltario.livedemoservice");

		//install by hide partition
		if(ZLogger.isDebug){
			ZLogger.d(LOG_TAG, "(getPreLoadApp) Const.Hidden_Partition_Media_Path = ["+Const.Hidden_Partition_Media_Path+"]");
		}
		
		File file = new File(Const.Hidden_Partition_Media_Path);
		if (file.exists()) {
			String[] appStrings = file.list();
			if (appStrings != null && appStrings.length > 0) {
				for (int i = 0; i < appStrings.length; i++) {
					if (appStrings[i] != null) {
						if(ZLogger.isDebug){
							ZLogger.d(LOG_TAG, "(getPreLoadApp) appStrings[" + i + "] = [" + appStrings[i] +"]");
						}
						if(appStrings[i].toLowerCase().endsWith(".apk")){
							StringBuilder apkPath = new StringBuilder();
							apkPath.append(Const.Hidden_Partition_Media_Path).append("/").append(appStrings[i]);
							if(ZLogger.isDebug){
								ZLogger.d(LOG_TAG, "(getPreLoadApp) apkPath = ["+apkPath.toString()+"]");
							}
							String packageName = getPackageNameByAPK(apkPath.toString(),mContext);
						
							if(ZLogger.isDebug){
								ZLogger.d(LOG_TAG, "(getPreLoadApp) apkPath=["+apkPath.toString()+"]==>>["+packageName+"]");
							}
							
							preLoadApks.add(new PreLoadApk(packageName,apkPath.toString(),0));
						}
					}
				}
			}
		}

		Map<String, String> appsMap;
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("ignoreapps", Context.MODE_PRIVATE);
		appsMap = (Map<String, String>)sharedPreferences.getAll();
		if (appsMap == null || appsMap.values() == null){
			return preLoadApks;
		}
		
		File bacpUpAppFolder = new File(mContext.getFilesDir().getParentFile(), "backupapp");
		if (!bacpUpAppFolder.exists() || bacpUpAppFolder.list() == null) {
			return preLoadApks;
		}
		String[] userfileStrings = bacpUpAppFolder.list();
		Iterator<String> pkgIt = appsMap.values().iterator();
		while (pkgIt.hasNext()) {		
			String pkg = pkgIt.next();
			if (userfileStrings != null && userfileStrings.length > 0) {
				for (int i = 0; i < userfileStrings.length; i++) {
					if (Utils.isTwoPackageEqual(pkg, userfileStrings[i])) {
						StringBuilder apkPath = new StringBuilder();
						apkPath.append(bacpUpAppFolder.getPath()).append("/").append(userfileStrings[i]);
						String packageName = getPackageNameByAPK(apkPath.toString(),mContext);
						if(ZLogger.isDebug){
							ZLogger.d(LOG_TAG, "(getPreLoadApp) apkPath=["+apkPath.toString()+"]==>>["+packageName+"]");
						}
						preLoadApks.add(new PreLoadApk(packageName,apkPath.toString(),0));
						if(ZLogger.isDebug){
							ZLogger.d(LOG_TAG, "(getPreLoadApp) mPromotApps add ["+userfileStrings[i]+"]");
						}
						break;
					}
				}
			}
		}
		
		return preLoadApks;
	}

	public void UninstallDirtyApps() {
		if(ZLogger.isDebug){
			ZLogger.d(LOG_TAG, "(UninstallDirtyApps) start ...");
		}
        
		List<String> needUninstalledApps = getNeedUnInstalledApplications();
		for (String packageName : needUninstalledApps) {
			Utils.UninstallApkSlience(packageName);
		}
	}
	
	private List<String> getNeedUnInstalledApplications() {
		if(ZLogger.isDebug){
			ZLogger.d(LOG_TAG, "(getNeedUnInstalledApplications) start ...");
		}
		List<String> needUninstalledApps = new ArrayList<>();

		Map<String, String> pkgs;
		List<ApplicationInfo> all3rdApps = getInstalledApplications();
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("ignoreapps", Context.MODE_PRIVATE);
		pkgs = (Map<String, String>)sharedPreferences.getAll();
		for(ApplicationInfo app:all3rdApps){
			boolean need = true;
			if(!mPreInstalledApps.contains(app.packageName)){
				if (pkgs == null || pkgs.values() == null){
					needUninstalledApps.add(app.packageName);
					continue;
				}				
				Iterator<String> it = pkgs.values().iterator();
				while (it.hasNext()){
					if (Utils.isTwoPackageEqual(it.next(), app.packageName)){
						need = false;
						break;
					}
				}
				if (need) {
					needUninstalledApps.add(app.packageName);
				}
			}
		}
		return needUninstalledApps;
	}

	private List<ApplicationInfo> getInstalledApplications() {
		if(ZLogger.isDebug){
			ZLogger.d(LOG_TAG, "(getInstalledApplications) start ...");
		}
		List<ApplicationInfo> currentInstalledApps = new ArrayList<ApplicationInfo>();
		List<ApplicationInfo> appInfos = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo applicationInfo : appInfos) {
			String appName = applicationInfo.packageName;
			if(ZLogger.isDebug){
				ZLogger.d(LOG_TAG, "(getInstalledApplications) applicationInfo.packageName=["+appName+"]");
			}
			if (appName == null || appName.equals("")) {
				continue;
			}
			if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				continue;
			}
			if(mLocalPackageName.equals(appName)){
				continue;
			}
			currentInstalledApps.add(applicationInfo);
		}
		return currentInstalledApps;
	}
	
	public void clearAllUserData(){
		if(ZLogger.isDebug){
			ZLogger.d(LOG_TAG, "(clearAllUserData) start ...");
		}
		for (int i = 0; i < mSystemAppsNeedCleanData.size(); i++) {
			clearUserData(mContext , mSystemAppsNeedCleanData.get(i));
		}
	}


	private void clearUserData(Context context, String packageName) {
		if(ZLogger.isDebug){
			ZLogger.d(LOG_TAG, "(clearUserData) packageName:["+packageName+"]");
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			Method clearUserdata = am.getClass().getDeclaredMethod(
					"clearApplicationUserData", String.class,
					IPackageDataObserver.class);
			clearUserdata.setAccessible(true);
			clearUserdata.invoke(am, packageName,
					new PackageDataClearObserver());
		} catch (Exception e) {
			ZLogger.e(LOG_TAG,e);
		}
	}

	private class PreLoadApk {

        public int versionCode = 0;

        public String apkFile;

        public String packageName;

        public PreLoadApk(String pkg, String apk,int version) {
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,"(PreLoadApk) pkg:[" + pkg + "], apk:[" + apk + "], version:[" + version
                        + "]");
            }
            apkFile = apk;
            packageName = pkg;
            versionCode = version;
        }
    }

	class PackageDataClearObserver implements IPackageDataObserver {

		@Override
		public void onRemoveCompleted(String packageName, boolean succeeded)
				throws RemoteException {

		}

		@Override
		public IBinder asBinder() {

			return null;
		}

	}

}
