/*
 * Loads calendar events and their reminders from XML and inserts them into the Android calendar
 * provider, replacing whatever the previous import added. Each import first calls
 * DeleteLastImportedCalendar, which reads the event and reminder URIs saved in the
 * Import_contracts preferences and deletes them. It then parses the XML into CalendarItem objects,
 * inserts one event row per item and one reminder row per reminder, and writes the new URIs back
 * to the same preferences. The importer is a lazily created singleton whose context, resolver and
 * parsed item list are instance fields overwritten on every call.
 */
package com.teltario.dummydata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.util.Log;
import android.util.Xml;

import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CalendarImporter {

	/**
	 * Created on the first getInstance call and kept for the life of the process, so field values
	 * from an earlier import stay until the next call replaces them.
	 */
	private static CalendarImporter sInstance = null;

	private final static String LOG_TAG = "LiveDemoService3:CalendarImporter";

	private ContentResolver contentResolver;
	/**
	 * Holds the list from the most recent parse; the parsing methods write this field directly as
	 * well as returning it, so each parse replaces the previous list here.
	 */
	private List<CalendarItem> calendarItems = null;

	/**
	 * Null until importCALENDAR or setParam runs; DeleteLastImportedCalendar returns without
	 * deleting anything while it is null.
	 */
	private Context mContext;

	private CalendarImporter() {

	}

	public static CalendarImporter getInstance() {
		if (sInstance == null) {
			sInstance = new CalendarImporter();
		}
		return sInstance;
	}

	/**
	 * Reads events from the file at the Uri's path, or from the default file when the Uri is null.
	 * Every event goes to the first calendar the provider returns; this overload ignores any
	 * calendar id given in the XML. Returns true once the inserted URIs are committed, and false
	 * when the file does not exist.
	 */
	public boolean importCALENDAR(Context context, Uri uri) {
		// The context must be stored before the deletion below, because DeleteLastImportedCalendar
		// reaches the preferences through mContext.
		mContext = context;
		contentResolver = context.getContentResolver();

		boolean result = false;

		// Deletion runs before parsing, so the previous import's rows are removed even when the
		// file turns out to be missing and this method returns false.
		DeleteLastImportedCalendar();

		ArrayList<Uri> insertCalendarUris = new ArrayList<Uri>();
		ArrayList<Uri> insertReminderUris = new ArrayList<Uri>();

		calendarItems = getCalendarItemsFormXml(uri);
		// Null means only that the file did not exist; a file that exists but fails partway still
		// yields the events completed before the error, and those are inserted and recorded.
		if (calendarItems == null) {
			return result;
		}

		// Stays empty if the provider returns no calendars; otherwise it becomes the _ID of the
		// first row the query returns.
		String calanderId = "";
		Cursor managedCursor = null;
		managedCursor = contentResolver.query(Uri.parse(CalendarField.calanderURL), null,
				null, null, null);
		if (managedCursor.moveToFirst()) {
			calanderId = managedCursor.getString(managedCursor
					.getColumnIndex(CalendarContract.Calendars._ID));

		}
		managedCursor.close();
		// Each item yields one event insert followed by its reminder inserts, so the saved
		// reminder URIs follow the order of the events.
		for (CalendarItem item : calendarItems) {
			ContentValues contentValue = new ContentValues();
			contentValue.put(CalendarContract.Events.CALENDAR_ID, calanderId);

			contentValue.put(CalendarContract.Events.TITLE, item.getEventTitle());
			contentValue.put(CalendarContract.Events.EVENT_LOCATION, item.getEventLocation());

			contentValue.put(CalendarContract.Events.DESCRIPTION, item.getEventDescription());

			// These are the strings CalendarItem produced: epoch milliseconds when the XML used
			// yyyy-MM-dd HH:mm:ss, or the raw attribute text otherwise.
			contentValue.put(CalendarContract.Events.DTSTART, item.getEventDTStart());
			contentValue.put(CalendarContract.Events.DTEND, item.getEventDTEnd());

			contentValue.put(CalendarContract.Events.HAS_ALARM, item.getEventHasAlarm());
			// Every event is tagged with the device's default time zone id, the same zone
			// CalendarItem used when it turned the start and end text into milliseconds.
			contentValue.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

			Uri eventUri = contentResolver.insert(Uri.parse(CalendarField.calanderEventURL),
					contentValue);

			// The new row id is the last segment of the returned URI; a URI ending in /events/57
			// gives 57, which every reminder row below stores as its EVENT_ID.
			String eventId = eventUri.getLastPathSegment();

			insertCalendarUris.add(eventUri);

			List<String> reminder_minutes = item.getReminderMinutes();
			List<String> reminders_method = item.getReminderMethod();

			ContentValues row = new ContentValues();

			// Minutes and methods are read at the same index; CalendarItem.addReminder appends to
			// both lists together, so they have equal length when filled by the parser.
			for (int i = 0; i < reminder_minutes.size(); i++) {
				// One ContentValues object is reused for every reminder, so it is cleared first to
				// keep one row's keys out of the next.
				row.clear();
				row.put(CalendarContract.Reminders.EVENT_ID, eventId);
				row.put(CalendarContract.Reminders.MINUTES, reminder_minutes.get(i));
				row.put(CalendarContract.Reminders.METHOD, reminders_method.get(i));
				Uri reminderUri = contentResolver.insert(Uri.parse(CalendarField.calanderReminderURL), row);
				insertReminderUris.add(reminderUri);
			}

		}

		// Remember the inserted rows so the next import can remove them
		SharedPreferences settings = mContext
				.getSharedPreferences("Import_contracts", Context.MODE_PRIVATE);
		// Keys follow a count plus index pattern: two events and three reminders are saved as
		// eventcount=2, event0, event1, remindercount=3, and reminder0 to reminder2, each holding
		// a URI string.
		SharedPreferences.Editor prefEdit = settings.edit();
		prefEdit.putInt("eventcount", insertCalendarUris.size());
		for (int i = 0; i < insertCalendarUris.size(); i++) {
			prefEdit.putString("event" + i, insertCalendarUris
					.get(i).toString());
		}

		prefEdit.putInt("remindercount", insertReminderUris
				.size());
		for (int i = 0; i < insertReminderUris.size(); i++) {
			prefEdit.putString("reminder" + i,
					insertReminderUris.get(i).toString());
		}
		// commit writes synchronously, so the record is persisted before true is returned and the
		// next DeleteLastImportedCalendar can find it.
		prefEdit.commit();
		result = true;

		if (ZLogger.isDebug) {
			Log.d(LOG_TAG, "Calendar activity write :" + insertCalendarUris.size() + ", alert write :"
					+ insertReminderUris.size());
		}

		return result;
	}

	/**
	 * Same flow as the Uri overload but reads from the given parser, or from the default file when
	 * the parser is null; here an item's own calendar id from the XML takes priority over the
	 * first calendar found.
	 */
	public boolean importCALENDAR(Context context, XmlPullParser myParser) {
		mContext = context;
		contentResolver = context.getContentResolver();

		boolean result = false;

		DeleteLastImportedCalendar();

		ArrayList<Uri> insertCalendarUris = new ArrayList<Uri>();
		ArrayList<Uri> insertReminderUris = new ArrayList<Uri>();

		calendarItems = getCalendarItemsFormXml(myParser);
		// With a null parser this is the file overload's result, so a missing default file ends
		// the import here, after the old rows were already deleted.
		if (calendarItems == null) {
			return result;
		}

		String calanderId = "";
		Cursor managedCursor = null;
		managedCursor = contentResolver.query(Uri.parse(CalendarField.calanderURL), null,
				null, null, null);
		if (managedCursor.moveToFirst()) {
			calanderId = managedCursor.getString(managedCursor
					.getColumnIndex(CalendarContract.Calendars._ID));

		}
		managedCursor.close();
		for (CalendarItem item : calendarItems) {
			ContentValues contentValue = new ContentValues();
			// Use the calendar given in the XML, otherwise the first calendar found
			if (null != item.getEventCalendarId()
					&& !item.getEventCalendarId().equals("")) {
				contentValue.put(CalendarContract.Events.CALENDAR_ID,
						item.getEventCalendarId());
			} else
				contentValue.put(CalendarContract.Events.CALENDAR_ID,
						calanderId);

			contentValue.put(CalendarContract.Events.TITLE, item.getEventTitle());
			contentValue.put(CalendarContract.Events.EVENT_LOCATION, item
					.getEventLocation());

			contentValue.put(CalendarContract.Events.DESCRIPTION, item
					.getEventDescription());

			contentValue.put(CalendarContract.Events.DTSTART, item.getEventDTStart());
			contentValue.put(CalendarContract.Events.DTEND, item.getEventDTEnd());

			contentValue.put(CalendarContract.Events.HAS_ALARM, item
					.getEventHasAlarm());
			contentValue.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone
					.getDefault().getID());

			Uri uri = contentResolver.insert(Uri.parse(CalendarField.calanderEventURL),
					contentValue);

			String eventId = uri.getLastPathSegment();

			insertCalendarUris.add(uri);

			List<String> reminder_minutes = item.getReminderMinutes();
			List<String> reminders_method = item.getReminderMethod();

			ContentValues row = new ContentValues();
			// Reminder minutes and methods are paired by index exactly as in the Uri overload.
			for (int i = 0; i < reminder_minutes.size(); i++) {
				row.clear();
				row.put(CalendarContract.Reminders.EVENT_ID, eventId);
				row.put(CalendarContract.Reminders.MINUTES, reminder_minutes
						.get(i));
				row.put(CalendarContract.Reminders.METHOD, reminders_method
						.get(i));

				Uri reminderUri = contentResolver.insert(Uri.parse(CalendarField.calanderReminderURL), row);
				insertReminderUris.add(reminderUri);
			}

		}

		// Remember the inserted rows so the next import can remove them
		SharedPreferences settings = mContext
				.getSharedPreferences("Import_contracts", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = settings.edit();
		prefEdit.putInt("eventcount", insertCalendarUris.size());
		for (int i = 0; i < insertCalendarUris.size(); i++) {
			prefEdit.putString("event" + i, insertCalendarUris
					.get(i).toString());
		}

		prefEdit.putInt("remindercount", insertReminderUris
				.size());
		for (int i = 0; i < insertReminderUris.size(); i++) {
			prefEdit.putString("reminder" + i,
					insertReminderUris.get(i).toString());
		}
		prefEdit.commit();
		result = true;
		if (ZLogger.isDebug) {
			Log.d(LOG_TAG, "Calendar activity write :" + insertCalendarUris.size() + ", alert write :"
					+ insertReminderUris.size());
		}

		return result;
	}

	/**
	 * Lets DeleteLastImportedCalendar be called on its own, since without a stored context it
	 * deletes nothing.
	 */
	public void setParam(Context context) {
		mContext = context;
		contentResolver = context.getContentResolver();
	}

	/**
	 * Deletes every URI saved by the last import, reminders first and then events, and resets both
	 * counts to zero; with no context set it does nothing.
	 */
	public void DeleteLastImportedCalendar() {
		int reminderCount = 0;
		int eventCount = 0;
		if (null != mContext)
		{
			SharedPreferences settings = mContext
					.getSharedPreferences("Import_contracts", Context.MODE_PRIVATE);

			if (null != settings)
			{
				SharedPreferences.Editor prefEdit = settings.edit();
				int i;
				reminderCount = settings.getInt(
						"remindercount", 0);
				// Only indices below the stored count are visited; entries left from a larger
				// earlier import stay in the preferences but are ignored, and the next import
				// overwrites them from index 0.
				for (i = 0; i < reminderCount; i++) {
					String reminderDetail = settings.getString(
							"reminder" + i, null);
					// A missing indexed key is skipped rather than parsed, so a count larger than
					// the stored entries only skips those indices.
					if (reminderDetail != null) {
						Uri reminderUri = Uri
								.parse(reminderDetail);

						mContext.getContentResolver().delete(reminderUri,
								null, null);

					}
				}

				// The reset is staged on the editor and committed only after the events are
				// deleted, so both counts are written in one commit.
				prefEdit.putInt("remindercount", 0);

				eventCount = settings.getInt("eventcount", 0);

				for (i = 0; i < eventCount; i++) {
					String eventDetail = settings.getString("event" + i, null);
					if (eventDetail != null) {
						Uri eventUri = Uri.parse(eventDetail);

						mContext.getContentResolver().delete(eventUri, null,
								null);

					}

				}

				prefEdit.putInt("eventcount", 0);
				prefEdit.commit();

				if (ZLogger.isDebug) {
					Log.d(LOG_TAG,
							"Calendar activity delete :" + eventCount + ", alert write :"
									+ reminderCount);
				}

			}
		}
	}

	/**
	 * Parses event elements from a UTF-8 file, the default calendar.xml under exportSms on
	 * external storage when uri is null, and returns null only when that file does not exist.
	 */
	private List<CalendarItem> getCalendarItemsFormXml(Uri uri) {
		List<CalendarItem> result = null;
		CalendarItem calendarItem = null;

		XmlPullParser mlParser = Xml.newPullParser();

		String fullPath = null;
		if (uri == null) {
			fullPath = Environment.getExternalStorageDirectory()
					+ "/exportSms/calendar.xml";
		} else {
			fullPath = uri.getPath();
		}
		File fullFile = new File(fullPath);
		if (fullFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fullFile);

				mlParser.setInput(fis, "UTF-8");
				int eventType = mlParser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// A newly set input reports the document start first, so every file parse
						// begins with a fresh list in the shared field.
						calendarItems = new ArrayList<CalendarItem>();
						break;
					case XmlPullParser.START_TAG:
						// Attribute names are the provider's Events column constants; an attribute
						// that is absent gives null to its setter.
						if ("event".equals(mlParser.getName())) {
							calendarItem = new CalendarItem();

							calendarItem
									.setEventCalendarId(mlParser
											.getAttributeValue(null,
													CalendarContract.Events.CALENDAR_ID));

							calendarItem
									.setEventTitle(mlParser
											.getAttributeValue(null,
													CalendarContract.Events.TITLE));

							calendarItem
									.setEventLocation(mlParser
											.getAttributeValue(null,
													CalendarContract.Events.EVENT_LOCATION));

							calendarItem
									.setEventDescription(mlParser
											.getAttributeValue(null,
													CalendarContract.Events.DESCRIPTION));

							calendarItem
									.setEventDTStart(mlParser
											.getAttributeValue(null,
													CalendarContract.Events.DTSTART));
							calendarItem
									.setEventDTEnd(mlParser
											.getAttributeValue(null,
													CalendarContract.Events.DTEND));

							calendarItem
									.setEventHasAlarm(mlParser
											.getAttributeValue(null,
													CalendarContract.Events.HAS_ALARM));
						} else if ("reminder".equals(mlParser.getName())) {
							// Reminders attach only while an event element is open; one outside
							// any event, or after its closing tag, is dropped.
							if (null != calendarItem) {
								calendarItem
										.addReminder(mlParser
												.getAttributeValue(null,
														CalendarContract.Reminders.MINUTES),
												mlParser
														.getAttributeValue(
																null,
																CalendarContract.Reminders.METHOD));
							}

						}
						break;
					case XmlPullParser.END_TAG:
						if ("event".equals(mlParser.getName())) {
							// The item joins the list only at its closing tag, then the open item
							// is cleared so later reminders cannot attach to it; an event cut off
							// by an error is never added.
							calendarItems.add(calendarItem);
							calendarItem = null;
						} else if ("reminder".equals(mlParser.getName())) {

						}

						break;
					}
					eventType = mlParser.next();
				}

			} catch (FileNotFoundException e) {

				Log.e(LOG_TAG,
						Utils.getStackTrace(e));
			} catch (XmlPullParserException e) {
				Log.e(LOG_TAG,
						Utils.getStackTrace(e));
			} catch (IOException e) {
				Log.e(LOG_TAG,
						Utils.getStackTrace(e));
			} finally {
				// Closes the stream on every path that opened it, whether parsing ended normally
				// or through a caught exception.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.e(LOG_TAG, Utils.getStackTrace(e));
					}
				}
			}
			// Assigned whenever the file existed, even after a caught error, so the result can be
			// a partial list of the events completed before the failure.
			result = calendarItems;
		}

		return result;
	}

	/**
	 * Applies the file overload's event and reminder rules to a caller-supplied parser, and falls
	 * back to the default file when the parser is null.
	 */
	private List<CalendarItem> getCalendarItemsFormXml(
			XmlPullParser xmlParser) {
		CalendarItem calendarItem = null;

		if (null == xmlParser) {
			return getCalendarItemsFormXml((Uri) null);
		}

		// The parser's input belongs to the caller and is not closed here.
		try {
			XmlPullParser mlParser = xmlParser;
			int eventType = mlParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is recreated only on START_DOCUMENT, so the caller must pass a
					// parser at the start of its document for the result to hold only that
					// document's events.
					calendarItems = new ArrayList<CalendarItem>();
					break;
				case XmlPullParser.START_TAG:
					if ("event".equals(mlParser.getName())) {
						calendarItem = new CalendarItem();

						calendarItem.setEventCalendarId(mlParser
								.getAttributeValue(null,
										CalendarContract.Events.CALENDAR_ID));

						calendarItem.setEventTitle(mlParser.getAttributeValue(
								null, CalendarContract.Events.TITLE));
						calendarItem
								.setEventLocation(mlParser.getAttributeValue(
										null,
										CalendarContract.Events.EVENT_LOCATION));

						calendarItem.setEventDescription(mlParser
								.getAttributeValue(null,
										CalendarContract.Events.DESCRIPTION));

						calendarItem.setEventDTStart(mlParser
								.getAttributeValue(null,
										CalendarContract.Events.DTSTART));
						calendarItem.setEventDTEnd(mlParser.getAttributeValue(
								null, CalendarContract.Events.DTEND));

						calendarItem.setEventHasAlarm(mlParser
								.getAttributeValue(null,
										CalendarContract.Events.HAS_ALARM));
					} else if ("reminder".equals(mlParser.getName())) {
						if (null != calendarItem) {
							calendarItem
									.addReminder(
											mlParser.getAttributeValue(
													null,
													CalendarContract.Reminders.MINUTES),
											mlParser.getAttributeValue(null,
													CalendarContract.Reminders.METHOD));
						}

					}
					break;
				case XmlPullParser.END_TAG:
					if ("event".equals(mlParser.getName())) {
						calendarItems.add(calendarItem);
						calendarItem = null;
					} else if ("reminder".equals(mlParser.getName())) {

					}

					break;
				}
				eventType = mlParser.next();
			}

		} catch (FileNotFoundException e) {

			Log.e(LOG_TAG,
					Utils.getStackTrace(e));
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG,
					Utils.getStackTrace(e));
		} catch (IOException e) {
			Log.e(LOG_TAG,
					Utils.getStackTrace(e));
		}

		// Returns the shared field, so events completed before a caught error are still returned.
		return calendarItems;
	}

}
