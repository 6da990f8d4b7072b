/*
 * Acts as the VCardInterpreter that turns parser callbacks into contact data. onEntryStarted opens
 * a VCardEntry for the account, onPropertyCreated maps known properties to data rows of that
 * entry, and onEntryEnded stores it. onVCardEnded passes each stored entry to each registered
 * committer in registration order and then clears the list. The parser skips onVCardEnded after an
 * error, so a parse that fails partway commits none of its entries. onVCardStarted also clears, so
 * one constructor can be reused for several parses.
 */
package com.teltario.vcard;

import android.accounts.Account;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a VCardEntry from each parsed entry (name, phones, e-mails, organization, title,
 * addresses, notes) and hands all of them to the committers once the whole input parsed, so a
 * failed parse commits nothing.
 */
public class VCardEntryConstructor implements VCardInterpreter {

    private final int mVCardType;
    private final Account mAccount;
    private final String mCharset;
    private final List<VCardEntryCommitter> mHandlers = new ArrayList<VCardEntryCommitter>();
    private final List<VCardEntry> mEntries = new ArrayList<VCardEntry>();
    private VCardEntry mCurrent;

    public VCardEntryConstructor(int vcardType, Account account, String charset) {
        mVCardType = vcardType;
        mAccount = account;
        mCharset = charset;
    }

    public void addEntryHandler(VCardEntryCommitter handler) {
        mHandlers.add(handler);
    }

    /** Drops the entries built so far. */
    public void clear() {
        mEntries.clear();
        mCurrent = null;
    }

    @Override
    public void onVCardStarted() {
        clear();
    }

    @Override
    public void onEntryStarted() {
        mCurrent = new VCardEntry(mAccount);
    }

    @Override
    public void onPropertyCreated(VCardProperty property) {
        // values holds the ';'-separated parts and types holds the upper-cased TYPE parameters.
        // Property names with no case below fall through to default and are dropped.
        List<String> v = property.values;
        List<String> types = property.getParam("TYPE");
        switch (property.name) {
            case "N": {
                ContentValues row = mCurrent.row(StructuredName.CONTENT_ITEM_TYPE);
                // N parts follow the vCard order family;given;middle;prefix;suffix, and empty
                // parts are skipped, so "N:Smith;John;;;" stores only the family and given name. N
                // and FN write into the one StructuredName row of the entry.
                String[] keys = { StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
                        StructuredName.PREFIX, StructuredName.SUFFIX };
                for (int i = 0; i < keys.length && i < v.size(); i++) {
                    if (!v.get(i).isEmpty()) {
                        row.put(keys[i], v.get(i));
                    }
                }
                break;
            }
            case "FN":
                mCurrent.row(StructuredName.CONTENT_ITEM_TYPE).put(StructuredName.DISPLAY_NAME, property.getValue());
                break;
            case "TEL": {
                ContentValues row = mCurrent.newRow(Phone.CONTENT_ITEM_TYPE);
                row.put(Phone.NUMBER, property.getValue());
                // The first match wins in the order CELL, WORK, HOME: "TEL;WORK;CELL" becomes
                // TYPE_MOBILE, and a TEL with none of these types becomes TYPE_OTHER.
                row.put(Phone.TYPE, types.contains("CELL") ? Phone.TYPE_MOBILE : types.contains("WORK")
                        ? Phone.TYPE_WORK : types.contains("HOME") ? Phone.TYPE_HOME : Phone.TYPE_OTHER);
                break;
            }
            case "EMAIL": {
                ContentValues row = mCurrent.newRow(Email.CONTENT_ITEM_TYPE);
                row.put(Email.ADDRESS, property.getValue());
                row.put(Email.TYPE, types.contains("WORK") ? Email.TYPE_WORK
                        : types.contains("HOME") ? Email.TYPE_HOME : Email.TYPE_OTHER);
                break;
            }
            case "ORG":
                // ORG and TITLE share one Organization row. Only the first ORG part is kept, so
                // "ORG:Acme;Sales" stores the company "Acme".
                mCurrent.row(Organization.CONTENT_ITEM_TYPE).put(Organization.COMPANY, property.getValue());
                break;
            case "TITLE":
                mCurrent.row(Organization.CONTENT_ITEM_TYPE).put(Organization.TITLE, property.getValue());
                break;
            case "ADR": {
                ContentValues row = mCurrent.newRow(StructuredPostal.CONTENT_ITEM_TYPE);
                // ADR parts are PO box, extended address, street, city, region, postal code and
                // country, and the null key drops the extended address. Each ADR, TEL, EMAIL and
                // NOTE gets its own new row, so repeats are all kept.
                String[] keys = { StructuredPostal.POBOX, null, StructuredPostal.STREET, StructuredPostal.CITY,
                        StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY };
                for (int i = 0; i < keys.length && i < v.size(); i++) {
                    if (keys[i] != null && !v.get(i).isEmpty()) {
                        row.put(keys[i], v.get(i));
                    }
                }
                break;
            }
            case "NOTE":
                mCurrent.newRow(Note.CONTENT_ITEM_TYPE).put(Note.NOTE, property.getValue());
                break;
            default:
                break;
        }
    }

    @Override
    public void onEntryEnded() {
        mEntries.add(mCurrent);
        mCurrent = null;
    }

    @Override
    public void onVCardEnded() {
        for (VCardEntry entry : mEntries) {
            for (VCardEntryCommitter handler : mHandlers) {
                handler.onEntryCreated(entry);
            }
        }
        // Clearing here keeps a later onVCardEnded from handing the same entries to the committers
        // again.
        mEntries.clear();
    }
}
