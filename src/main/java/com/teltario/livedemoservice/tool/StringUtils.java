package com.teltario.livedemoservice.tool;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

public class StringUtils {
	
	private static final String LOG_TAG = "LiveDemoSrv3:StringUtils";

	/**
	 * Iterator files list to check files is exist.
	 * @param vector
	 *            the files list.
	 * @param value
	 *            the check files.
	 * @return true if files is exits,otherwise false
	 * */
	public static boolean IsContainsTheValue(File[] vector, String value) {
		if (vector != null) {
			int size = vector.length;
			for (int i = 0; i < size; ++i) {
				String localFile = vector[i].getAbsolutePath();
				if (localFile.substring(localFile.lastIndexOf("/")).equals(
						value.substring(value.lastIndexOf("/"))))
					return true;
			}
		}
		return false;
	}
	/**
	 * @param version1
	 * @param version2
	 * @return   if(version1 >= version2) return 1 else return 2
	 * */
	public static int  CompareVersion(String version1,String version2){
		// Compares part by part and stops at the first part where version1 is smaller. For
		// example, "1.2.3" against "1.10.0" gives 2 because 2 < 10. A part that is not a number,
		// or version2 having fewer parts than version1, lands in a catch and gives 1. Extra parts
		// in version2 are ignored.
		int max = 1;
		if(version1.indexOf('.') == -1 && version2.indexOf('.') == -1){
			try{
				int value1 = Integer.valueOf(version1);
				int value2 = Integer.valueOf(version2);
				max = value1>= value2 ?1:2;
			}catch(Exception e){}
		}
		else {
			try{
				String[] value1 = version1.split("\\.");
				String[] value2 = version2.split("\\.");
				for(int i = 0 ;i < value1.length;++i){
					int number1 = Integer.valueOf(value1[i]);
					int number2 = Integer.valueOf(value2[i]);
					max = number1 >= number2 ? 1:2;
					if(max == 2)
						break;
				}
			}catch(Exception e){
				max = 1;
				ZLogger.e(LOG_TAG, e);
			}
		}
		return max;
	}
	
	/**
	 * <p>description: The complete package name may have a version number,so we need to compare it.</p>
	 * 
	 * @param name1 package name 
	 * @param name2 package name 
	 * */
	public static boolean isTwoPackageEqual(String name1,String name2){
		if (name1 == null || name2 ==null)
			return false;
		
		if (name1.equalsIgnoreCase(name2)){
			return true;
		}else if(name1.length() > name2.length()){
			// The longer name also counts as equal when dropping its last 6 characters leaves the
			// shorter one, ignoring case. For example, "com.abc123456" (13 chars) gives "com.abc".
			// The longer name needs at least 7 characters for this.
			if (name1.length() >= 7){
				String ss = name1.substring(0, name1.length()-6);
				if (ss.equalsIgnoreCase(name2))
					return true;
			}
		}else {
			if (name2.length() >= 7){
				String ss = name2.substring(0, name2.length()-6);
				if (ss.equalsIgnoreCase(name1))
					return true;
			}
		}
		return false;
	}

	public static String isHaveTheKey(List<String> comparedFilePackageNames,
			String filePackageName) {
		if ( filePackageName == null || comparedFilePackageNames == null ) {
			return null;
		}
		
		// Returns the first entry whose text before its first '_' equals filePackageName exactly,
		// case-sensitive. An entry without '_' is compared whole. For example, "com.a_1.0" matches
		// "com.a".
		for (String string : comparedFilePackageNames) {
			int index = string.indexOf('_');
			String string2;
			if ( index != -1 ) {
				string2 = string.substring(0, index);
			}else {
				string2 = string;
			}
			if ( filePackageName.equals(string2)) {
				return string;
			}
		}
		return null;
	}

	/**
	 * <p> A filename with at least two "_" must end with the current locale, e.g. "zh_TW". </p>
	 * @param filename the file name to check
	 * @return true if filename was that we need
	 * */
	public static boolean isNeedUpdateBaseLocal(String filename) {
		if (TextUtils.isEmpty(filename) ){
			return false;
		}
		
		// Names shorter than 5 characters, or with fewer than two '_', are accepted with no locale
		// check. Otherwise the last 5 characters must equal the locale string, e.g. "list_x_zh_TW"
		// under zh_TW.
		if (filename.length() >= 5  ){
			int size = 0 ;
			for (int i = 0; i < filename.length(); i++) {
				if ('_' == filename.charAt(i))
					++size;
			}
			if (size >= 2) {
				String lan = Locale.getDefault().toString();
				
				if("zh_TW".equals(lan)){
					String bnf = Build.DISPLAY;
					// On a zh_TW device whose Build.DISPLAY contains "_PadFone", the text between
					// the first '.' and "_PadFone" is the sku. For example, "1.WW_PadFone..."
					// gives "WW", and then the file must end in zh_HK instead. With no '.', index1
					// is 0 and the whole prefix is used.
					int modeIndex = bnf.indexOf("_PadFone");
					if(modeIndex != -1){
						String bn = bnf.substring(0,modeIndex);
						if(bn != null && bn.length() >= 2){
							int index1 = bn.indexOf('.') + 1;
							if(index1 == -1)
								index1 = 0;
							String sku = bn.substring(index1);
							if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(isNeedUpdateBaseLocal) sku = [" + sku + "]");
							if(sku != null && sku.equalsIgnoreCase("WW")){
								lan = "zh_HK";
								if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(isNeedUpdateBaseLocal) lan = [" + lan + "]");
							}
						}
					}
				}
				
				if (!filename.substring(filename.length() - 5).equals(lan))
					return false;
			}
		}

		return true;
	}
	
	/**
	 * Base64 of the MD5 of the three arguments joined with no separator, with '+' and '/' mapped
	 * to 'm' and 'f' and a trailing '=' or '==' removed. Returns null if MD5 is unavailable. A
	 * null argument is appended as "null".
	 */
	public static String getSecretPW(String languageAndCouuntry, String mSystemVersion, String mAppVersion) {
		String preEnc = new StringBuilder()
			.append(languageAndCouuntry)
			.append(mSystemVersion)
			.append(mAppVersion)
			.toString();
		
		String encryptedString = null;
		try {
			// Base64.DEFAULT ends the text with a line break, which would hide the padding.
			encryptedString = getHash(preEnc).trim();
		 	encryptedString = encryptedString.replace("+","m");
		 	encryptedString = encryptedString.replace("/","f");
		 	
		 	if(encryptedString.endsWith("==")){
		 		encryptedString = encryptedString.substring(0, encryptedString.length() - 2);
		 	}else if (encryptedString.endsWith("=")) {
		 		encryptedString = encryptedString.substring(0, encryptedString.length() - 1);
		 	}
		} catch (NoSuchAlgorithmException e) {
			ZLogger.e(LOG_TAG, e);
		}
		
		return encryptedString;
	}
	
	public static String getHash(String txt) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");

		// getBytes uses the platform default charset, so the hash of non-ASCII text depends on it.
		md.update(txt.getBytes());
		
		return new String(Base64.encode(md.digest(), Base64.DEFAULT));
	}
}
