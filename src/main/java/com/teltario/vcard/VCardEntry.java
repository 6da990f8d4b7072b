package com.teltario.vcard;

import android.accounts.Account;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact built from a vCard entry: its account and its data rows (each with its MIMETYPE).
 */
public class VCardEntry {

    public final Account account;
    public final List<ContentValues> rows = new ArrayList<ContentValues>();

    public VCardEntry(Account account) {
        this.account = account;
    }

    /** The row of this MIME type, created on first use (name and organization have one each). */
    ContentValues row(String mimeType) {
        for (ContentValues row : rows) {
            if (mimeType.equals(row.getAsString("mimetype"))) {
                return row;
            }
        }
        return newRow(mimeType);
    }

    ContentValues newRow(String mimeType) {
        ContentValues row = new ContentValues();
        row.put("mimetype", mimeType);
        rows.add(row);
        return row;
    }
}
