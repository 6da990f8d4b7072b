/*
 * Resets a demo device's user content by handing apps to an ApkManager and media files to a
 * MediaFileManager, both built from the same Context in the constructor. initialize runs the two
 * preload steps on background threads and returns at once. restorPreContent runs the same steps in
 * order on the caller's thread, then broadcasts a media-mounted intent for external storage. The
 * other public methods each pass one call to one of the two managers.
 */
package com.teltario.livedemoservice.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.teltario.livedemoservice.tool.ZLogger;

import java.io.IOException;

public class UserDataManager {
	static final String LOG_TAG = "LiveDemoSrv3:UserDataManager";
	private Context mContext;
	private ApkManager mApkManager;
	private MediaFileManager mediaFileManager;

	public UserDataManager(Context context) {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(UserDataManager) start ...");
		this.mContext = context;
		this.mApkManager = new ApkManager(mContext);
		this.mediaFileManager = new MediaFileManager(mContext);
	}

	public void initialize() throws IOException {
		// install all apps in pre-load folder
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(initialize) new Runnable(installAllPreLoadApps)");
		// The app install and the media copy run in parallel on two separate threads, so which
		// finishes first is not fixed. Any exception is logged and dropped, and initialize returns
		// before either step is done.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(initialize) mApkManager.installAllPreLoadApps();");
				try {
					mApkManager.installAllPreLoadApps();
				} catch (Exception e) {
					ZLogger.e(LOG_TAG, e);
				}
			}
		}).start();
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(initialize) new Runnable(copyPreLoadMediaFile)");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(initialize) mediaFileManager.copyPreLoadMediaFile();");
				try {
					mediaFileManager.copyPreLoadMediaFile();
				} catch (IOException e) {
					ZLogger.e(LOG_TAG, e);
				}
			}
		}).start();
	}

	public void uninstallDirtyApps() {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(uninstallDirtyApps) start ...");
		mApkManager.UninstallDirtyApps();
	}

	public void clearAllUserData() {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(clearAllUserData) start ...");
		mApkManager.clearAllUserData();
	}

	public void removeDirtyData() throws IllegalArgumentException,
			IllegalStateException, IOException {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(removeDirtyData) start ...");
		mediaFileManager.removeDirtyFiles();
	}

	public void restorPreContent() throws IOException {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(restorPreContent) mApkManager.installAllPreLoadApps()");
		// Unlike initialize, both steps block the caller and run in sequence. An exception from
		// either one skips the later steps and the broadcast, and reaches the caller.
		mApkManager.installAllPreLoadApps();
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(restorPreContent) mediaFileManager.copyPreLoadMediaFile()");
		mediaFileManager.copyPreLoadMediaFile();

		// tell media scanner recovery preload media file
		StringBuilder strUri = new StringBuilder().append("file://").append(Environment.getExternalStorageDirectory());
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(restorPreContent) strUri = [" + strUri.toString() + "]");
		// The URI is the external storage root with a file scheme, so the MEDIA_MOUNTED broadcast
		// covers the whole volume rather than only the copied files.
		Uri uri = Uri.parse(strUri.toString());
		Intent intentMediaMount = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(restorPreContent) sendBroadcast(intentMediaMount)");
		mContext.sendBroadcast(intentMediaMount);
	}
}
