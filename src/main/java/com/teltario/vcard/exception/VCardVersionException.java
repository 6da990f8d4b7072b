package com.teltario.vcard.exception;

/**
 * A vCard whose VERSION the parser does not read; the caller may try another parser.
 */
public class VCardVersionException extends VCardException {

    private static final long serialVersionUID = 1L;

    public VCardVersionException(String message) {
        super(message);
    }
}
