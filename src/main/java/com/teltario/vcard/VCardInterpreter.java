package com.teltario.vcard;

/**
 * Receives what a VCardParser reads: the start and end of the whole input, of each entry, and
 * every property of an entry.
 */
public interface VCardInterpreter {

    void onVCardStarted();

    void onEntryStarted();

    void onPropertyCreated(VCardProperty property);

    void onEntryEnded();

    void onVCardEnded();
}
