package com.teltario.vcard.exception;

/**
 * A vCard with an encoding this reader does not support.
 */
public class VCardNotSupportedException extends VCardException {

    private static final long serialVersionUID = 1L;

    public VCardNotSupportedException(String message) {
        super(message);
    }
}
