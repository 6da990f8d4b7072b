/*
 * Exports calendar events and their reminders into calendar.xml under an exportSms folder in
 * external storage. createXml first calls xmlStart to open the file and root tag, then writes one
 * event element per row with nested reminder elements. Its finally block always writes the closing
 * tags and closes the stream.
 */
package com.teltario.dummydata;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.teltario.livedemoservice.tool.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.xmlpull.v1.XmlSerializer;

public class ExportCalendarXml {
	
	private static final String LOG_TAG          = "LiveDemoService3:ExportCalendarXml";
	/**
	 * Both fields are set by xmlStart and used by createXml. They stay null if opening the file or
	 * serializer fails before assignment.
	 */
	private FileOutputStream outStream = null ;
	private XmlSerializer serializer =null ;
	private Context context;
	
	
	public ExportCalendarXml(Context context){
		this.context = context;
	}
	
	/**
	 * Creates the export folder if needed and opens a new calendar.xml, replacing any earlier
	 * export. It writes the XML declaration and the calendar root tag, and only logs failures, so
	 * createXml must check serializer afterwards.
	 */
	public void xmlStart(){
		String mpath = Environment.getExternalStorageDirectory().getPath()+"/exportSms";
		File mFile = new File(mpath);
		if(!mFile.exists()){
			mFile.mkdirs();
		}
		File file = new File(mpath, "calendar.xml");
		try {
			outStream = new FileOutputStream(file);
			serializer = Xml.newSerializer();
			serializer.setOutput(outStream, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "calendar");
		} catch (Exception e) {
			Log.e(LOG_TAG,Utils.getStackTrace(e));
		}
		
	}

	
	/**
	 * Returns false when the serializer could not be created or the event query raised
	 * SQLiteException. An empty event table still yields a file with an empty calendar root and
	 * returns true.
	 */
	public boolean createXml() throws Exception{
		xmlStart();
		if (serializer == null) {
			return false;
		}
		Cursor cursor = null;
		try{
			ContentResolver contentResolver = context.getContentResolver();
			String[] projection = {"_id",
					"calendar_id",
					"title" ,
					"eventLocation",
					"description",
					"dtstart",
					"dtend",
					"hasAlarm"};
			
			String[] reminderProjection = {"minutes","method"};
				
			Uri calanderEvent = Uri.parse(CalendarField.calanderEventURL );
			Uri calanderReminder = Uri.parse(CalendarField.calanderReminderURL );
				        
			// Events are read in _id order. _id is not written out; each row uses it to look up
			// its reminders.
			cursor = contentResolver.query(calanderEvent, projection, null, null, "_id asc");
		    if(cursor.moveToFirst()){
		    	do{
		    		String event_Id =cursor.getString(cursor.getColumnIndex("_id"));
		    		String calendar_Id =cursor.getString(cursor.getColumnIndex("calendar_id"));
		    		String title =cursor.getString(cursor.getColumnIndex("title"));
		    		String location =cursor.getString(cursor.getColumnIndex("eventLocation"));
		    		String description =cursor.getString(cursor.getColumnIndex("description"));
		    		String dtstart =cursor.getString(cursor.getColumnIndex("dtstart"));
		    		String dtend =cursor.getString(cursor.getColumnIndex("dtend"));
		    		String hasAlarm =cursor.getString(cursor.getColumnIndex("hasAlarm"));
		    		
		    		
		    		serializer.startTag(null, "event");
		    		// Null columns become empty strings so every event element carries all seven
		    		// attributes.
		    		serializer.attribute(null, "calendar_id", calendar_Id==null?"":calendar_Id);
		    		serializer.attribute(null, "title", title==null?"":title);
		    		serializer.attribute(null, "eventLocation", location==null?"":location);
		    		serializer.attribute(null, "description", description==null?"":description);
		    		serializer.attribute(null, "dtstart", dtstart==null?"":dtstart);
		    		serializer.attribute(null, "dtend", dtend==null?"":dtend);
		    		serializer.attribute(null, "hasAlarm", hasAlarm==null?"":hasAlarm);
		    		
		    		//query the reminder info
		    		String selection = "event_id=?";
		    		String[] selectionArgs = new String[]{event_Id};
		    		// One reminder query per event, filtered by the event id. Its cursor is closed
		    		// in the inner finally even if serializing a reminder throws.
		    		Cursor cursorReminder = contentResolver.query(calanderReminder, reminderProjection, selection, selectionArgs, "_id asc");
		    		try {
		    		if(cursorReminder.moveToFirst()){
		    			do{
		    				String minutes = cursorReminder.getString(cursorReminder.getColumnIndex("minutes"));
		    				String method = cursorReminder.getString(cursorReminder.getColumnIndex("method"));
		    				
		    				serializer.startTag(null, "reminder");
		    				serializer.attribute(null, "minutes" , minutes == null ? "":minutes);
		    				serializer.attribute(null, "method" , method == null ? "":method);
		    				serializer.endTag(null, "reminder");
		    				
		    			}while(cursorReminder.moveToNext());
		    		}
		    		} finally {
		    		if(cursorReminder !=null){
		    			cursorReminder.close();
		    		}
		    		}
		    		serializer.endTag(null, "event");
		    	}while(cursor.moveToNext());
		    	
		    }
		}catch(SQLiteException e){
			Log.e(LOG_TAG,Utils.getStackTrace(e));
			return false;
		}finally{
			if(cursor != null){
				cursor.close();
			}
			try {
				// Runs on success and on SQLiteException alike, so the root tag is closed and the
				// file is closed before any return.
				serializer.endTag(null, "calendar");
				serializer.endDocument();
				outStream.flush();
			} finally {
				outStream.close();
			}
		}
		return true;
	}


}
