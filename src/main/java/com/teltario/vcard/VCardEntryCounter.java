/*
 * Counts entries by incrementing on each onEntryEnded, which the parser calls only at END:VCARD.
 * The count starts at zero and is not reset, so a counter reused across parses keeps adding.
 */
package com.teltario.vcard;

/**
 * Counts the entries of a parse.
 */
public class VCardEntryCounter implements VCardInterpreter {

    private int mCount = 0;

    public int getCount() {
        return mCount;
    }

    @Override
    public void onVCardStarted() {
    }

    @Override
    public void onEntryStarted() {
    }

    @Override
    public void onPropertyCreated(VCardProperty property) {
    }

    @Override
    public void onEntryEnded() {
        mCount++;
    }

    @Override
    public void onVCardEnded() {
    }
}
