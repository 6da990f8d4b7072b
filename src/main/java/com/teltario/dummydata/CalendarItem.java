/*
 * Holds one parsed calendar event as strings, with its reminders kept as two parallel lists of
 * minutes and methods. The start and end setters turn yyyy-MM-dd HH:mm:ss text into epoch
 * milliseconds, and CalendarImporter reads the getters to build provider rows.
 */
package com.teltario.dummydata;

import android.util.Log;

import com.teltario.livedemoservice.tool.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CalendarItem {

	private final static String LOG_TAG = "LiveDemoService3:CalendarItem";

	String calendarId;

	String eventCalendarId;

	String eventTitle;

	String eventDescription;

	String eventDTStart;

	String eventDTEnd;

	String eventHasAlarm;
	
	String eventLocation;

	String reminderEventId;

	/**
	 * Index i here pairs with index i in reminderMethod; addReminder appends to both at once,
	 * while each list setter replaces one list alone.
	 */
	List<String> reminderMinutes = new LinkedList<String>();

	List<String> reminderMethod = new LinkedList<String>();

	
	public List<String> getReminderMinutes() {
		return reminderMinutes;
	}

	public void setReminderMinutes(List<String> reminderMinutes) {
		this.reminderMinutes = reminderMinutes;
	}

	public void addReminder(String oneMinutes, String oneMethod) {
		this.reminderMinutes.add(oneMinutes);
		this.reminderMethod.add(oneMethod);
	}

	public List<String> getReminderMethod() {
		return reminderMethod;
	}

	public void setReminderMethod(List<String> reminderMethod) {
		this.reminderMethod = reminderMethod;
	}

	public String getEventLocation() {
		return eventLocation;
	}

	public void setEventLocation(String Location) {
		this.eventLocation = Location;
	}

	public String getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	public String getEventCalendarId() {
		return eventCalendarId;
	}

	public void setEventCalendarId(String eventCalendarId) {
		this.eventCalendarId = eventCalendarId;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public String getEventDTStart() {
		return eventDTStart;
	}

	// Stores the start time as epoch milliseconds, or the raw value if it cannot be parsed
	public void setEventDTStart(String eventDTStart) {
		// Null becomes an empty string, which fails to parse and is therefore stored as is.
		if (null == eventDTStart) {
			eventDTStart = "";
		}
		// A new formatter per call; it parses in the default time zone and, being lenient by
		// default, rolls out-of-range fields over instead of failing.
		SimpleDateFormat newFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try {

			Date dt = newFormat.parse(eventDTStart);
			this.eventDTStart = dt.getTime() + "";
		} catch (Exception e) {
			// Any parse failure keeps the input text unchanged, so callers may get either
			// milliseconds or the given string.
			this.eventDTStart = eventDTStart;
			Log.e(LOG_TAG,
					Utils.getStackTrace(e));
		}
	}

	public String getEventDTEnd() {
		return eventDTEnd;
	}

	/**
	 * Same conversion as setEventDTStart: parsable text becomes epoch milliseconds, and anything
	 * else, including null turned into an empty string, is kept as given.
	 */
	public void setEventDTEnd(String eventDTEnd) {
		if (null == eventDTEnd) {
			eventDTEnd = "";
		}
		SimpleDateFormat newFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try {

			Date dt = newFormat.parse(eventDTEnd);
			this.eventDTEnd = dt.getTime() + "";
		} catch (Exception e) {
			this.eventDTEnd = eventDTEnd;
			Log.e(LOG_TAG,
					Utils.getStackTrace(e));
		}
	}

	public String getEventHasAlarm() {
		return eventHasAlarm;
	}

	public void setEventHasAlarm(String eventHasAlarm) {
		this.eventHasAlarm = eventHasAlarm;
	}

	public String getReminderEventId() {
		return reminderEventId;
	}

	public void setReminderEventId(String reminderEventId) {
		this.reminderEventId = reminderEventId;
	}

}
