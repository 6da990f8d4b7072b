/*
 * Replaces the call log entries added by the previous import with ones read from XML. Each import
 * first deletes the call URIs recorded under callcount and call0, call1 and so on in the
 * Import_contracts preferences. It then parses item elements into CallLogItem objects, inserts one
 * call log row per item, and records the new URIs under the same keys. Both imports are
 * synchronized on the singleton, and the parsed list, context and resolver are instance fields
 * replaced on each call.
 */
package com.teltario.dummydata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CallLogImporter {

	private static CallLogImporter sInstance = null;

	private final static String LOG_TAG = "LiveDemoService3:CallLogImporter";

	/**
	 * Every row is inserted at this provider URI; the per-row URIs it returns are what get stored
	 * for later deletion.
	 */
	public final static String CALLLOG_URI_ALL = "content://call_log/calls";

	/**
	 * Written by the parsing methods themselves as well as returned by them.
	 */
	private List<CallLogItem> callLogItems;

	private ContentResolver conResolver;

	/**
	 * DeleteLastImportedCallLog dereferences this, so it must be set first; both import methods
	 * store it before calling that method.
	 */
	private Context mContext;

	public static CallLogImporter getInstance() {
		if (sInstance == null) {
			sInstance = new CallLogImporter();
		}
		return sInstance;
	}

	private CallLogImporter() {

	}

	/**
	 * Deletes the previous import's rows, then inserts each "item" element and records the new
	 * URIs. Nothing is inserted when the file does not exist.
	 */
	public synchronized void importCALLLOG(Context context, Uri uri) {
		mContext = context;
		conResolver = context.getContentResolver();

		// Runs before parsing, so the old entries are removed even when the file is missing and
		// nothing new is inserted.
		DeleteLastImportedCallLog();

		ArrayList<Uri> insertUris = new ArrayList<Uri>();

		callLogItems = getCallLogItemsFromXml(uri);
		if (callLogItems == null) {
			return;
		}

		if (ZLogger.isDebug) {
			Log.d(LOG_TAG, "after callLogItems");
		}

		for (CallLogItem item : callLogItems) {

			ContentValues values = new ContentValues();
			values.put(CallLogField.NUMBER, item.getNumber());
			values.put(CallLogField.DATE, item.getDate());
			values.put(CallLogField.DURATION, item.getDuration());
			values.put(CallLogField.TYPE, item.getType());

			Uri callUri = conResolver
					.insert(Uri.parse(CALLLOG_URI_ALL), values);

			insertUris.add(callUri);

		}

		// Remember the inserted rows so the next import can remove them
		SharedPreferences settings = mContext
				.getSharedPreferences("Import_contracts", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = settings.edit();
		// Three inserted calls, for example, are saved as callcount=3 and call0 to call2; these
		// keys differ from the calendar importer's, so both can share this preferences file.
		prefEdit.putInt("callcount", insertUris.size());
		for (int i = 0; i < insertUris.size(); i++) {
			prefEdit.putString("call" + i, insertUris.get(i)
					.toString());

		}
		prefEdit.commit();

		if (ZLogger.isDebug) {
			Log.d(LOG_TAG, "Call record write :" + insertUris.size());
		}
	}

	/**
	 * Same flow with a caller-supplied parser, which must be at its document start for a fresh
	 * list to be built.
	 */
	public synchronized void importCALLLOG(Context context,
			XmlPullParser myParser) {
		mContext = context;
		conResolver = context.getContentResolver();

		DeleteLastImportedCallLog();

		ArrayList<Uri> insertUris = new ArrayList<Uri>();

		callLogItems = getCallLogItemsFromXml(myParser);

		if (ZLogger.isDebug) {
			Log.d(LOG_TAG, "after callLogItems");
		}

		for (CallLogItem item : callLogItems) {

			ContentValues values = new ContentValues();
			values.put(CallLogField.NUMBER, item.getNumber());
			values.put(CallLogField.DATE, item.getDate());
			values.put(CallLogField.DURATION, item.getDuration());
			values.put(CallLogField.TYPE, item.getType());

			Uri uri = conResolver
					.insert(Uri.parse(CALLLOG_URI_ALL), values);

			insertUris.add(uri);

		}

		SharedPreferences settings = mContext
				.getSharedPreferences("Import_contracts", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = settings.edit();
		prefEdit.putInt("callcount", insertUris.size());
		for (int i = 0; i < insertUris.size(); i++) {
			prefEdit.putString("call" + i, insertUris.get(i)
					.toString());

		}
		prefEdit.commit();

		if (ZLogger.isDebug) {
			Log.d(LOG_TAG, "Call record write :" + insertUris.size());
		}
	}

	/**
	 * Deletes each stored call URI with caller_is_syncadapter=true appended as a query parameter,
	 * then resets callcount to zero; the indexed keys stay behind until the next import overwrites
	 * them.
	 */
	public void DeleteLastImportedCallLog() {

		SharedPreferences settings = mContext
				.getSharedPreferences("Import_contracts", Context.MODE_PRIVATE);

		if (null != settings) {
			int callCount = settings.getInt("callcount", 0);

			for (int i = 0; i < callCount; i++) {
				String callLogDetail = settings.getString("call" + i, null);
				// Missing indexed keys are skipped.
				if (callLogDetail != null) {
					Uri callLogUri = Uri.parse(callLogDetail);

					Uri uri = callLogUri.buildUpon().appendQueryParameter(
							"caller_is_syncadapter", "true").build();

					mContext.getContentResolver().delete(uri, null,
							null);
				}
			}
			SharedPreferences.Editor prefEdit = settings.edit();
			// commit runs synchronously, so the zero count is persisted before the import starts
			// inserting.
			prefEdit.putInt("callcount", 0).commit();
			if (ZLogger.isDebug) {
				Log.d(LOG_TAG, "Call record delete :" + callCount);
			}

		}

	}

	/**
	 * Reads item elements from a UTF-8 file, the default calllog.xml under exportSms on external
	 * storage when uri is null, and returns null only when that file does not exist.
	 */
	public List<CallLogItem> getCallLogItemsFromXml(Uri uri) {
		List<CallLogItem> result = null;
		CallLogItem callLogItem = null;

		XmlPullParser mlParser = Xml.newPullParser();

		String fullPath = null;
		if (uri == null) {
			fullPath = Environment.getExternalStorageDirectory()
					+ "/exportSms/calllog.xml";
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
						// A fresh input reports the document start first, so a file parse starts
						// from a new list.
						callLogItems = new ArrayList<CallLogItem>();
						break;
					case XmlPullParser.START_TAG:
						// Attribute names are the call log column names; an attribute that is
						// absent gives null to its setter.
						if ("item".equals(mlParser.getName())) {
							callLogItem = new CallLogItem();

							callLogItem.setNumber(mlParser.getAttributeValue(
									null, CallLogField.NUMBER));

							callLogItem.setDate(mlParser.getAttributeValue(
									null, CallLogField.DATE));

							callLogItem
									.setDuration(mlParser.getAttributeValue(
											null, CallLogField.DURATION));

							callLogItem.setType(mlParser.getAttributeValue(
									null, CallLogField.TYPE));

						}
						break;
					case XmlPullParser.END_TAG:
						// An item is added only when its closing tag is reached, so an element cut
						// off by a parse error is left out.
						if ("item".equals(mlParser.getName())) {
							callLogItems.add(callLogItem);
							callLogItem = null;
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
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.e(LOG_TAG, Utils.getStackTrace(e));
					}
				}
			}
			// Assigned whenever the file existed, so a caught read or parse error still returns
			// the items completed before it.
			result = callLogItems;
		}
		return result;
	}

	/**
	 * Parses from the caller's parser without closing its input; errors are logged and the items
	 * parsed so far are returned.
	 */
	public List<CallLogItem> getCallLogItemsFromXml(XmlPullParser myParser) {
		CallLogItem callLogItem = null;

		try {
			XmlPullParser mlParser = myParser;
			int eventType = mlParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					callLogItems = new ArrayList<CallLogItem>();
					break;
				case XmlPullParser.START_TAG:
					if ("item".equals(mlParser.getName())) {
						callLogItem = new CallLogItem();

						callLogItem.setNumber(mlParser.getAttributeValue(null,
								CallLogField.NUMBER));

						callLogItem.setDate(mlParser.getAttributeValue(null,
								CallLogField.DATE));

						callLogItem.setDuration(mlParser.getAttributeValue(
								null, CallLogField.DURATION));

						callLogItem.setType(mlParser.getAttributeValue(null,
								CallLogField.TYPE));

					}
					break;
				case XmlPullParser.END_TAG:
					if ("item".equals(mlParser.getName())) {
						callLogItems.add(callLogItem);
						callLogItem = null;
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

		return callLogItems;
	}

}
