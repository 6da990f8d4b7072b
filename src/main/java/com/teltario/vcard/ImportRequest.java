/*
 * Carries one import job as public final fields set once in the constructor: the target account,
 * the source as bytes and a URI with a display name, and the type, charset, version and entry
 * count estimated beforehand.
 */
package com.teltario.vcard;

import android.accounts.Account;
import android.net.Uri;

/**
 * What a pre-parse found out about one vCard source before it is imported.
 */
public class ImportRequest {

    public final Account account;
    public final byte[] data;
    public final Uri uri;
    public final String displayName;
    public final int estimatedVCardType;
    public final String estimatedCharset;
    public final int vcardVersion;
    public final int entryCount;

    /**
     * The constructor's estimatedType is stored in estimatedVCardType. The byte array reference is
     * kept as given, so the caller and the request share one array.
     */
    public ImportRequest(Account account, byte[] data, Uri uri, String displayName, int estimatedType,
            String estimatedCharset, int vcardVersion, int entryCount) {
        this.account = account;
        this.data = data;
        this.uri = uri;
        this.displayName = displayName;
        this.estimatedVCardType = estimatedType;
        this.estimatedCharset = estimatedCharset;
        this.vcardVersion = vcardVersion;
        this.entryCount = entryCount;
    }
}
