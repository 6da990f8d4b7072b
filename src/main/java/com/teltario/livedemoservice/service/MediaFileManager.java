package com.teltario.livedemoservice.service;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import com.teltario.livedemoservice.tool.Const;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.XMLParser;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the demo media on storage: copies the partition's preload media and the shop-protected
 * backups there, lists what is in place in MediaFileList.xml, and removes media a customer added.
 */
public class MediaFileManager {
	private static final String LOG_TAG = "LiveDemoSrv3:MediaFileManager";

	private static final String MEDIA_LIST_NAME = "MediaFileList.xml";

	private static final String[] MEDIA_FOLDERS = { Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
			Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC };

	private Context mContext;

	public MediaFileManager(Context context) {
		mContext = context;
		Utils.setXMLParser(new XMLParser());
		Utils.setXmlSerializer(Xml.newSerializer());
	}

	private String getMediaListPath() {
		return Const.Hidden_Partition_Path + MEDIA_LIST_NAME;
	}

	/**
	 * Copies every non-APK file under the partition's media folder to the same place on storage,
	 * then the shop-protected media backups back to their own paths, and lists the result once.
	 */
	public void copyPreLoadMediaFile() throws IOException {
		File storage = Environment.getExternalStorageDirectory();
		File media = new File(Const.Hidden_Partition_Media_Path);
		String[] names = media.list();
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(copyPreLoadMediaFile) [" + media + "] = [" + (names == null ? "NULL" : names.length) + "]");
		}
		if (names != null) {
			for (String name : names) {
				if (!name.toLowerCase().endsWith(".apk")) {
					Utils.CopyDir(new File(media, name), new File(storage, name));
				}
			}
		}

		File backupFolder = new File(mContext.getFilesDir().getParent(), Const.BACKUP_MEDIA_FILE_NAME);
		for (String path : getIgnoreMedia()) {
			File backup = new File(backupFolder, new File(path).getName());
			File target = new File(path);
			if (backup.exists() && !target.exists()) {
				if (ZLogger.isDebug) {
					ZLogger.d(LOG_TAG, "(copyPreLoadMediaFile) restore [" + backup + "] to [" + target + "]");
				}
				Utils.CopyDir(backup, target);
			}
		}

		Utils.creatFileListXml(storage.getPath(), getMediaListPath());
	}

	/**
	 * Deletes every file in the media folders on storage that MediaFileList.xml does not list and
	 * the shop settings do not protect.
	 */
	public void removeDirtyFiles() throws IllegalArgumentException, IllegalStateException, IOException {
		if (!new File(getMediaListPath()).exists()) {
			return;
		}
		List<String> keep = new ArrayList<String>(Utils.readXml(getMediaListPath()));
		keep.addAll(getIgnoreMedia());
		File storage = Environment.getExternalStorageDirectory();
		for (String folder : MEDIA_FOLDERS) {
			for (File file : Utils.listFileTree(new File(storage, folder))) {
				if (!keep.contains(file.getPath())) {
					if (ZLogger.isDebug) {
						ZLogger.d(LOG_TAG, "(removeDirtyFiles) delete [" + file + "]");
					}
					Utils.deleteFile(file);
				}
			}
		}
	}

	private List<String> getIgnoreMedia() {
		List<String> paths = new ArrayList<String>();
		for (Object value : mContext.getSharedPreferences(Const.PREFS_IGNORE_MEDIA_STRING, Context.MODE_PRIVATE)
				.getAll().values()) {
			paths.add(String.valueOf(value));
		}
		return paths;
	}
}
