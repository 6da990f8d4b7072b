/*
 * Wraps android.util.Log so that each level method first logs to logcat and then passes the same
 * line to save. save appends it to a log file only after initLogger(true, ...) has set one;
 * calling initLogger(false, ...), or never calling it, leaves the file unset and save does
 * nothing.
 */
package com.teltario.livedemoservice.tool;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs through android.util.Log. While saving is on (initLogger), every line is also appended to
 * a file under external storage.
 */
public class ZLogger {

	public static boolean isDebug = false;

	private static File mLogFile = null;

	public static void initLogger(boolean saveToFile, String path, String file) {
		if (!saveToFile) {
			mLogFile = null;
			return;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		dir.mkdirs();
		// The name gets a ".log" suffix, so initLogger(true, "demo", "srv") writes to demo/srv.log
		// under external storage.
		mLogFile = new File(dir, file + ".log");
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		save("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		save("I", tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
		save("V", tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		save("E", tag, msg);
	}

	public static void e(String tag, Throwable t) {
		e(tag, Utils.getStackTrace(t));
	}

	private static synchronized void save(String level, String tag, String msg) {
		if (mLogFile == null) {
			return;
		}
		// Each line is the timestamp, then level letter, tag and message, as in " D/Tag: msg".
		// save is synchronized, so lines from several threads don't interleave.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		try (FileWriter writer = new FileWriter(mLogFile, true)) {
			writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
		} catch (IOException e) {
			// A write failure goes to logcat only, not back through save, so it cannot loop.
			Log.e("ZLogger", "cannot write " + mLogFile + ": " + e);
		}
	}
}
