/*
 * Restricts VCardParser to entries whose trimmed VERSION is exactly "2.1", so "2.10" or "3.0"
 * throws VCardVersionException. The no-argument constructor uses TYPE_V21 as the type.
 */
package com.teltario.vcard;

/**
 * Reads vCard 2.1 entries only.
 */
public class VCardParser_V21 extends VCardParser {

    public VCardParser_V21() {
        this(VCardSourceDetector.TYPE_V21);
    }

    public VCardParser_V21(int vcardType) {
        super(vcardType);
    }

    @Override
    protected boolean isVersionSupported(String version) {
        return "2.1".equals(version);
    }
}
