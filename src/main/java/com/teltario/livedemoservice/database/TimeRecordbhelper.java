/*
 * Creates and opens the time-record SQLite database at version 1, with one table whose name and
 * columns come from TimeRecordContract.FeedEntry.
 */
package com.teltario.livedemoservice.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the time-record database and creates TimeRecordContract's table.
 */
public class TimeRecordbhelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "TimeRecord.db";
	public static final int DATABASE_VERSION = 1;

	public TimeRecordbhelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order is id, action, start, duration; TimeRecordManager reads rows by position
		// and takes column 0 as the id, so the id must stay first.
		db.execSQL("CREATE TABLE " + TimeRecordContract.FeedEntry.TABLE_NAME + " ("
				+ TimeRecordContract.FeedEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TimeRecordContract.FeedEntry.COLUMN_NAME_ACTION + " TEXT, "
				+ TimeRecordContract.FeedEntry.COLUMN_TIME_START + " TEXT, "
				+ TimeRecordContract.FeedEntry.COLUMN_TIME_DURATION + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
