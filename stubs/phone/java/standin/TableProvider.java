/*
 * Stand-in for the phone's contacts and SMS providers: plain SQLite tables that store
 * what they are given. Contacts ("com.android.contacts"): raw_contacts and data; deleting a raw
 * contact deletes its data rows. SMS ("sms"): one sms table; a message joins the thread of its
 * address; "sent" and "inbox" select by type, "conversations/N" is thread N. Part of stubs/.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public abstract class TableProvider extends ContentProvider {

    protected SQLiteDatabase db;

    /** Table, selection and arguments for a URI. */
    protected static final class Where {
        final String table;
        final String selection;
        final String[] args;

        Where(String table, String selection, String... args) {
            this.table = table;
            this.selection = selection;
            this.args = args;
        }
    }

    protected abstract Where where(Uri uri);

    protected static String and(String a, String b) {
        return a == null ? b : b == null ? a : "(" + a + ") AND (" + b + ")";
    }

    protected static String[] concat(String[] a, String[] b) {
        return b == null ? a : a == null ? b : DatabaseUtils.appendSelectionArgs(a, b);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Where w = where(uri);
        return db.query(w.table, projection, and(w.selection, selection), concat(w.args, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Where w = where(uri);
        long id = db.insert(w.table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where w = where(uri);
        return db.delete(w.table, and(w.selection, selection), concat(w.args, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Where w = where(uri);
        return db.update(w.table, values, and(w.selection, selection), concat(w.args, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the phone's contacts and SMS providers return MIME types for their
        // URIs.
        return null;
    }

    protected static String last(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 1 ? segments.get(1) : null;
    }

    public static class Contacts extends TableProvider {
        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                    + " deleted INTEGER DEFAULT 0)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                    + " mimetype TEXT");
            for (int i = 1; i <= 15; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            db.execSQL(data.append(")").toString());
            return true;
        }

        @Override
        protected Where where(Uri uri) {
            String table = uri.getPathSegments().get(0);
            String id = last(uri);
            return id == null ? new Where(table, null) : new Where(table, "_id = ?", id);
        }

        /**
         * Rows are removed outright, data rows first. The phone's contacts provider, when not
         * called as a sync adapter, only sets deleted to 1 on the raw contact and keeps the row.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            Where w = where(uri);
            if (w.table.equals("raw_contacts")) {
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
                        + (and(w.selection, selection) == null ? "1" : and(w.selection, selection)) + ")",
                        concat(w.args, selectionArgs));
            }
            return super.delete(uri, selection, selectionArgs);
        }
    }

    public static class Sms extends TableProvider {
        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person TEXT,"
                    + " date INTEGER, protocol INTEGER, read INTEGER, status INTEGER, type INTEGER,"
                    + " reply_path_present INTEGER, body TEXT, locked INTEGER, error_code INTEGER, seen INTEGER)");
            return true;
        }

        @Override
        protected Where where(Uri uri) {
            List<String> segments = uri.getPathSegments();
            String first = segments.isEmpty() ? "" : segments.get(0);
            switch (first) {
                case "":
                    return new Where("sms", null);
                case "inbox":
                    return new Where("sms", "type = 1");
                case "sent":
                    return new Where("sms", "type = 2");
                case "conversations":
                    return new Where("sms", "thread_id = ?", last(uri));
                default:
                    return new Where("sms", "_id = ?", first);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            long thread = DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ?"
                    + " LIMIT 1), IFNULL((SELECT MAX(thread_id) FROM sms), 0) + 1)",
                    new String[] { String.valueOf(values.getAsString("address")) });
            row.put("thread_id", thread);
            return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, row));
        }
    }
}
