/*
 * Names the record table and its action, start-time and duration columns.
 */
package com.teltario.livedemoservice.database;

import android.provider.BaseColumns;

public class TimeRecordContract {

	public static abstract class FeedEntry implements BaseColumns {
		public static final String TABLE_NAME = "record";
		public static final String COLUMN_NAME_ACTION = "action";
		public static final String COLUMN_TIME_START = "startime";
		public static final String COLUMN_TIME_DURATION = "duration";

		/**
		 * Cursor indexes for these columns start at 1, leaving index 0 unassigned here.
		 */
		public static final int COLUMN_NUMBER_ACTION = 1;
		public static final int COLUMN_NUMBER_START = 2;
		public static final int COLUMN_NUMBER_DURATION = 3;
	}
}
