/*
 * Exports the device call log into calllog.xml under an exportSms folder in external storage.
 * createXml opens the file through xmlStart, writes one item element per call with number, date,
 * duration and type attributes, and always closes the document and stream in finally.
 */
package com.teltario.dummydata;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.util.Log;
import android.util.Xml;

import com.teltario.livedemoservice.tool.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.xmlpull.v1.XmlSerializer;

public class ExportCallLogXml {
	private static final String LOG_TAG          = "LiveDemoService3:ExportCallLogXml";
	private FileOutputStream outStream = null ;
	private XmlSerializer serializer ;
	
	/**
	 * Call log provider URI queried by createXml.
	 */
	public static final String CALLLOG_URI_ALL = "content://call_log/calls";
	Context context;
	public ExportCallLogXml(Context context ){
		this.context = context;
		
	}
	
	/**
	 * Creates the export folder if missing and opens a new calllog.xml, replacing any earlier
	 * export, with the calllog root tag started. Failures are only logged, leaving serializer null
	 * when it was never created.
	 */
	public void xmlStart(){
		String mpath = Environment.getExternalStorageDirectory().getPath()+"/exportSms";
		File mFile = new File(mpath);
		if(!mFile.exists()){
			mFile.mkdirs();
		}
		File file = new File(mpath, "calllog.xml");
		try {
			outStream = new FileOutputStream(file);
			serializer = Xml.newSerializer();
			serializer.setOutput(outStream, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "calllog");
		} catch (Exception e) {
			Log.e(LOG_TAG, Utils.getStackTrace(e));
		}
	}

	
	/**
	 * Returns false if the serializer is missing, the call log is empty, or the query raises
	 * SQLiteException. Rows are read in _id order.
	 */
	public boolean createXml() throws Exception{
		xmlStart();
		if (serializer == null) {
			return false;
		}
		Cursor cursor = null;
		try{
			ContentResolver conResolver = context.getContentResolver();
			String[] projection = {CallLog.Calls.NUMBER,CallLog.Calls.DATE,CallLog.Calls.DURATION,CallLog.Calls.TYPE};
			Uri uri = Uri.parse(CALLLOG_URI_ALL);
			cursor = conResolver.query(uri, projection, null, null, "_id asc");
		    if(cursor.moveToFirst()){
		    	do{
		    		String number =cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
					String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
					String duration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
					String type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));
					// Null columns become empty strings, so every item carries all four
					// attributes.
					number = number==null?"":number;
					date = date==null?"":date;
					duration = duration==null?"":duration;
					type = type==null?"":type;
					
					serializer.startTag(null, "item");
					serializer.attribute(null, CallLog.Calls.NUMBER,number);
					serializer.attribute(null, CallLog.Calls.DATE,date);
					serializer.attribute(null, CallLog.Calls.DURATION,duration);
					serializer.attribute(null, CallLog.Calls.TYPE,type);
					serializer.endTag(null, "item");
		    	}while(cursor.moveToNext());
		    }else{
		    	// The finally block still runs, so an empty log leaves a file holding only the
		    	// empty calllog root.
		    	return false;
		    }
		}catch(SQLiteException e){
			Log.e(LOG_TAG,Utils.getStackTrace(e));
			return false;
		}finally{
			if(cursor != null){
				cursor.close();
			}
			try {
				// Runs for every exit after xmlStart succeeded, closing the root tag and then the
				// stream even if flushing fails.
				serializer.endTag(null, "calllog");
				serializer.endDocument();
				outStream.flush();
			} finally {
				outStream.close();
			}
		}
		return true;
	}
	
}
