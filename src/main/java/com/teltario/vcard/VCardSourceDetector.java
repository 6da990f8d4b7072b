/*
 * Estimates the source as an interpreter: onPropertyCreated is the only callback with an effect,
 * and the getters read the result after a parse.
 */
package com.teltario.vcard;

/**
 * Estimates the type (the highest VERSION seen) and the charset (the first CHARSET parameter,
 * UTF-8 without one) of a parse.
 */
public class VCardSourceDetector implements VCardInterpreter {

    public static final int TYPE_V21 = 1;
    public static final int TYPE_V30 = 2;

    private int mType = TYPE_V21;
    private String mCharset = null;

    public int getEstimatedType() {
        return mType;
    }

    public String getEstimatedCharset() {
        return mCharset == null ? "UTF-8" : mCharset;
    }

    @Override
    public void onVCardStarted() {
    }

    @Override
    public void onEntryStarted() {
    }

    @Override
    public void onPropertyCreated(VCardProperty property) {
        // The type only moves up: once a VERSION of 3.0 is seen it stays TYPE_V30, and a file with
        // no VERSION stays TYPE_V21.
        if (property.name.equals("VERSION") && "3.0".equals(property.getValue().trim())) {
            mType = TYPE_V30;
        }
        // The first CHARSET parameter wins, already upper-cased by VCardProperty.addParam.
        if (mCharset == null && !property.getParam("CHARSET").isEmpty()) {
            mCharset = property.getParam("CHARSET").get(0);
        }
    }

    @Override
    public void onEntryEnded() {
    }

    @Override
    public void onVCardEnded() {
    }
}
