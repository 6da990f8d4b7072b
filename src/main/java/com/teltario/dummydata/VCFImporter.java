/*
 * Imports vCard data into the device contacts provider and records the URIs of what it inserted so
 * they can be removed later. ImportVCF first calls constructImportRequest, which parses the source
 * once with counter and detector interpreters to settle the version, type, charset and entry
 * count. It then reopens the source and hands it to readOneVCard, which parses it into a
 * VCardEntryConstructor feeding a VCardEntryCommitter. The committer's URIs are saved to shared
 * preferences under "count" and "contract<i>", and DeleteLastImport reads those keys back to
 * delete the same records. The single shared instance keeps the context, account and current
 * parser in fields, so ImportVCF sets the context and account before its helpers read them.
 */
package com.teltario.dummydata;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;
import com.teltario.vcard.ImportRequest;
import com.teltario.vcard.VCardEntryCommitter;
import com.teltario.vcard.VCardEntryConstructor;
import com.teltario.vcard.VCardEntryCounter;
import com.teltario.vcard.VCardInterpreter;
import com.teltario.vcard.VCardParser;
import com.teltario.vcard.VCardParser_V21;
import com.teltario.vcard.VCardParser_V30;
import com.teltario.vcard.VCardSourceDetector;
import com.teltario.vcard.exception.VCardException;
import com.teltario.vcard.exception.VCardNestedException;
import com.teltario.vcard.exception.VCardNotSupportedException;
import com.teltario.vcard.exception.VCardVersionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class VCFImporter {
    static final String LOG_TAG = "LiveDemoService3:VCFImporter";

    /**
     * Version codes for readOneVCard; 0 means try V21 first and then V30.
     */
    static final int VCARD_VERSION_AUTO_DETECT = 0;
    static final int VCARD_VERSION_V21 = 1;
    static final int VCARD_VERSION_V30 = 2;

    /**
     * Parser currently in use; it is replaced for the detection pass and for each parse attempt,
     * and readOneVCard assigns it under the instance lock.
     */
    private VCardParser mVCardParser;

    private static VCFImporter vInstance = null;
    private Context mContext;
    private Account mAccount;

    /**
     * Lazily creates one shared instance; synchronized so two concurrent first calls cannot create
     * two.
     */
    public static synchronized VCFImporter getInstance() {
        if (vInstance == null)
            vInstance = new VCFImporter();
        return vInstance;
    }

    private VCFImporter() {

    }

    /**
     * Only stores the fields; ImportVCF overwrites both from its own arguments before any method
     * here reads them.
     */
    public void SetParam(Context context, Account account) {
        mContext = context;
        mAccount = account;
    }

    /**
     * Returns true only when readOneVCard parses the stream; the committed URIs are saved whether
     * or not it succeeded. Source precedence is a nonzero raw resource id, then requestUri, then
     * the request's byte data.
     */
    public synchronized boolean ImportVCF(int VCFfileId, Uri requestUri,
                                          String displayName, Context context, Account account, boolean bDeleteLastImport) {
        int id = VCFfileId;
        boolean successful;
        mContext = context;
        mAccount = account;

        // With no account given, a local device account is used so that later steps still have
        // one.
        if (mAccount == null) {
            mAccount = new Account("Device","asus.local.phone");
        }

        // Runs before any parsing, so with the flag set every raw contact the query returns is
        // removed even if the import that follows fails.
        if (bDeleteLastImport) deleteAllContactsInTurns(context);

        ContentResolver mResolver = mContext.getContentResolver();
        InputStream is = null;
        if (id != 0) {
            is = mContext.getResources().openRawResource(id);
        }

        ImportRequest request;
        try {
            // A failed detection pass ends the import with false before any entry is committed or
            // any preference written.
            request = constructImportRequest(is, requestUri,displayName);
        } catch (Exception e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
            return false;
        }

        if(ZLogger.isDebug) Log.d(LOG_TAG, "(ImportVCF) request end succefully");

        int[] possibleVCardVersions;
        // Example: a request version of 0 yields {1, 2}, so V21 is tried before V30; a version of
        // 2 yields {2} and only V30 is tried.
        if (request.vcardVersion == VCARD_VERSION_AUTO_DETECT) {
            possibleVCardVersions = new int[] { VCARD_VERSION_V21, VCARD_VERSION_V30 };
        } else {
            possibleVCardVersions = new int[] { request.vcardVersion };
        }

        final Uri uri = request.uri;
        final int estimatedVCardType = request.estimatedVCardType;
        final String estimatedCharset = request.estimatedCharset;
        final int entryCount = request.entryCount;
        final VCardEntryConstructor constructor =
                new VCardEntryConstructor(estimatedVCardType, request.account, estimatedCharset);
        // The committer writes each constructed entry through the resolver and collects the URIs
        // it inserted, read back below.
        final VCardEntryCommitter committer = new VCardEntryCommitter(mResolver);
        constructor.addEntryHandler(committer);

        // The first stream was consumed while detecting the version, so open the resource again
        is = null;
        if ( id != 0) {
            is = mContext.getResources().openRawResource(id);
        }

        try {
            successful = false;
            // The URI or byte-array fallback applies only when no raw resource was opened; with
            // none of the three sources, successful stays false.
            if (is == null) {
                if (uri != null) {
                    if(ZLogger.isDebug) Log.d(LOG_TAG, "(ImportVCF) start importing one vCard (Uri: " + uri + ")");
                    is = mResolver.openInputStream(uri);
                } else if (request.data != null) {
                    if(ZLogger.isDebug) Log.d(LOG_TAG, "(ImportVCF) start importing one vCard (byte[])");
                    is = new ByteArrayInputStream(request.data);
                }
            }
            if (is != null) {
                successful = readOneVCard(is, estimatedVCardType, estimatedCharset, constructor, possibleVCardVersions);
            }
        }catch (IOException e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
            successful = false;
        } finally {
            // readOneVCard has already closed the stream; any error from this second close is
            // swallowed.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if(ZLogger.isDebug) Log.d(LOG_TAG, "(ImportVCF) finally");
        }

        if(ZLogger.isDebug) {
            if (!successful)
                Log.d(LOG_TAG, "(ImportVCF) successful is false");
            else
                Log.d(LOG_TAG, "(ImportVCF) successful is true");
        }
        try
        {
            // Saved even after a failed parse, so entries committed before the failure can still
            // be removed by DeleteLastImport.
            ArrayList<Uri> contracturis = committer.getAllRecordUris();

            SharedPreferences.Editor mEditor = SharedPreferencesHelper.getEditor(mContext);
            // The new count replaces the old one; older contract keys past it stay stored but are
            // ignored because readers stop at count. Example: three URIs give count 3 and keys
            // contract0 to contract2.
            mEditor.putInt("count", contracturis.size());
            for (int i = 0; i < contracturis.size();i++) {
                mEditor.putString("contract" + i, contracturis.get(i).toString());
            }
            // apply writes asynchronously; any failure in this block is logged and does not change
            // the returned result.
            mEditor.apply();
            if(ZLogger.isDebug) Log.d(LOG_TAG, "(ImportVCF) Write :" + contracturis.size());
        } catch (Exception e) {
            Log.e(LOG_TAG, Utils.getStackTrace(e));
        }
        return successful;
    }

    public void deleteAllContacts(Context context){
        ContentResolver cr = context.getContentResolver();

        String where = ContactsContract.RawContacts._ID + " > 0";
        // Without the sync-adapter query parameter the contacts provider marks matching raw
        // contacts as deleted rather than removing the rows at once.
        cr.delete(Uri.parse(ContactsContract.RawContacts.CONTENT_URI.toString()), where, null);
    }

    public void deleteAllContactsInTurns(Context context) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Only the ids are read; each becomes its own delete operation on that raw contact's URI.
        Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts._ID }, null, null, null);

        if (c != null && c.moveToFirst()) {
            do {
                long rawContactsId = c.getLong(0);
                // The sync-adapter flag makes the provider remove the row outright instead of only
                // flagging it as deleted for a later sync.
                ContentProviderOperation op =
                        ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,rawContactsId)
                                .buildUpon()
                                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                                .build())
                                .build();
                ops.add(op);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }

        // All deletes go in one applyBatch call; failures are logged and not rethrown, so callers
        // cannot tell whether contacts remain.
        if (!ops.isEmpty()) {
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, Utils.getStackTrace(e));

            } catch (OperationApplicationException e) {
                Log.e(LOG_TAG,Utils.getStackTrace(e) );
            }
        }
    }

    /**
     * Deletes the URIs saved by the last ImportVCF, then resets count to 0 so a repeated call
     * deletes nothing.
     */
    public void DeleteLastImport(Context mContext){
        SharedPreferences mSharedPreferences =  SharedPreferencesHelper.getInstance(mContext);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        if(mSharedPreferences != null) {
            int count = mSharedPreferences.getInt("count", 0);
            for (int j = 0; j < count; j++) {
                String strUri = mSharedPreferences.getString("contract" + j, null);
                // Missing keys are skipped; for example count 3 with contract1 absent yields two
                // delete operations.
                if (strUri != null) {
                    ops.add(
                            ContentProviderOperation.newDelete(Uri.parse(strUri)
                                    .buildUpon()
                                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                                            "true")
                                    .build())
                                    .build());
                }
            }
            if (!ops.isEmpty()) {
                try {
                    mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, Utils.getStackTrace(e));

                } catch (OperationApplicationException e) {
                    Log.e(LOG_TAG, Utils.getStackTrace(e));
                }
            }
            SharedPreferences.Editor mEditor = SharedPreferencesHelper.getEditor(mContext);
            // The count is cleared with a synchronous commit even when the batch failed, so
            // records left undeleted are no longer tracked.
            mEditor.putInt("count", 0).commit();
            if(ZLogger.isDebug) Log.d(LOG_TAG, "Delete : "+ count);
        }
    }

    // Tries each candidate version in turn; any parse failure moves on to the next one
    private boolean readOneVCard(InputStream is, int vcardType, String charsetString,
                                 VCardInterpreter interpreter, final int[] possibleVCardVersions) {
        boolean successful = false;
        final int length = possibleVCardVersions.length;
        for (int i = 0; i < length; i++) {
            final int vcardVersion = possibleVCardVersions[i];
            try {
                // Before a retry the constructor is cleared so entries built during the failed
                // attempt are not kept.
                if (i > 0 && (interpreter instanceof VCardEntryConstructor)) {
                    ((VCardEntryConstructor) interpreter).clear();
                }
                // Guards the parser field; the lock is reentrant, so ImportVCF, which already
                // holds it, enters without blocking.
                synchronized (this) {
                    if (vcardVersion == VCARD_VERSION_V30) {
                        mVCardParser =  new VCardParser_V30(vcardType);
                    } else {
                        mVCardParser =  new VCardParser_V21(vcardType);
                    }
                }
                // The first version that parses without an exception ends the loop with true; each
                // caught exception only logs and moves on to the next version.
                mVCardParser.parse(is, interpreter);
                successful = true;
                break;
            } catch (IOException e) {
                Log.e(LOG_TAG, Utils.getStackTrace(e));
            } catch (VCardNestedException e) {
                Log.e(LOG_TAG, "(readOneVCard) Nested Exception is found.");
                Log.e(LOG_TAG, Utils.getStackTrace(e));
            } catch (VCardNotSupportedException e) {
                Log.e(LOG_TAG, Utils.getStackTrace(e));
            } catch (VCardVersionException e) {
                if (i == length - 1) {
                    Log.e(LOG_TAG, "(readOneVCard) Appropriate version for this vCard is not found.");
                } else {
                    Log.e(LOG_TAG, "(readOneVCard) We'll try the other (v30) version.");
                }
                Log.e(LOG_TAG, Utils.getStackTrace(e));
            } catch (VCardException e) {
                Log.e(LOG_TAG, Utils.getStackTrace(e));
            } finally {
                // The stream is closed after every attempt, whether the parse succeeded or threw.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, Utils.getStackTrace(e));
                    }
                }
            }
        }
        return successful;
    }

    /**
     * Detection pass: the whole source is parsed by a V21 parser feeding a counter and a source
     * detector; on a version mismatch it reopens from uri and repeats with V30. A second mismatch
     * becomes a VCardException thrown to ImportVCF.
     */
    private ImportRequest constructImportRequest(InputStream is,
                                                 Uri uri, String displayName)
            throws IOException, VCardException {
        final ContentResolver resolver = mContext.getContentResolver();

        VCardEntryCounter counter = null;
        VCardSourceDetector detector = null;
        int vcardVersion = VCARD_VERSION_V21;
        boolean shouldUseV30 = false;
        try {
            // A supplied stream, such as the raw resource ImportVCF passes, takes precedence over
            // uri.
            if (is == null) {
                is = resolver.openInputStream(uri);
            }

            mVCardParser = new VCardParser_V21();
            try {
                counter = new VCardEntryCounter();
                detector = new VCardSourceDetector();
                mVCardParser.addInterpreter(counter);
                mVCardParser.addInterpreter(detector);
                mVCardParser.parse(is);
            } catch (VCardVersionException e1) {
                try {
                    is.close();
                } catch (IOException e) {
                }

                // The retry reopens from uri because the first stream has been closed just above.
                shouldUseV30 = true;
                is = resolver.openInputStream(uri);
                mVCardParser = new VCardParser_V30();
                try {
                    counter = new VCardEntryCounter();
                    detector = new VCardSourceDetector();
                    mVCardParser.addInterpreter(counter);
                    mVCardParser.addInterpreter(detector);
                    mVCardParser.parse(is);
                } catch (VCardVersionException e2) {
                    throw new VCardException("vCard with unspported version.");
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Reached only when a pass finished; for example V21 rejecting and V30 succeeding
            // gives 2. A nested-structure exception skips this line, leaving the initial V21
            // value.
            vcardVersion = shouldUseV30 ? VCARD_VERSION_V30 : VCARD_VERSION_V21;
        } catch (VCardNestedException e) {
            Log.e(LOG_TAG, "(constructImportRequest) Nested Exception is found (it may be false-positive).");
            Log.e(LOG_TAG, Utils.getStackTrace(e));
        }

        // Estimated type, charset and entry count come from whichever detector and counter were
        // created last.
        return new ImportRequest(mAccount, null, uri, displayName, detector.getEstimatedType(),
                detector.getEstimatedCharset(), vcardVersion, counter.getCount());
    }
}
