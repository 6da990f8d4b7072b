/*
 * Rotates the device wallpaper through a list of image paths loaded from a configuration XML file
 * and two preference stores. All state is held in static fields, so every instance shares the
 * context, path list, period, rotation index and enable flag. Initialize decides whether rotation
 * is on, sets the period and fills the path list, and it must run before UpdateWallPaper has
 * anything to show. UpdateWallPaper then shows one path per call on a background thread, and
 * setupDefautWP clears the wallpaper on its own thread.
 */
package com.teltario.livedemoservice.service;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltario.livedemoservice.tool.Const;
import com.teltario.livedemoservice.tool.XMLParser;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WallPaperManager {

	private static final String LOG_TAG = "LiveDemoSrv3:WallPaperManager";
	private static Context mContext;
	private static WallPaperManager wallPaperManager;
	/**
	 * Stays 0 until Initialize reads a valid period. getInstance does not reset it, so a later
	 * Initialize that finds no period keeps the old value.
	 */
	private static int mPeriod = 0;
	private static List<String> mWpPaths = null;
	/**
	 * Holds the next position in mWpPaths to show. UpdateWallPaper wraps it back to 0 once it
	 * reaches the list size.
	 */
	private static int mCurrentIndex = 0;
	/**
	 * Defaults to true. Initialize sets it from the XML flag and then from the setting preference,
	 * and keeps the previous value when neither is present.
	 */
	private static boolean isWallPaperEnable = true;

	private WallPaperManager(Context context) {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(WallPaperManager) start ...");
		mContext = context;
		mWpPaths = new ArrayList<String>();
	}

	/**
	 * Always builds a new instance, whose constructor replaces the shared context and installs a
	 * new empty path list. Any loaded paths are dropped until Initialize runs again, while the
	 * period, index and enable flag carry over.
	 */
	public static WallPaperManager getInstance(Context context) {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(getInstance) start ...");
		wallPaperManager = new WallPaperManager(context);
		return wallPaperManager;
	}

	/**
	 * A return of 0 means no period was set, and in that case the XML wallpaper files were not
	 * loaded.
	 */
	public int getUpdatePeriod() {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(getUpdatePeriod) update wallpaper period = [" + mPeriod + "]");
		return mPeriod;
	}

	public void setupDefautWP() {

		// clear runs off the caller's thread, and an IOException from it is only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ZLogger.isDebug)
					ZLogger.d(LOG_TAG, "(setupDefautWP) - run()");
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
				if (wallpaperManager != null) {
					try {
						wallpaperManager.clear();
					} catch (IOException e) {
						ZLogger.e(LOG_TAG, e);
					}
				}
			}
		}).start();
	}

	public void UpdateWallPaper() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ZLogger.isDebug) {
					ZLogger.d(LOG_TAG, "(UpdateWallPaper-run) mCurrentIndex = [" + mCurrentIndex + "]");
					ZLogger.d(LOG_TAG, "(UpdateWallPaper-run) mWpPaths.size() = [" + (mWpPaths == null ? "NULL" : mWpPaths.size()) + "]");
				}
				if (mWpPaths.size() != 0) {

					// Wraps an index that is past the end, for example after the list shrank: with
					// three paths and index 3, the first path is shown and the index becomes 1.
					if (mCurrentIndex >= mWpPaths.size()) {
						mCurrentIndex = 0;
					}
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
					if (wallpaperManager != null) {
						// decodeFile returns null for a missing or unreadable file, and then the
						// wallpaper is left unchanged.
						Bitmap bitmap = BitmapFactory.decodeFile(mWpPaths.get(mCurrentIndex));
						if (ZLogger.isDebug)
							ZLogger.d(LOG_TAG, "(UpdateWallPaper-run) bitmap = [" + ((bitmap == null) ? "NULL" : bitmap.toString()) + "]");
						if (bitmap != null) {
							try {
								wallpaperManager.setBitmap(bitmap);
							} catch (IOException e) {
								ZLogger.e(LOG_TAG, e);
							}
						}
						// Advances on every call, so a file that fails to decode or to be set is
						// skipped and the rotation goes on.
						mCurrentIndex++;
					}
				}
			}
		}).start();
	}

	public boolean isWallPaperEnable() {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(isWallPaperEnable) isWallPaperEnable = [" + isWallPaperEnable + "]");
		return isWallPaperEnable;
	}

	public void Initialize() {
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(Initialize) start ...");
		// Clears the list rather than replacing it, so all instances keep sharing the same list
		// object.
		if (mWpPaths != null) {
			mWpPaths.clear();
		}
		if (ZLogger.isDebug)
			ZLogger.d(LOG_TAG, "(Initialize) Const.Hidden_Partition_ConfigXml_path = [" + Const.Hidden_Partition_ConfigXml_path + "]");
		XMLParser parser = new XMLParser();
		Document doc = null;
		try {
			doc = parser.getXmlFromFile(new File(Const.Hidden_Partition_ConfigXml_path));
		} catch (Exception e) {
			ZLogger.e(LOG_TAG, e);
		}

		// If the XML cannot be read, nothing below runs and the path list stays empty after the
		// clear above.
		if (doc != null) {
			XPath xpath = XPathFactory.newInstance().newXPath();
			if (xpath != null) {
				try {
					XPathExpression expr1 = xpath.compile("//wallpaper/wallpaper_file");
					XPathExpression expr2 = xpath.compile("//wallpaper/wallpaper_change");

					XPathExpression expr3 = xpath.compile("//wallpaper/wallpaper_demo");
					NodeList flags = (NodeList) (expr3.evaluate(doc, XPathConstants.NODESET));
					if (ZLogger.isDebug) {
						ZLogger.d(LOG_TAG, "(Initialize) flags = [" + (flags == null ? "NULL" : flags.getLength()) + "]");
						ZLogger.d(LOG_TAG, "(Initialize) 0. isWallPaperEnable = [" + isWallPaperEnable + "]");
					}
					// A flag above 0 enables rotation. Text that is not an integer leaves isdemo
					// at 1, so it still enables: "0" disables, but "no" enables.
					if (flags != null && flags.getLength() > 0 && flags.item(0) != null) {
						String wallpaper_demo = flags.item(0).getTextContent();
						if (ZLogger.isDebug)
							ZLogger.d(LOG_TAG, "(Initialize) wallpaper_demo = [" + wallpaper_demo + "]");
						int isdemo = 1;
						try {
							isdemo = Integer.parseInt(wallpaper_demo);
							if (ZLogger.isDebug)
								ZLogger.d(LOG_TAG, "(Initialize) isdemo = [" + isdemo + "]");
						} catch (Exception e) {
							ZLogger.e(LOG_TAG, e);
						}
						isWallPaperEnable = isdemo > 0;
						if (ZLogger.isDebug)
							ZLogger.d(LOG_TAG, "(Initialize) 1. isWallPaperEnable = [" + isWallPaperEnable + "]");
					}

					// A boolean wallpaper_demo in the setting preferences, when present, overrides
					// the XML flag in either direction.
					boolean isEnableInPrefs = true;
					boolean isKeyExist = false;
					if (ZLogger.isDebug) {
						ZLogger.d(LOG_TAG, "(Initialize) 2. isWallPaperEnable = [" + isWallPaperEnable + "]");
						ZLogger.d(LOG_TAG, "(Initialize) 0. isEnableInPrefs = [" + isEnableInPrefs + "]");
						ZLogger.d(LOG_TAG, "(Initialize) 0. isKeyExist = [" + isKeyExist + "]");
					}
					SharedPreferences sharedPreferences = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
					if (ZLogger.isDebug)
						ZLogger.d(LOG_TAG, "(Initialize) isdemo = [" + (sharedPreferences == null ? "NULL" : "NOT NULL") + "]");
					if (sharedPreferences != null) {
						if (ZLogger.isDebug)
							ZLogger.d(LOG_TAG, "(Initialize) [wallpaper_demo] is " + (sharedPreferences.contains("wallpaper_demo") ? "" : "not ") + "contains.");
						if (sharedPreferences.contains("wallpaper_demo")) {
							isEnableInPrefs = sharedPreferences.getBoolean("wallpaper_demo", true);
							isKeyExist = true;
							if (ZLogger.isDebug) {
								ZLogger.d(LOG_TAG, "(Initialize) 1. isEnableInPrefs = [" + isEnableInPrefs + "]");
								ZLogger.d(LOG_TAG, "(Initialize) 1. isKeyExist = [" + isKeyExist + "]");
							}
						}
					}
					if (ZLogger.isDebug) {
						ZLogger.d(LOG_TAG, "(Initialize) 2. isEnableInPrefs = [" + isEnableInPrefs + "]");
						ZLogger.d(LOG_TAG, "(Initialize) 2. isKeyExist = [" + isKeyExist + "]");
					}
					if (isKeyExist) {
						isWallPaperEnable = isEnableInPrefs;
					}
					if (ZLogger.isDebug)
						ZLogger.d(LOG_TAG, "(Initialize) 3. isWallPaperEnable = [" + isWallPaperEnable + "]");

					if (isWallPaperEnable) {
						NodeList fres = (NodeList) (expr2.evaluate(doc, XPathConstants.NODESET));
						if (ZLogger.isDebug)
							ZLogger.d(LOG_TAG, "(Initialize) fres = [" + ((fres == null) ? "NULL" : fres.toString()) + "]");
						// A period that is not an integer is logged and leaves mPeriod at its
						// previous value.
						if (fres != null && fres.item(0) != null && fres.getLength() > 0) {
							String textContent = fres.item(0).getTextContent();
							try {
								mPeriod = Integer.valueOf(textContent);
							} catch (Exception e) {
								ZLogger.e(LOG_TAG, e);
							}
						}

						// Only a positive wallpaper_change preference overrides the XML period.
						// With 30 in the XML, a stored 60 gives 60, while a stored 0 keeps 30.
						boolean isTimeKeyExist = false;
						int wpTime = 0;
						if (sharedPreferences.contains("wallpaper_change")) {
							isTimeKeyExist = true;
							wpTime = sharedPreferences.getInt("wallpaper_change", 0);
						}
						if (isTimeKeyExist) {
							if (wpTime > 0) {
								mPeriod = wpTime;
							}
						}
						if (ZLogger.isDebug)
							ZLogger.d(LOG_TAG, "(Initialize) mPeriod = [" + mPeriod + "]");

						// XML wallpaper files are loaded only when rotation is enabled and the
						// period is positive. They are added in document order.
						if (mPeriod > 0) {
							NodeList fileList = (NodeList) (expr1.evaluate(doc, XPathConstants.NODESET));
							if (fileList != null && fileList.getLength() > 0) {

								mWpPaths.clear();
								for (int i = 0; i < fileList.getLength(); i++) {
									if (fileList.item(i) != null) {
										mWpPaths.add(fileList.item(i).getTextContent());
										if (ZLogger.isDebug)
											ZLogger.d(LOG_TAG, "(Initialize) mWpPaths = [" + fileList.item(i).getTextContent() + "]");
									}
								}
							}
						}
					}

				} catch (Exception e) {
					ZLogger.e(LOG_TAG, e);
				}
			}// if (xpath != null)

			// This step runs whenever the XML parsed, even when rotation is disabled, the period
			// is 0 or the XPath step failed, and it appends after the XML paths. Only the keys are
			// used: the key pics/b.jpg becomes backwallpaper/b.jpg under the parent of the files
			// directory.
			Map<String, String> appsMap = (Map<String, String>) mContext.getSharedPreferences(
					"wallpapers", Context.MODE_PRIVATE).getAll();
			if (appsMap != null && !appsMap.isEmpty()) {
				for (String wp : appsMap.keySet()) {
					// A key without a slash gives an index of -1, so the whole key is kept. A key
					// ending in a slash gives an empty name and is skipped.
					String fileName = wp.substring(wp.lastIndexOf('/') + 1);
					if (ZLogger.isDebug)
						ZLogger.d(LOG_TAG, "(Initialize) fileName = [" + fileName + "]");
					if (fileName != null && !fileName.isEmpty()) {
						String pPath = mContext.getFilesDir().getParent();
						pPath = pPath + "/" + "backwallpaper";
						if (ZLogger.isDebug)
							ZLogger.d(LOG_TAG, "(Initialize) mWpPaths = [" + pPath + "/" + fileName + "]");
						mWpPaths.add(pPath + "/" + fileName);
					}
				}
			}
		}// if (doc != null)
	}
}
