package com.teltario.vcard;

/**
 * Reads vCard 3.0 entries, and leniently the 2.1 entries a 3.0 file may hold beside them.
 */
public class VCardParser_V30 extends VCardParser {

    public VCardParser_V30() {
        this(VCardSourceDetector.TYPE_V30);
    }

    public VCardParser_V30(int vcardType) {
        super(vcardType);
    }

    @Override
    protected boolean isVersionSupported(String version) {
        return "3.0".equals(version) || "2.1".equals(version);
    }
}
