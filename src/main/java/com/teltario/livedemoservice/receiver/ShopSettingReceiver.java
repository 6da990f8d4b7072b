/*
 * Applies shop settings carried by a broadcast: per category (apps, media, wallpapers), a list of
 * items to keep and a mode flag. onReceive pulls one bundle per category and starts a separate
 * workThread for each, which dispatches by type code to one of three synchronized update methods
 * that share the receiver's Context field and the "setting" preferences. Each update funnels into
 * updateShopSeting, which prunes a backup folder under the app data directory down to the kept
 * items, stores the mode flag, rewrites a per-category preferences file with the list, and copies
 * each kept item into the folder through BackupSellFiles. The wallpaper path also stores a change
 * interval and then reinitializes the wallpaper manager.
 */
package com.teltario.livedemoservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.teltario.livedemoservice.service.WallPaperManager;
import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShopSettingReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "LiveDemoSrv3:ShopSettingReceiver";
	/**
	 * Type codes tell a workThread which update method to run; any other value falls to the
	 * default branch and does nothing.
	 */
	private static final int TYPE_APPS	  = 1;
	private static final int TYPE_MEDIA 		= 2;
	private static final int TYPE_WALLPAPER		= 3;

	/**
	 * Bundle keys under which each category's string list arrives.
	 */
	private static final String KEY_IGNORE_APPS = "key_ignore_pkgs";
	private static final String KEY_IGNORE_MEDIA = "key_ignore_media";
	private static final String KEY_WALLPAPERS = "key_wallpaper_files";

	/**
	 * Written by onReceive and read by all three worker threads for file paths and preferences.
	 */
	Context mContext = null;

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) SystemUtils.initSysProp()");
		SystemUtils.initSysProp(mContext);
		// Assigned before any thread starts, so each update sees the context of the current
		// broadcast.
		mContext = context;
		if (intent != null) {
			// A missing extra yields a null bundle, and that category's worker returns at once,
			// leaving its folder and preferences unchanged.
			Bundle appBundle = intent.getBundleExtra("apps");
			workThread appwoThread = new workThread(appBundle, TYPE_APPS);
			appwoThread.start();

			Bundle mediaBundle = intent.getBundleExtra("media");
			workThread mwoThread = new workThread(mediaBundle, TYPE_MEDIA);
			mwoThread.start();

			Bundle wpBundle = intent.getBundleExtra("wallpaper");
			workThread wpwoThread = new workThread(wpBundle, TYPE_WALLPAPER);
			wpwoThread.start();
	    }
	}
 
	 /*Update shop Setting*/
	 private void updateShopSeting(ArrayList<String>   IgnoreRemoves,String prefs,
								String folderName,String modeName,boolean modeValue){
         if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateShopSeting) prefs=["+prefs+"],folderName=["+folderName+"],modeName=["+modeName+"],modeValue=["+modeValue+"]");
         boolean isApp = false;

         //  Apps are matched by package name, media and wallpapers by file name.
         if("app_protection".equals(modeName)){
            isApp = true;
         }
         if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateShopSeting) isApp = ["+isApp+"]");

         // The folder sits beside the files directory, inside the app's data directory, e.g. <data
         // dir>/backupapp.
         File destFileP = new File(mContext.getFilesDir().getParent(),folderName);
         if (!destFileP.exists()) {
            destFileP.mkdir();
         }
         Utils.ChangeMod(destFileP.getPath(), "775");

         String files[] =  destFileP.list();
         List<String> needRM = new ArrayList<String>();
         if(files!=null && files.length>0){
            for(int i=0;i<files.length;i++){
               // Starts as true, meaning delete; it turns false only when a kept entry matches
               // this file.
               boolean flag = true;
               // With a null list nothing is exempt, so every file in the folder is deleted.
               if(IgnoreRemoves!=null){
                  for(int j =0;j<IgnoreRemoves.size();j++){
                     String needig = "";
                     if (isApp) {
                        needig = IgnoreRemoves.get(j);
                     } else {
                        // Media and wallpaper entries are paths and only the last segment is
                        // compared, e.g. "/sdcard/demo/a.mp4" gives "a.mp4"; an entry without a
                        // slash leaves needig empty.
                        int index = IgnoreRemoves.get(j).lastIndexOf("/");
                        if (index!=-1)
                            needig = IgnoreRemoves.get(j).substring(index+1);
                     }
                     if(Utils.isTwoPackageEqual(files[i], needig)){
                        flag = false;
                        break;
                     }
                  }
               }
               if(flag){
					                 needRM.add(files[i]);
               }
            }
         }
                 
         if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateShopSeting) [======================================================]");
         // Deletion runs as a second pass, after every file name has been checked against the
         // list.
         for(String fString :needRM){
            File frm = new File(destFileP,fString);
            if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateShopSeting) needRM - delete ["+ frm.getAbsolutePath()+"]");
            frm.delete();
         }
         if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateShopSeting) [======================================================]");
                 
         //update  preferences
         if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateShopSeting) IgnoreRemoves=["+(IgnoreRemoves == null ? "" : "NOT ")+"NULL]");
         // The preferences are only touched when a list arrived; a null list leaves the stored
         // flag and list as they were even though the folder was emptied.
         if(IgnoreRemoves!=null){
            SharedPreferences setPreferences = mContext.getSharedPreferences("setting",
                    Context.MODE_PRIVATE);
            if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateShopSeting) modename=["+modeName+"], mode=["+modeValue+"]");
            // The flag is stored in "setting" under its own mode name, e.g. "app_protection".
            setPreferences.edit().putBoolean(modeName,modeValue).commit();
                 
            SharedPreferences shPreferences = mContext.getSharedPreferences(prefs,
                  Context.MODE_PRIVATE);
            // Clearing first makes the file hold exactly the latest list; each entry is its own
            // key and value, so duplicates collapse to one key.
            shPreferences.edit().clear().commit();
                 
            if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateShopSeting) IgnoreRemoves=["+IgnoreRemoves.size()+"]");
            for(int i=0;i<IgnoreRemoves.size();i++){
               if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateShopSeting) IgnoreRemoves.get("+i+") = ["+IgnoreRemoves.get(i)+"]");
               shPreferences.edit().putString(IgnoreRemoves.get(i),IgnoreRemoves.get(i)).commit();
               // Runs after pruning, so a kept item already in the folder is found and not copied
               // again.
               BackupSellFiles(IgnoreRemoves.get(i),folderName, isApp);
            }
         }
	}
	 
   /**
    * Copies one kept item into the folder unless an existing entry already matches it by
    * Utils.isTwoPackageEqual; a null name does nothing.
    */
   private void BackupSellFiles(String filename, String foldername, boolean isapp){
      if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(BackupSellFiles) filename:["+filename+"],foldername:["+foldername+"],isapp:["+isapp+"]");
      if(filename == null){
         return;
      }
      File destFileP = new File(mContext.getFilesDir().getParent(), foldername);
      if (!destFileP.exists()) {
         destFileP.mkdir();
      }
      String[] alreadyb = destFileP.list();
      if(alreadyb != null && alreadyb.length > 0){
         for(int i=0; i< alreadyb.length; i++){
            if(Utils.isTwoPackageEqual(filename, alreadyb[i])){
               if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(BackupSellFiles) we have already backup this apk!!!");
               return;
            }
         }
      }
      if(isapp){
         // For apps the name is a package name, matched against the entries under /data/app; the
         // first match that copies without an exception ends the loop, and a failed copy moves on
         // to the next match.
         File dataappFile = new File("/data/app/");
         if( dataappFile.exists()){
            String[] dataapps = dataappFile.list();
            if(dataapps!= null && dataapps.length> 0){
               for(int i=0; i< dataapps.length; i++){
                  if(Utils.isTwoPackageEqual(dataapps[i], filename)){
                     File srcFile = new File(dataappFile, dataapps[i]);
                     if( srcFile.exists()){
                        File desFile = new File(destFileP, dataapps[i]);
                        try {
                           Utils.CopyDir(srcFile,desFile);
                           break;
                        } catch (Exception e) {
                           ZLogger.e(LOG_TAG, e);
                        }
                     }
                  }
               }
            }
         }
      }else{
         // For media and wallpapers the name is a full path; the copy keeps only its base name,
         // the same name updateShopSeting compares, so the file survives the next pruning.
         File srcFile = new File(filename);
         if (srcFile.exists()) {
         try {
               Utils.CopyDir(srcFile, new File(destFileP, srcFile.getName()));
         } catch (IOException e) {
               ZLogger.e(LOG_TAG, e);
         }
         }
      }
   }
	 
   /**
    * The three update methods are synchronized on the receiver, so the workers run them one at a
    * time, in no fixed order.
    */
   private synchronized void updateIgnoreApps(Bundle bundle) {
      if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateIgnoreApps) start ...");
      ArrayList<String> IgnoreRemoveApps = bundle.getStringArrayList(KEY_IGNORE_APPS);
      // A missing flag defaults to false, turning protection off.
      boolean app_mode = bundle.getBoolean("app_protection",false);
		
      updateShopSeting(IgnoreRemoveApps,"ignoreapps","backupapp",
                    "app_protection",app_mode);
    }
	 
   private synchronized void updateIgnoreMedia(Bundle bundle) {
      if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateIgnoreMedia) start ...");
      ArrayList<String> media = bundle.getStringArrayList(KEY_IGNORE_MEDIA);
      boolean meida_mode = bundle.getBoolean("media_protection",false);
		
      updateShopSeting(media,"ignoremedias","backupmedia",
                    "media_protection",meida_mode);
      }
		
   private synchronized void updateWallpaper(Bundle bundle) {
      if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateWallpaper) start ...");

      ArrayList<String> wps = bundle.getStringArrayList(KEY_WALLPAPERS);
      if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateWallpaper) wps = ["+(wps == null ? "NULL" : String.valueOf(wps.size()))+"]");

      // A missing interval defaults to 0; it is stored even when the wallpaper list is null.
      int change_time = bundle.getInt("wallpaper_change",0);
      if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateWallpaper) change_time = ["+change_time+"]");

      SharedPreferences sharedPreferences = mContext.getSharedPreferences("setting",
              Context.MODE_PRIVATE);
      sharedPreferences.edit().putInt("wallpaper_change", change_time).commit();
		
      // Unlike the app and media flags, the wallpaper mode defaults to true.
      boolean wp_mode = bundle.getBoolean("wallpaper_demo",true);
      if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(updateWallpaper) wp_mode = ["+wp_mode+"]");
            
      updateShopSeting(wps, "wallpapers", "backwallpaper", "wallpaper_demo", wp_mode);
      // Runs after the folder and preferences are updated, so the manager starts from the new
      // wallpaper set.
      WallPaperManager.getInstance(mContext).Initialize();
   }
	
    /**
     * Carries one category's bundle and its type code off the broadcast thread.
     */
    class workThread extends Thread {
        Bundle bundle = null;
        int f_type = -1;
        public workThread(Bundle b, int i_type) {
            bundle = b;
            f_type = i_type;
        }

        @Override
        public void run() {
            // A null bundle means the broadcast had no extra for this category.
            if (bundle == null) return;

            switch (f_type){
                case TYPE_APPS:
                    if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(workThread-run) [TYPE_APPS] - updateIgnoreApps(bundle);");
                    updateIgnoreApps(bundle);
                    break;

                case TYPE_MEDIA :
                    if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(workThread-run) [TYPE_MEDIA] - updateIgnoreMedia(bundle);");
                    updateIgnoreMedia(bundle);
                    break;

                case TYPE_WALLPAPER :
                    if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(workThread-run) [TYPE_WALLPAPER] - updateWallpaper(bundle);");
                    updateWallpaper(bundle);
                    break;

                default:
                    if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(workThread-run) [default]");
                    break;
            }
        }
    }
}
