package com.teltario.vcard.exception;

/**
 * A vCard that begins inside another one.
 */
public class VCardNestedException extends VCardException {

    private static final long serialVersionUID = 1L;

    public VCardNestedException(String message) {
        super(message);
    }
}
