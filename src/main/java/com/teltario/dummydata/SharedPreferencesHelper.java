/*
 * Caches one private SharedPreferences file named ImportingRecords, and one Editor for it, in
 * static fields created lazily under the class lock.
 */
package com.teltario.dummydata;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper
{
    public static final String SHAREDPREFERNCES_NAME = "ImportingRecords";
    private static SharedPreferences settings = null;
    private static SharedPreferences.Editor editor = null;


    /**
     * The context from the first call creates the cache; later calls get the same object whatever
     * context they pass.
     */
    public static synchronized SharedPreferences getInstance(Context context) {
        if (settings == null) {
            settings = context.getSharedPreferences(SHAREDPREFERNCES_NAME, Context.MODE_PRIVATE);
        }
        return settings;
    }

    public static synchronized SharedPreferences.Editor getEditor(Context context)
    {
        if (settings == null) {
            settings = context.getSharedPreferences(SHAREDPREFERNCES_NAME, Context.MODE_PRIVATE);
        }
        // Every caller shares this one Editor, so changes left uncommitted by one caller are saved
        // by whichever caller commits next.
        if (editor == null) {
            editor = settings.edit();
        }
        return editor;
    }
}
