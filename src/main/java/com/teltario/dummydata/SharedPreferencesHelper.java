package com.teltario.dummydata;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper
{
    public static final String SHAREDPREFERNCES_NAME = "ImportingRecords";
    private static SharedPreferences settings = null;
    private static SharedPreferences.Editor editor = null;


    public static synchronized SharedPreferences getInstance(Context context) {
        if (settings == null) {
            settings = context.getSharedPreferences("ImportingRecords", 0);
        }
        return settings;
    }

    public static synchronized SharedPreferences.Editor getEditor(Context context)
    {
        if (settings == null) {
            settings = context.getSharedPreferences("ImportingRecords", 0);
        }
        if (editor == null) {
            editor = settings.edit();
        }
        return editor;
    }
}
