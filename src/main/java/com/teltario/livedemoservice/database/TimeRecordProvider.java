/*
 * Stores and reads timed action records through one SQLite helper built from the given context.
 * insert fills the record table using the contract's column names, while query, update and delete
 * hand the table name and clauses straight to SQLiteDatabase, so callers must name the table
 * themselves.
 */
package com.teltario.livedemoservice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TimeRecordProvider {
	private TimeRecordbhelper mTimeRecordbhelper;

	public TimeRecordProvider(Context context) {
		super();
		mTimeRecordbhelper = new TimeRecordbhelper(context);
	}

	/**
	 * Returns the new row ID, or -1 if SQLiteDatabase.insert fails; start is stored as text and
	 * duration as a long.
	 */
	public long insert(String action, String start, long duration) {
		SQLiteDatabase db = mTimeRecordbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TimeRecordContract.FeedEntry.COLUMN_NAME_ACTION, action);
		values.put(TimeRecordContract.FeedEntry.COLUMN_TIME_START, start);
		values.put(TimeRecordContract.FeedEntry.COLUMN_TIME_DURATION, duration);

		return db.insert(TimeRecordContract.FeedEntry.TABLE_NAME, null, values);
	}

	/**
	 * The caller must close the returned cursor.
	 */
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		Cursor cursor;
		SQLiteDatabase db = mTimeRecordbhelper.getReadableDatabase();

		cursor = db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
		return cursor;
	}

	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		SQLiteDatabase db = mTimeRecordbhelper.getReadableDatabase();
		int count = 0;
		count = db.update(table, values, whereClause, whereArgs);
		return count;

	}

	/**
	 * A null whereClause removes every row; the return value counts the deleted rows.
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = mTimeRecordbhelper.getWritableDatabase();
		return db.delete(table, whereClause, whereArgs);
	}
}
