/*
 * Turns each finished VCardEntry into one applyBatch call on the contacts provider. The batch
 * holds an insert into RawContacts, carrying account name and type when the entry has an account,
 * followed by one Data insert per row. Each Data insert is linked to the new raw contact through a
 * back reference to result 0. A batch that throws is logged and skipped, so getAllRecordUris lists
 * raw contacts only for entries whose batch succeeded.
 */
package com.teltario.vcard;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;

/**
 * Writes each VCardEntry to the contacts provider, one batch per contact (the raw contact, then
 * its data rows), and keeps the URI of every raw contact it created.
 */
public class VCardEntryCommitter {

    private static final String LOG_TAG = "LiveDemoService3:VCardEntryCommitter";

    private final ContentResolver mResolver;
    private final ArrayList<Uri> mCreatedUris = new ArrayList<Uri>();

    public VCardEntryCommitter(ContentResolver resolver) {
        mResolver = resolver;
    }

    public void onEntryCreated(VCardEntry entry) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder raw = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
        if (entry.account != null) {
            raw.withValue(RawContacts.ACCOUNT_NAME, entry.account.name);
            raw.withValue(RawContacts.ACCOUNT_TYPE, entry.account.type);
        }
        ops.add(raw.build());
        for (ContentValues row : entry.rows) {
            // The back reference fills RAW_CONTACT_ID with the id returned by operation 0, the raw
            // contact insert added first.
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(row)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0).build());
        }
        try {
            ContentProviderResult[] results = mResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            // results[0] is the result of that first raw contact insert.
            mCreatedUris.add(results[0].uri);
        } catch (Exception e) {
            Log.e(LOG_TAG, "(onEntryCreated) " + e);
        }
    }

    public ArrayList<Uri> getAllRecordUris() {
        // Returns the internal list itself, so later entries keep being added to the list a caller
        // already holds.
        return mCreatedUris;
    }
}
