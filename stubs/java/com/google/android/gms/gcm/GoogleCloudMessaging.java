/*
 * Stand-in for Google Play services GCM (not served in a public registry): only the member the
 * app calls. Part of stubs/, not of the app.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** Scope of the token that GCM messages are sent with. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
