/*
 * Dumps every row of the device SMS provider into message.xml in an exportSms folder on external
 * storage. xmlStart opens the file and writes the XML header and the sms root tag. createXml then
 * queries the provider and writes one item element per message. Its finally block closes the root,
 * ends the document and closes the stream. The serializer and output stream are fields shared by
 * the two methods, so xmlStart must run before any item is written; createXml calls it itself.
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

public class ExportSmsXml
{
    private static final String LOG_TAG = "LiveDemoService3:ExportSmsXml";
    public static final String SMS_URI_ALL = "content://sms/";
    /**
     * Opened by xmlStart and closed only in the finally block of createXml.
     */
    private FileOutputStream outStream = null;
    Context context;
    private XmlSerializer serializer;

    public ExportSmsXml(Context context)
    {
        this.context = context;
    }

    public void xmlStart()
    {
        // mkdirs also creates missing parent folders; its result is not checked, so a folder that
        // could not be made surfaces as an exception from the FileOutputStream below.
        String path = Environment.getExternalStorageDirectory().getPath() + "/exportSms";
        File saveFileFolder = new File(path);
        if (!saveFileFolder.exists()) {
            saveFileFolder.mkdirs();
        }

        File myFile = new File(path, "message.xml");
        try {
            // Opening the stream this way truncates an existing message.xml, so each export
            // replaces the previous file.
            this.outStream = new FileOutputStream(myFile);
            this.serializer = Xml.newSerializer();
            this.serializer.setOutput(this.outStream, "UTF-8");
            this.serializer.startDocument("UTF-8", true);
            this.serializer.startTag(null, "sms");
        }
        catch (Exception e) {
            // Failures are only logged; if the stream could not be opened, the serializer
            // assignment is never reached, and createXml checks the serializer to decide whether
            // to go on.
            Log.e(LOG_TAG, Utils.getStackTrace(e));
        }
    }

    public boolean createXml()
            throws Exception
    {
        xmlStart();
        // Stops before querying when xmlStart left no serializer.
        if (this.serializer == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            ContentResolver cr = this.context.getContentResolver();
            // Eleven of these columns become attributes of each item element; body becomes its
            // text content instead.
            String[] projection = { "address", "person", "date", "protocol", "read", "status", "type", "reply_path_present", "body", "locked", "error_code", "seen" };

            Uri uri = Uri.parse(SMS_URI_ALL);
            // Items are written in ascending _id order.
            cursor = cr.query(uri, projection, null, null, "_id asc");
            // An empty result returns false, but the finally block still runs, so the file ends up
            // holding an sms element with no items.
            if (!cursor.moveToFirst()) {
                return false;
            }
            do
            {
                String address = cursor.getString(cursor
                        .getColumnIndex("address"));
                // Each column is read as a string and a null becomes an empty string, so every
                // item carries all eleven attributes; a row whose address is null is written with
                // address="".
                if (address == null) {
                    address = "";
                }

                String person = cursor.getString(cursor
                        .getColumnIndex("person"));
                if (person == null) {
                    person = "";
                }

                String date = cursor.getString(cursor
                        .getColumnIndex("date"));
                if (date == null) {
                    date = "";
                }

                String protocol = cursor.getString(cursor
                        .getColumnIndex("protocol"));
                if (protocol == null) {
                    protocol = "";
                }

                String read = cursor.getString(cursor
                        .getColumnIndex("read"));
                if (read == null) {
                    read = "";
                }

                String status = cursor.getString(cursor
                        .getColumnIndex("status"));
                if (status == null) {
                    status = "";
                }

                String type = cursor.getString(cursor
                        .getColumnIndex("type"));
                if (type == null) {
                    type = "";
                }

                String reply_path_present = cursor.getString(cursor
                        .getColumnIndex("reply_path_present"));
                if (reply_path_present == null) {
                    reply_path_present = "";
                }

                String body = cursor.getString(cursor
                        .getColumnIndex("body"));
                if (body == null) {
                    body = "";
                }

                String locked = cursor.getString(cursor
                        .getColumnIndex("locked"));
                if (locked == null) {
                    locked = "";
                }

                String error_code = cursor.getString(cursor
                        .getColumnIndex("error_code"));
                if (error_code == null) {
                    error_code = "";
                }

                String seen = cursor.getString(cursor
                        .getColumnIndex("seen"));
                if (seen == null) {
                        seen = "";
                }

                this.serializer.startTag(null, "item");
                this.serializer.attribute(null, "address", address);
                this.serializer.attribute(null, "person", person);
                this.serializer.attribute(null, "date", date);
                this.serializer.attribute(null, "protocol", protocol);
                this.serializer.attribute(null, "read", read);
                this.serializer.attribute(null, "status", status);
                this.serializer.attribute(null, "type", type);
                this.serializer.attribute(null, "reply_path_present", reply_path_present);
                this.serializer.attribute(null, "locked", locked);
                this.serializer.attribute(null, "error_code", error_code);
                this.serializer.attribute(null, "seen", seen);
                // The serializer escapes characters such as < and & in the body text.
                this.serializer.text(body);
                this.serializer.endTag(null, "item");
            }while (cursor.moveToNext());
        }
        catch (SQLiteException e) {
            // Only SQLiteException is turned into false; any other exception, for example one from
            // the serializer, reaches the caller after the finally block runs.
            Log.e(LOG_TAG, Utils.getStackTrace(e));
            return false;

        } finally {
            // Runs on the empty-cursor return, the SQLiteException return and normal completion
            // alike, ending the root tag and the document before the file is closed.
            if (null != cursor)
                cursor.close();
            try {
                this.serializer.endTag(null, "sms");
                this.serializer.endDocument();
                this.outStream.flush();
            } finally {
                this.outStream.close();
            }
        }
        return true;
    }
}
