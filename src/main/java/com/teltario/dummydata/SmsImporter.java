package com.teltario.dummydata;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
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

public class SmsImporter {

    private static final String LOG_TAG = "LiveDemoService3:SmsImporter";

    public static final String AUTHORITY = "com.android.contacts";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri SMS_URI = AUTHORITY_URI.withAppendedPath(AUTHORITY_URI, "sms");
    /**
     * Set by each importSMS call and reused by DeleteLastImportedSms; it stays null until the
     * first import runs.
     */
    private Context mContext;

    private ContentResolver conResolver;

    /**
     * Shared by both parsers and both importers. The parsers fill it in place and return it, so
     * each import overwrites the previous list.
     */
    private List<SmsItem> smsItems;

    /**
     * Created lazily by getInstance. The synchronized accessor keeps two threads from each
     * building an instance.
     */
    private static SmsImporter sInstance = null;

    public static synchronized SmsImporter getInstance() {
        if (sInstance == null) {
            sInstance = new SmsImporter();
        }
        return sInstance;
    }

    private SmsImporter() {
    }

    /**
     * Returns true both when the batch succeeds and when no XML file is found. It returns false
     * only when applyBatch throws, and in that case the preferences keep the previous import's
     * record.
     */
    public synchronized boolean importSMS(Context ctx, Uri uri) {
        mContext = ctx;
        ContentValues values = null;
        conResolver = ctx.getContentResolver();
        // The deletion runs before the file is even parsed. A missing or broken file still leaves
        // the existing conversations removed.
        deleteAllSMS(ctx);

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        smsItems = getSmsItemsFromXml(uri);
        // A null list means the file was missing or failed to parse. The method returns before
        // touching preferences, so the old record of imported URIs is left as it was.
        if (smsItems == null)
            return true;

        if (ZLogger.isDebug)
            Log.d(LOG_TAG, "(importSMS-1) after smsItems");

        for (SmsItem sms : smsItems) {
            values = new ContentValues();
            values.put("address", sms.getAddress());

            // An empty person, protocol or reply_path_present attribute is stored as SQL null
            // rather than as an empty string.
            values.put("person", sms.getPerson().equals("") ? null : sms.getPerson());
            values.put("date", sms.getDate());
            values.put("protocol", sms.getProtocol().equals("") ? null : sms.getProtocol());
            values.put("read", sms.getRead());
            values.put("status", sms.getStatus());
            values.put("type", sms.getType());
            values.put("reply_path_present", sms.getReply_path_present().equals("") ? null : sms.getReply_path_present());
            values.put("body", sms.getBody());
            values.put("locked", sms.getLocked());
            values.put("error_code", sms.getError_code());
            values.put("seen", sms.getSeen());
            // Each message becomes its own insert. Grouping them in one applyBatch sends the whole
            // import to the provider in a single call, and the results come back in the same order
            // as the operations.
            ContentProviderOperation tmpres = ContentProviderOperation.newInsert(Uri.parse("content://sms")).withValues(values).build();
            operations.add(tmpres);

            if (ZLogger.isDebug)
                Log.d(LOG_TAG, "(importSMS-1) values = [" + tmpres.toString() + "]");
        }
        if (ZLogger.isDebug)
            Log.d(LOG_TAG, "(importSMS-1) add end");

        // Starts empty so that an import with no items still records smscount as 0 below.
        ContentProviderResult[] results = new ContentProviderResult[0];
        try {
            if (!operations.isEmpty())
                results = mContext.getContentResolver().applyBatch("sms", operations);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
            return false;
        } catch (OperationApplicationException e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
            return false;
        }
        if (ZLogger.isDebug)
            Log.d(LOG_TAG, "(importSMS-1) applyBatch end");

        // Example: three imported messages give smscount=3 and keys sms0, sms1 and sms2, each
        // holding the row URI the provider returned for that insert.
        SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(mContext);
        editor.putInt("smscount", results.length);
        for (int i = 0;i < results.length;i++) {
            editor.putString("sms" + i, results[i].uri.toString());
        }
        // Keys from an earlier, larger import are not removed. They are simply ignored, because
        // readers stop at smscount.
        editor.apply();

        if (ZLogger.isDebug)
            Log.d(LOG_TAG, "(importSMS-1) SMS write :" + results.length);

        return true;
    }

    /**
     * Same as the URI overload, except the caller supplies a parser that is already open. The
     * result of getSmsItemsFromXml is used directly, with no null check.
     */
    public synchronized boolean importSMS(Context ctx, XmlPullParser mParser) {

        mContext = ctx;
        ContentValues values = null;
        conResolver = ctx.getContentResolver();
        deleteAllSMS(ctx);

        // A parse error is logged inside getSmsItemsFromXml. Whatever items were collected before
        // the error are still imported.
        smsItems = getSmsItemsFromXml(mParser);

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        if (ZLogger.isDebug)
            Log.d(LOG_TAG, "(importSMS-2) after smsItems");

        for (SmsItem sms : smsItems) {
            values = new ContentValues();
            values.put("address", sms.getAddress());

            values.put("person", sms.getPerson().equals("") ? null : sms.getPerson());
            values.put("date", sms.getDate());
            values.put("protocol", sms.getProtocol().equals("") ? null : sms.getProtocol());
            values.put("read", sms.getRead());
            values.put("status", sms.getStatus());
            values.put("type", sms.getType());
            values.put("reply_path_present", sms.getReply_path_present().equals("") ? null : sms.getReply_path_present());
            values.put("body", sms.getBody());
            values.put("locked", sms.getLocked());
            values.put("error_code", sms.getError_code());
            values.put("seen", sms.getSeen());

            ContentProviderOperation tmpres = ContentProviderOperation.newInsert(Uri.parse("content://sms")).withValues(values).build();
            operations.add(tmpres);
        }

        ContentProviderResult[] results = new ContentProviderResult[0];
        try {
            if (!operations.isEmpty())
                results = mContext.getContentResolver().applyBatch("sms", operations);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
            return false;
        } catch (OperationApplicationException e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
            return false;
        }
        if (ZLogger.isDebug)
            Log.d(LOG_TAG, "(importSMS-2) applyBatch end");

        // Records the inserted row URIs in the same smscount and smsN layout as the URI overload,
        // so DeleteLastImportedSms works after either one.
        SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(mContext);
        editor.putInt("smscount", results.length);
        for (int i = 0;i < results.length;i++) {
            editor.putString("sms" + i, results[i].uri.toString());
        }
        editor.apply();

        if (ZLogger.isDebug)
            Log.d(LOG_TAG, "(importSMS-2) SMS write :" + results.length);

        return true;
    }

    /**
     * Queries the sent box for each message's thread_id and deletes that whole conversation.
     * Received-only threads survive, while threads holding both sent and received messages are
     * removed entirely. Errors are logged and swallowed.
     */
    public void deleteAllSMS(Context context) {
        Cursor c = null;
        try {
            ContentResolver CR = context.getContentResolver();

            Uri uriSms = Uri.parse("content://sms/sent");
            c = CR.query(uriSms, new String[] { "_id", "thread_id" }, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    long threadId = c.getLong(1);
                    // Several sent messages in one thread lead to repeated deletes of the same
                    // conversation URI. The later ones have nothing left to remove.
                    CR.delete(Uri.parse("content://sms/conversations/" + threadId), null, null);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Undoes the last import by deleting each row URI saved under the smsN keys, all in one batch.
     * The count is reset to 0 even when the batch throws, so a failed delete is not retried.
     */
    public void DeleteLastImportedSms() {
        SharedPreferences settings = SharedPreferencesHelper.getInstance(mContext);
        if (settings != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // With no prior import the count defaults to 0, so no operations are built and no
            // batch is sent.
            int count = settings.getInt("smscount", 0);
            String uri = null;
            for (int i = 0;i < count;i++) {
                uri = settings.getString("sms" + i, null);
                // Keys that are missing are skipped, so a partly written record still removes the
                // rows that were recorded.
                if (uri != null) {
                    operations.add(ContentProviderOperation.newDelete(Uri.parse(uri)).build());
                }
            }

            try {
                if (!operations.isEmpty()) {
                    if (ZLogger.isDebug)
                        Log.d(LOG_TAG, "(DeleteLastImportedSms) applyBatch start");
                    mContext.getContentResolver().applyBatch("sms", operations);
                    if (ZLogger.isDebug)
                        Log.d(LOG_TAG, "(DeleteLastImportedSms) applyBatch end");
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, Utils.getStackTrace(e));
            } catch (OperationApplicationException e) {
                Log.e(LOG_TAG, Utils.getStackTrace(e));
            }

            SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(mContext);
            editor.putInt("smscount", 0).apply();
        }
    }

    /**
     * Returns the parsed items, or null when the file is missing or the read fails. An item
     * element with no attributes is still added to the list.
     */
    public List<SmsItem> getSmsItemsFromXml(Uri uri) {

        FileInputStream fis = null;

        XmlPullParser parser = Xml.newPullParser();
        String entryPath;
        // Without a URI it reads message.xml from the exportSms folder on external storage.
        // Otherwise the URI's path component is opened as a local file.
        if (uri == null)
            entryPath = Environment.getExternalStorageDirectory() + "/exportSms/message.xml";
        else
            entryPath = uri.getPath();
        File xmlFile = new File(entryPath);
        if (!xmlFile.exists()) {
            if (ZLogger.isDebug)
                Log.d(LOG_TAG, "(getSmsItemsFromXml) file not exists :" + entryPath);
            return null;
        }
        try {
            fis = new FileInputStream(xmlFile);
            // The input is decoded as UTF-8 no matter what encoding the XML declaration names.
            parser.setInput(fis, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) { // 解析到什么時候
                switch (eventType) {
                    // initial the variable when begin to parse
                    case XmlPullParser.START_DOCUMENT:
                        // The list is created only when the START_DOCUMENT event is seen. A
                        // freshly opened parser always reports that event first.
                        smsItems = new ArrayList<SmsItem>();
                        break;

                    case XmlPullParser.START_TAG:
                        // Only elements named item become messages. Wrapping elements are passed
                        // over, so item elements at any depth are collected.
                        if ("item".equals(parser.getName())) {
                            SmsItem sms = new SmsItem();

                            sms.setAddress(parser.getAttributeValue(null, "address"));
                            sms.setPerson(parser.getAttributeValue(null, "person"));
                            sms.setDate(parser.getAttributeValue(null, "date"));
                            sms.setProtocol(parser.getAttributeValue(null, "protocol"));
                            sms.setRead(parser.getAttributeValue(null, "read"));
                            sms.setStatus(parser.getAttributeValue(null, "status"));
                            sms.setType(parser.getAttributeValue(null, "type"));
                            sms.setReply_path_present(parser.getAttributeValue(null, "reply_path_present"));
                            sms.setLocked(parser.getAttributeValue(null, "locked"));
                            sms.setError_code(parser.getAttributeValue(null, "error_code"));
                            sms.setSeen(parser.getAttributeValue(null, "seen"));
                            // nextText reads the element's text content and leaves the parser on
                            // the matching END_TAG. The next() call below then moves past the
                            // item. Example: <item address="5550100">Hi</item> gives a body of
                            // "Hi".
                            sms.setBody(parser.nextText());

                            smsItems.add(sms);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
            return null;
        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
            return null;
        } finally {
            // Closed in finally, so the stream is released on both the success and error paths.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, Utils.getStackTrace(e));
                }
            }
        }

        return smsItems;
    }

    /**
     * The parser must sit at START_DOCUMENT. Otherwise no new list is made, and items are added to
     * the list left in smsItems by the previous call. Errors are logged, and the items collected
     * so far are returned instead of null.
     */
    public List<SmsItem> getSmsItemsFromXml(XmlPullParser mParser) {

        XmlPullParser parser = mParser;

        try {

            int eventType = parser.getEventType();
            // Walks the events until the end of the document, in the same way as the URI overload.
            while (eventType != XmlPullParser.END_DOCUMENT) { // 解析到什麼時候
                switch (eventType) {
                    // initial the variable when begin to parse
                    case XmlPullParser.START_DOCUMENT:
                        smsItems = new ArrayList<SmsItem>();
                        break;

                    case XmlPullParser.START_TAG:
                        if ("item".equals(parser.getName())) {
                            SmsItem sms = new SmsItem();
                            sms.setAddress(parser.getAttributeValue(null, "address"));
                            sms.setPerson(parser.getAttributeValue(null, "person"));
                            sms.setDate(parser.getAttributeValue(null, "date"));
                            sms.setProtocol(parser.getAttributeValue(null, "protocol"));
                            sms.setRead(parser.getAttributeValue(null, "read"));
                            sms.setStatus(parser.getAttributeValue(null, "status"));
                            sms.setType(parser.getAttributeValue(null, "type"));
                            sms.setReply_path_present(parser.getAttributeValue(null, "reply_path_present"));
                            sms.setLocked(parser.getAttributeValue(null, "locked"));
                            sms.setError_code(parser.getAttributeValue(null, "error_code"));
                            sms.setSeen(parser.getAttributeValue(null, "seen"));
                            sms.setBody(parser.nextText());

                            smsItems.add(sms);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
        } catch (IOException e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
        }

        // Returns the shared field itself, so the caller and later imports share the same list
        // object.
        return smsItems;
    }
}
