/*
 * Static wrapper around one private SharedPreferences file named "GCMSettings", with one shared
 * Editor used for every write. init must first succeed with a non-null Context, because every
 * other method dereferences mSettings or mEditor. Each write is committed synchronously as soon as
 * it is made.
 */
package com.teltario.gcmc.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class GCMSettings {
	private static String GCM_SETTINGS = "GCMSettings";
	public static String PROPERTY_GCM_TOKEN = "GCM_TOKEN";
	public static String PROPERTY_APK_VERSION_NAME = "APK_VERSION_NAME";
	public static String PROPERTY_APK_VERSION_CODE = "PK_VERSION_CODE";
	private static SharedPreferences mSettings = null;
	private static SharedPreferences.Editor mEditor = null;
	private static boolean alreadyInit = false;
	
	/**
	 * Only the first call with a non-null context takes effect; later calls keep the existing
	 * preferences and editor.
	 */
	static public void init( Context context ){
		if( mSettings == null && context != null ){
			mSettings = context.getSharedPreferences(
					GCM_SETTINGS, Context.MODE_PRIVATE);
			mEditor = mSettings.edit();
			alreadyInit = true;
		}
	}
	
	public static boolean isAlreadyInit() {
		return alreadyInit;
	}

	static public boolean contains( String key ){
		if( key == null || key.length() == 0 )
			return false;
		return mSettings.contains(key);
	}
	
	/**
	 * Unlike the other methods, this does not check the key before removing it.
	 */
	static public void remove( String key ){
		mEditor.remove(key);
		mEditor.commit();
	}
	
	static public Map<String, ?> getAll(){
		return mSettings.getAll();
	}
	
	/**
	 * With a null or empty key, each getter returns a fixed value instead of defValue: "" here, -1
	 * or -1f for numbers, and false for booleans.
	 */
	static public String getString(String key, String defValue) {
		if( key == null || key.length() == 0 )
			return "";
		return mSettings.getString(key, defValue);
	}
	
	static public int getInt(String key, int defValue) {
		if( key == null || key.length() == 0 )
			return -1;
		return mSettings.getInt(key, defValue);
	}
	
	static public float getFloat(String key, float defValue) {
		if( key == null || key.length() == 0 )
			return -1f;
		return mSettings.getFloat(key, defValue);
	}
	
	static public boolean getBoolean(String key, boolean defValue) {
		if( key == null || key.length() == 0 )
			return false;
		return mSettings.getBoolean(key, defValue);
	}
	
	static public long getLong(String key,long defValue) {
		if( key == null || key.length() == 0 )
			return -1;
		return mSettings.getLong(key, defValue);
	}
	
	/**
	 * Null or empty values are silently skipped, so an empty string is never stored and any
	 * existing value stays as it was.
	 */
	static public void putString(String key, String value ){
		if( key == null || key.length() == 0 || value == null || value.length() == 0 )
			return;
		mEditor.putString( key, value);
		mEditor.commit();
	}
	
	static public void putInt(String key, int value ){
		if( key == null || key.length() == 0 )
			return;
		mEditor.putInt( key, value);
		mEditor.commit();
	}
	
	static public void putFloat(String key, float value ){
		if( key == null || key.length() == 0 )
			return;
		mEditor.putFloat( key, value);
		mEditor.commit();
	}
	
	static public void putBoolean(String key, boolean value ){
		if( key == null || key.length() == 0 )
			return;
		mEditor.putBoolean( key, value);
		mEditor.commit();
	}
	
	static public void putLong(String key, long value ){
		if( key == null || key.length() == 0 )
			return;
		mEditor.putLong( key, value);
		mEditor.commit();
	}

}
