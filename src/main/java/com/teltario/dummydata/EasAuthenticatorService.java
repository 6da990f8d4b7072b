/*
 * Holds the option key strings used for account username, password and the email, calendar and
 * contacts sync switches.
 */
package com.teltario.dummydata;

public interface EasAuthenticatorService {

    // Option keys
    static final String OPTIONS_USERNAME = "username";
    static final String OPTIONS_PASSWORD = "password";
    static final String OPTIONS_EMAIL_SYNC_ENABLED = "email";
    static final String OPTIONS_CALENDAR_SYNC_ENABLED = "calendar";
    static final String OPTIONS_CONTACTS_SYNC_ENABLED = "contacts";

}
