/*
 * Runs a factory check of the demo content and writes a plain-text report of the results. Each
 * test method probes one item (the ADF file, the /APD mount, the demo content file, file
 * permissions under the hidden partition, and the HTML and video files named by a model data
 * object). It stores a result of 1 (pass) or 0 (fail) plus a description or error list in public
 * static fields, and returns that result. saveDemoContent then reads those same fields through the
 * getResultDesc_ helpers and writes a header, then failed sections, then passed sections to
 * FILE_RESULT_DEMO_CONTENT. All state is static and shared, so init() must run before each round
 * of tests: the two error lists only grow, and testAPDContent only overwrites its content fields
 * when it finds a label.
 */
package com.teltario.livedemoservice.tool;

import android.text.TextUtils;

import com.teltario.livedemoservice.tool.data.FileInfo;
import com.teltario.livedemoservice.tool.data.MyModelData1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FactoryUtils {

	private static final String LOG_TAG = "LiveDemoSrv3:FactoryUtils";
	
	/**
	 * Report destination written by saveDemoContent through Utils.saveToExtFile; a failed write is
	 * only logged.
	 */
	public static final String FILE_RESULT_DEMO_CONTENT = "/sdcard/LiveDemoResult.txt";
	/**
	 * Built by plain concatenation, so Const.Hidden_Partition_Path must end with a path separator
	 * for this to name a file inside that directory.
	 */
	private static final String FILE_DEMO_CONTENT = Const.Hidden_Partition_Path + "DemoContent.txt";
	
	/**
	 * These tags label both the failure lines in the header (for example "ADF = 0") and the start
	 * of each report section.
	 */
	public static final String TAG_ADF = "ADF";
	public static final String TAG_APD_MOUNT = "APD_mount";
	public static final String TAG_APD_CONTENT = "APD_content";
	public static final String TAG_APD_ACCESS = "APD_access";
	public static final String TAG_APD_HTML = "APD_html";
	public static final String TAG_APD_VIDEO = "APD_video";
	
	/**
	 * getResultDesc_Header prints PASS while this is 0 and lists the failing checks otherwise; in
	 * this class only init() writes it, so it must be set by whoever runs the tests.
	 */
	public static int mResultFailedCount = 0;
	
	/**
	 * Filled by testAPDContent and printed as the first two header lines; while still null,
	 * StringBuilder.append writes the text "null".
	 */
	public static String mAPDContentVersion = null;
	public static String mAPDContentModelName = null;
	
	//==========================================================================
	//ADF
	//==========================================================================
	public static int mResultADF = 0;
	/**
	 * Every path through testADF sets this, including the exception path, which adds what was
	 * known about the file.
	 */
	public static String mResultADFDesc = null;
	
	//==========================================================================
	//APD Mount
	//==========================================================================
	public static int mResultAPDMount = 0;
	/**
	 * Always rebuilt by testAPDMount, whether /APD is found or not.
	 */
	public static String mResultAPDMountDesc = null;
	
	//==========================================================================
	//APD Access
	//==========================================================================
	public static int mResultAPDAccess = 0;
	/**
	 * One entry per failing file, added by testAPDAccess; entries accumulate across calls until
	 * init() clears the list.
	 */
	public static ArrayList<String> mAPDErrorAccessList = new ArrayList<String>();
	
	//==========================================================================
	//APD Content
	//==========================================================================
	public static int mResultAPDContent = 0;
	public static String mResultAPDContentDesc = null;
	
	//==========================================================================
	//APD HTML
	//==========================================================================
	public static int mResultAPDHtml = 0;
	/**
	 * One entry per missing or undefined HTML file, added by testAPDHtml; like the access list, it
	 * is cleared only by init().
	 */
	public static ArrayList<String> mAPDErrorHtmlList = new ArrayList<String>();
	
	//==========================================================================
	//APD Video
	//==========================================================================
	public static int mResultAPDVideo = 0;
	/**
	 * Set to an empty string on pass; getResultDesc_APD_video prints it only when the check
	 * failed.
	 */
	public static String mResultAPDVideoDesc = null;
	
	/**
	 * Resets every result to 0 and every description and content field to null, so each check
	 * counts as failed until its test runs. It also empties both error lists. Without this call,
	 * errors from an earlier round stay in the lists and appear in the next report.
	 */
	public static void init() {
		
		mResultFailedCount = 0;
		mAPDContentVersion = null;
		mAPDContentModelName = null;
		mResultADF = 0;
		mResultADFDesc = null;
		mResultAPDMount = 0;
		mResultAPDMountDesc = null;
		mResultAPDAccess = 0;
		mResultAPDContent = 0;
		mResultAPDContentDesc = null;
		mResultAPDHtml = 0;
		mResultAPDVideo = 0;
		mResultAPDVideoDesc = null;
		
		// The lists are public and non-final, so other code can set them to null; they are rebuilt
		// here before being cleared.
		if (null == mAPDErrorAccessList) {
			mAPDErrorAccessList = new ArrayList<String>();
		}
		mAPDErrorAccessList.clear();
		
		if (null == mAPDErrorHtmlList) {
			mAPDErrorHtmlList = new ArrayList<String>();
		}
		mAPDErrorHtmlList.clear();
	}
	
	/**
	 * For factory check ADF
	 * 
	 * Case description:
	 * 		1. Test that /ADF/ADF exists and passes the file permission check
	 * 
	 * @return 1 on pass, 0 on fail; the description is kept in mResultADFDesc
	 */
	public static int testADF() {
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testADF) [=============================================================================]");
		}
		
		String pathADF = "/ADF/ADF";
		String apdFileInfoString = null;
		File file = null;
		try {
			
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(testADF) pathADF = [" + pathADF + "]");
			}
			
			// getFileInfo may return null; apdFileInfoString then stays null, and a later
			// description reads "/ADF/ADF ==>> null".
			FileInfo apdFileInfo = Utils.getFileInfo(pathADF);
			
			if (null != apdFileInfo) {
				apdFileInfoString = apdFileInfo.getPermissionString();
			}
			
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(testADF) apdFileInfo = [" + (null == apdFileInfo ? "NULL" : apdFileInfoString) + "]");
			}
			
			// Existence is checked through File, independently of getFileInfo; a pass needs the
			// file to exist and checkFilePermission to accept its info.
			file = new File(pathADF);
			if (file.exists()) {
				if (Utils.checkFilePermission(apdFileInfo)) {
					mResultADF = 1;
				} else {
					mResultADF = 0;
				}
				
				StringBuilder str = new StringBuilder();
				str.append(pathADF).append(" ==>> ").append(apdFileInfoString);
				mResultADFDesc = str.toString();
			} else {
				mResultADF = 0;
				
				StringBuilder str = new StringBuilder();
				str.append(pathADF).append(" : file not exist");
				mResultADFDesc = str.toString();
			}
			
		} catch (Exception e) {
			
			// Any exception fails the check. The description starts with the exception message,
			// then adds the permission string and the File read/write/execute flags when they were
			// obtained before the failure.
			mResultADF = 0;
			
			StringBuilder str = new StringBuilder();
			str.append(e.getMessage());
			if (null != apdFileInfoString) {
				str.append("\n");
				str.append(pathADF).append(" ==>> ").append(apdFileInfoString);
			}
			if (null != file) {
				str.append("\n");
				str.append(pathADF).append(" ==>> ");
				str.append("canRead = [").append(file.canRead()).append("], ");
				str.append("canWrite = [").append(file.canWrite()).append("], ");
				str.append("canExecute = [").append(file.canExecute()).append("]");
			}
			mResultADFDesc = str.toString();
			ZLogger.e(LOG_TAG, e);
		}
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testADF) mResultADF = [" + mResultADF + "]");
			ZLogger.d(LOG_TAG, "(testADF) mResultADFDesc = [" + mResultADFDesc + "]");
			ZLogger.d(LOG_TAG, "(testADF) [=============================================================================]");
		}
		
		return mResultADF;
	}
	
	/**
	 * For factory check APD Mount
	 * 
	 * Case description:
	 * 		1. Read property persist.sys.enableAPD for the description
	 * 		2. Test that file info of /APD is available
	 * 
	 * @return 1 on pass, 0 on fail; the description is kept in mResultAPDMountDesc
	 */
	public static int testAPDMount() {
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testAPDMount) [=============================================================================]");
		}
		
		// The property goes only into the description and never affects the result; "-1" is passed
		// as the default.
		String persistSysEnableAPD = Utils.getSystemProperty("persist.sys.enableAPD", "-1");
		mResultAPDMount = 0;
		
		// The pass depends only on getFileInfo returning non-null for /APD; no permission check is
		// made here.
		FileInfo apdPathInfo = Utils.getFileInfo("/APD");
		if (null != apdPathInfo) {
			mResultAPDMount = 1;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("persist.sys.enableAPD").append(" : ").append(persistSysEnableAPD).append(" , ");
		sb.append("/APD ==>> ");
		if (null != apdPathInfo) {
			sb.append(apdPathInfo.getPermissionString());
		} else {
			sb.append("NULL");
		}
		
		mResultAPDMountDesc = sb.toString();
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testAPDMount) [/APD] = [" + (null == apdPathInfo ? "NULL" : apdPathInfo.toString()) + "]");
			ZLogger.d(LOG_TAG, "(testAPDMount) mResultAPDMount = [" + mResultAPDMount + "]");
			ZLogger.d(LOG_TAG, "(testAPDMount) mResultAPDMountDesc = [" + mResultAPDMountDesc + "]");
			ZLogger.d(LOG_TAG, "(testAPDMount) [=============================================================================]");
		}
		
		return mResultAPDMount;
	}
	
	/**
	 * For factory check APD Content
	 * 
	 * Case description:
	 * 		1. Read DemoContent.txt (UTF-16LE) from the hidden partition
	 * 		2. Take the text from the "ModelName" label
	 * 		3. Take the text from the "Version" label
	 * 
	 * @return 1 on pass, 0 on fail; the description is kept in mResultAPDContentDesc
	 */
	public static int testAPDContent() {

		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testAPDContent) [=============================================================================]");
		}
		
		// When the file is missing, the content fields are left as they were (null after init()),
		// so the report header then prints "null" for version and model name.
		File file = new File(FILE_DEMO_CONTENT);
		if (file.exists()) {
			BufferedReader reader = null;
		
			try {
				// The reader decodes as UTF-16LE; a leading byte-order mark is kept as a
				// character, but the substring taken from the label drops it.
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(file), "UTF-16LE"));
				
				String str = null;
				
				while ((str = reader.readLine()) != null) {
					
					// A line holding both labels sets only the model name because of the else-if.
					// Later matching lines overwrite earlier ones. Each value keeps the text from
					// the label onward, so the line "Demo ModelName: AB1" gives "ModelName: AB1".
					if (str.contains("ModelName")) {
						mAPDContentModelName = str.substring(str.indexOf("ModelName"));
						
					} else if (str.contains("Version")) {
						mAPDContentVersion = str.substring(str.indexOf("Version"));
					}
				}
				
			} catch (Exception e) {
				ZLogger.e(LOG_TAG, e);
				
			} finally {
				
				// The finally block decides the result even after a read error, using whatever
				// labels were captured before the exception.
				if (null != reader) {
					try {
						reader.close();
						
					} catch (IOException e) {
						ZLogger.e(LOG_TAG, e);
					}
				}
				
				// The result is decided before the fallbacks fill in the report text, so a
				// missing label or a read error fails the check.
				if (TextUtils.isEmpty(mAPDContentModelName)
						|| TextUtils.isEmpty(mAPDContentVersion)) {
					
					mResultAPDContent = 0;
					
				} else {
					mResultAPDContent = 1;
				}
				
				if (TextUtils.isEmpty(mAPDContentModelName)) {
					mAPDContentModelName = "ModelName: <NULL or EMPTY>";
				}
				
				if (TextUtils.isEmpty(mAPDContentVersion)) {
					mAPDContentVersion = "Version: <NULL or EMPTY>";
				}
				
				// The description joins the two values, fallbacks included, for example
				// "ModelName: AB1, Version: <NULL or EMPTY>".
				StringBuilder sb = new StringBuilder();
				sb.append(mAPDContentModelName).append(", ").append(mAPDContentVersion);
				mResultAPDContentDesc = sb.toString();
			}
			
		} else {
			mResultAPDContent = 0;
			
			StringBuilder sb = new StringBuilder();
			sb.append(FILE_DEMO_CONTENT).append(" : file not exist.");
			mResultAPDContentDesc = sb.toString();
		}
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testAPDContent) mResultAPDContent = [" + mResultAPDContent + "]");
			ZLogger.d(LOG_TAG, "(testAPDContent) mResultAPDContentDesc = [" + mResultAPDContentDesc + "]");
			ZLogger.d(LOG_TAG, "(testAPDContent) [=============================================================================]");
		}
		
		return mResultAPDContent;
	}
	
	/**
	 * For factory check APD Access Permission
	 * 
	 * Case description:
	 * 		1. Test the permission of every file under the hidden partition, except ignored names
	 * 
	 * @return 1 on pass, 0 on fail; the errors are kept in mAPDErrorAccessList
	 */
	public static int testAPDAccess() {
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testAPDAccess) [=============================================================================]");
		}
		
		// Utils.listFileTree supplies the files of the hidden partition; its list is walked once
		// below.
		File file_APD_Data = new File(Const.Hidden_Partition_Path);
		ArrayList<File> apdFileList = Utils.listFileTree(file_APD_Data);
		
		// Names are compared with getName() only, so a listed name is skipped wherever it appears
		// in the tree.
		List<String> mIgnoreFiles = new ArrayList<String>();
		mIgnoreFiles.add("MediaFileList.xml");
		mIgnoreFiles.add("lost+found");
		mIgnoreFiles.add(".empty");
		mIgnoreFiles.add("DemoContent.txt");
		
		int countError = 0;
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testAPDAccess) apdFileList.size() = [" + apdFileList.size() + "]");
		}
		
		for (File apdFile : apdFileList) {
			
			if (mIgnoreFiles.contains(apdFile.getName())) {
				if (ZLogger.isDebug) {
					ZLogger.d(LOG_TAG, "(testAPDAccess) [" + apdFile.getName() + "] is skip.");
				}
				continue;
			}
			
			// Timing is measured only for files that reach this point; ignored files and files
			// whose info is null skip the timing log.
			long startTime = System.currentTimeMillis();
			
			String key = apdFile.getAbsolutePath();
			FileInfo apdFileInfo = Utils.getFileInfo(key);
			
			// A file whose info cannot be read counts as an error and is recorded with "[NULL]"
			// instead of a permission string.
			if (null == apdFileInfo) {
				countError++;
				
				StringBuilder sb = new StringBuilder();
				sb.append(key).append(" ==>> apdFileInfo = [NULL]");
				mAPDErrorAccessList.add(sb.toString());
				
				continue;
			}
			
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(testAPDAccess) " + key + " : " + apdFileInfo.getPermissionString());
			}
			
			// Each failing file adds one list entry holding its absolute path and permission
			// string.
			if (!Utils.checkFilePermission(apdFileInfo)) {
				countError++;
				
				StringBuilder sb = new StringBuilder();
				sb.append(key).append(" ==>> ").append(apdFileInfo.getPermissionString());
				mAPDErrorAccessList.add(sb.toString());
			}
			
			long endTime = System.currentTimeMillis();
			
			// This timing line is logged without the isDebug guard, so it is written for every
			// checked file that reaches it.
			ZLogger.d(LOG_TAG, "(testAPDAccess) [" + key + "], use-time = [" + (endTime - startTime) + "] ms.");
		}
		
		// An empty file tree gives countError 0 and therefore a pass.
		if (countError > 0) {
			mResultAPDAccess = 0;
			
		} else {
			mResultAPDAccess = 1;
		}
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testAPDAccess) mResultAPDAccess = [" + mResultAPDAccess + "]");
			ZLogger.d(LOG_TAG, "(testAPDAccess) mAPDErrorAccessList = [" + mAPDErrorAccessList.size() + "]");
			
			for (String str : mAPDErrorAccessList) {
				ZLogger.d(LOG_TAG, "(testAPDAccess) errorAccess = [" + str + "]");
			}
			
			ZLogger.d(LOG_TAG, "(testAPDAccess) [=============================================================================]");
		}
		
		return mResultAPDAccess;
	}
	
	/**
	 * For factory check APD Html
	 * 
	 * Case description:
	 * 		1. Test that html file of modelData node is exist
	 * 		2. Filename of mIntroHtml & mSpecHtml
	 * 
	 * @return 1 on pass, 0 on fail; the errors are kept in mAPDErrorHtmlList
	 */
	public static int testAPDHtml(MyModelData1 modelData) {
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testAPDHtml) [=============================================================================]");
			ZLogger.d(LOG_TAG, "(testAPDHtml) modelData.mIntroHtml = [" + (null == modelData || null == modelData.mIntroHtml ? "NULL" : modelData.mIntroHtml) + "]");
			ZLogger.d(LOG_TAG, "(testAPDHtml) modelData.mSpecHtml = [" + (null == modelData || null == modelData.mSpecHtml ? "NULL" : modelData.mSpecHtml) + "]");
		}
		
		int countError = 0;
		
		// The spec page is checked only when the intro page is named, and an empty spec name is
		// not an error. For example, an existing intro file with no spec name passes, while an
		// existing intro file with a missing spec file fails with one list entry.
		if ((null != modelData) && (!TextUtils.isEmpty(modelData.mIntroHtml))) {
			if (!Utils.isExist(modelData.mIntroHtml)) {
				countError++;
				StringBuilder sb = new StringBuilder();
				sb.append(modelData.mIntroHtml).append(" ==>> file not exist.");
				mAPDErrorHtmlList.add(sb.toString());
			}
			
			if ((!TextUtils.isEmpty(modelData.mSpecHtml))) {
				if (!Utils.isExist(modelData.mSpecHtml)) {
					countError++;
					StringBuilder sb = new StringBuilder();
					sb.append(modelData.mSpecHtml).append(" ==>> file not exist.");
					mAPDErrorHtmlList.add(sb.toString());
				}
			}
			
		} else {
			// A null modelData or an empty intro name counts as a single error, and the spec page
			// is then not looked at.
			countError++;
			
			if (null == modelData) {
				mAPDErrorHtmlList.add("testAPDHtml ==>> modelData is [NULL].");
			} else if (TextUtils.isEmpty(modelData.mIntroHtml)) {
				mAPDErrorHtmlList.add("testAPDHtml ==>> modelData.mIntroHtml is [NULL or EMPTY].");
			}
			
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(testAPDHtml) modelData = [" + (null == modelData ? "NULL" : "NOT NULL") + "]");
				
				if (null != modelData) {
					ZLogger.d(LOG_TAG, "(testAPDHtml) modelData.mIntroHtml = [" + modelData.mIntroHtml + "]");
				}
			}
		}
		
		if (countError > 0) {
			mResultAPDHtml = 0;
			
		} else {
			mResultAPDHtml = 1;
		}
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testAPDHtml) mResultAPDHtml = [" + mResultAPDHtml + "]");
			ZLogger.d(LOG_TAG, "(testAPDHtml) mAPDErrorHtmlList = [" + mAPDErrorHtmlList.size() + "]");
			
			for (String str : mAPDErrorHtmlList) {
				ZLogger.d(LOG_TAG, "(testAPDHtml) errorHtml = [" + str + "]");
			}
			
			ZLogger.d(LOG_TAG, "(testAPDHtml) [=============================================================================]");
		}
		
		return mResultAPDHtml;
	}
	
	/**
	 * For factory check APD Video
	 * 
	 * Case description:
	 * 		1. Test that the file named by screenSaverName exists
	 * 
	 * @return 1 on pass, 0 on fail; the description is kept in mResultAPDVideoDesc
	 */
	public static int testAPDVideo(MyModelData1 modelData) {
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testAPDVideo) [=============================================================================]");
		}
		
		// Both a null modelData and an empty screenSaverName fall to the else branch with the same
		// fixed description.
		if ((null != modelData) && (!TextUtils.isEmpty(modelData.screenSaverName))) {
			
			if (!Utils.isExist(modelData.screenSaverName)) {
				mResultAPDVideo = 0;
				
				StringBuilder sb = new StringBuilder();
				sb.append(modelData.screenSaverName).append(" ==>> file not exist.");
				mResultAPDVideoDesc = sb.toString();
				
			} else {
				mResultAPDVideo = 1;
				// An empty description marks the pass; it is never printed, because the video
				// section shows its description only on failure.
				mResultAPDVideoDesc = "";
			}
			
		} else {
			mResultAPDVideo = 0;
			mResultAPDVideoDesc = "htmlsetting1.xml ==>> file not exist.";
		}
		
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(testAPDVideo) mResultAPDVideo = [" + mResultAPDVideo + "]");
			ZLogger.d(LOG_TAG, "(testAPDVideo) mResultAPDVideoDesc = [" + mResultAPDVideoDesc + "]");
			ZLogger.d(LOG_TAG, "(testAPDVideo) [=============================================================================]");
		}
		
		return mResultAPDVideo;
	}
	
	/**
	 * Builds the report from the stored results, so every test should run first. The order is:
	 * header, then the sections of failed checks (each prefixed "FAIL, "), then those of passed
	 * checks. For example, with only mount failing, the mount section comes first, followed by the
	 * ADF, content, access, HTML and video sections.
	 */
	public static void saveDemoContent() {
		
		StringBuilder failedCheckListError = new StringBuilder();
		StringBuilder failedCheckListPass = new StringBuilder();
		StringBuilder sb = new StringBuilder();

		sb.append(getResultDesc_Header());
		
		if (0 == mResultADF) {
			failedCheckListError.append("FAIL, ").append(getResultDesc_ADF());
		} else {
			failedCheckListPass.append(getResultDesc_ADF());
		}
		
		if (0 == mResultAPDMount) {
			failedCheckListError.append("FAIL, ").append(getResultDesc_APD_mount());
		} else {
			failedCheckListPass.append(getResultDesc_APD_mount());
		}
		
		if (0 == mResultAPDContent) {
			failedCheckListError.append("FAIL, ").append(getResultDesc_APD_content());
		} else {
			failedCheckListPass.append(getResultDesc_APD_content());
		}
		
		if (0 == mResultAPDAccess) {
			failedCheckListError.append("FAIL, ").append(getResultDesc_APD_access());
		} else {
			failedCheckListPass.append(getResultDesc_APD_access());
		}
		
		if (0 == mResultAPDHtml) {
			failedCheckListError.append("FAIL, ").append(getResultDesc_APD_html());
		} else {
			failedCheckListPass.append(getResultDesc_APD_html());
		}
		
		if (0 == mResultAPDVideo) {
			failedCheckListError.append("FAIL, ").append(getResultDesc_APD_video());
		} else {
			failedCheckListPass.append(getResultDesc_APD_video());
		}
		
		// Failed sections are placed before passed ones, so problems appear right after the
		// header.
		sb.append(failedCheckListError.toString());
		sb.append(failedCheckListPass.toString());
		
		// An IOException is logged and not rethrown, so the caller cannot tell whether the report
		// was written.
		try {
			Utils.saveToExtFile(FILE_RESULT_DEMO_CONTENT, sb.toString());
			if (ZLogger.isDebug) {
				ZLogger.d(LOG_TAG, "(saveDemoContent) Save result to [" + FILE_RESULT_DEMO_CONTENT + "]");
			}
			
		} catch (IOException e) {
			ZLogger.e(LOG_TAG, e);
		}
	}
	
	/**
	 * The header's PASS or FAIL depends on mResultFailedCount, not on the six results. The
	 * per-check lines under FAIL are listed only for results equal to 0.
	 */
	private static String getResultDesc_Header() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(mAPDContentVersion).append("\n");
		sb.append(mAPDContentModelName).append("\n\n");

		// With mResultFailedCount at 0, the header reads PASS even if some results are 0; those
		// sections still carry the "FAIL, " prefix below.
		if (0 == mResultFailedCount) {
			sb.append("PASS\n");
			
		} else {
			sb.append("FAIL,\n");
			
			// Each failing check adds one indented line, for example "\tAPD_mount = 0".
			if (0 == mResultADF) {
				sb.append("\t");
				sb.append(TAG_ADF).append(" = ").append(mResultADF);
				sb.append("\n");
			}
			
			if (0 == mResultAPDMount) {
				sb.append("\t");
				sb.append(TAG_APD_MOUNT).append(" = ").append(mResultAPDMount);
				sb.append("\n");
			}
			
			if (0 == mResultAPDContent) {
				sb.append("\t");
				sb.append(TAG_APD_CONTENT).append(" = ").append(mResultAPDContent);
				sb.append("\n");
			}
			
			if (0 == mResultAPDAccess) {
				sb.append("\t");
				sb.append(TAG_APD_ACCESS).append(" = ").append(mResultAPDAccess);
				sb.append("\n");
			}
			
			if (0 == mResultAPDHtml) {
				sb.append("\t");
				sb.append(TAG_APD_HTML).append(" = ").append(mResultAPDHtml);
				sb.append("\n");
			}
			
			if (0 == mResultAPDVideo) {
				sb.append("\t");
				sb.append(TAG_APD_VIDEO).append(" = ").append(mResultAPDVideo);
				sb.append("\n");
			}
		}

		// The separator closes the header in both the PASS and FAIL cases.
		sb.append("\n===============================\n\n");
		return sb.toString();
	}
	
	//==========================================================================
	//ADF
	//==========================================================================
	
	private static String getResultDesc_ADF() {
		
		// Produces "ADF = 1 ==>> /ADF/ADF ==>> " followed by the permission string and a blank
		// line; the description is printed whatever the result.
		StringBuilder sb = new StringBuilder();
		
		sb.append(TAG_ADF).append(" = ").append(mResultADF);
		sb.append(" ==>> ").append(mResultADFDesc);
		sb.append("\n\n");
		return sb.toString();
	}
	
	//==========================================================================
	//APD Mount
	//==========================================================================
	
	private static String getResultDesc_APD_mount() {
		
		// Always prints the stored description, which holds the property value and the /APD
		// permission string.
		StringBuilder sb = new StringBuilder();
		
		sb.append(TAG_APD_MOUNT).append(" = ").append(mResultAPDMount);
		sb.append(" ==>> ").append(mResultAPDMountDesc);
		sb.append("\n\n");
		return sb.toString();
	}
	
	//==========================================================================
	//APD Content
	//==========================================================================
	
	private static String getResultDesc_APD_content() {
		
		// The description is the joined model name and version, or the file-not-exist text.
		StringBuilder sb = new StringBuilder();
		
		sb.append(TAG_APD_CONTENT).append(" = ").append(mResultAPDContent);
		sb.append(" ==>> ").append(mResultAPDContentDesc);
		sb.append("\n\n");
		return sb.toString();
	}
	
	//==========================================================================
	//APD Access
	//==========================================================================
	
	private static String getResultDesc_APD_access() {
		
		// A pass prints only "APD_access = 1". A failure adds the error list between two bar
		// lines, one tab-indented entry per line.
		StringBuilder sb = new StringBuilder();
		
		sb.append(TAG_APD_ACCESS).append(" = ").append(mResultAPDAccess);
		if (1 != mResultAPDAccess) {
			
			sb.append("\n");
			sb.append("[==============================================================================================]\n");
			for (String errorPermission : mAPDErrorAccessList) {
				sb.append("\t").append(errorPermission).append("\n");
			}
			sb.append("[==============================================================================================]");
		}
		
		sb.append("\n\n");
		return sb.toString();
	}
			
	//==========================================================================
	//APD HTML
	//==========================================================================
	
	private static String getResultDesc_APD_html() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(TAG_APD_HTML).append(" = ").append(mResultAPDHtml);
		// Same layout as the access section; when modelData was null, the single entry is the
		// "modelData is [NULL]" text.
		if (1 != mResultAPDHtml) {
			
			sb.append("\n");
			sb.append("[==============================================================================================]\n");
			for (String errorHtml : mAPDErrorHtmlList) {
				sb.append("\t").append(errorHtml).append("\n");
			}
			sb.append("[==============================================================================================]");
		}
		
		sb.append("\n\n");
		return sb.toString();
	}
	
	//==========================================================================
	//APD Video
	//==========================================================================
	
	private static String getResultDesc_APD_video() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(TAG_APD_VIDEO).append(" = ").append(mResultAPDVideo);
		// On a pass this returns just "APD_video = 1" with no trailing newline. On a failure it
		// adds the description and a blank line. A passed video section can end the report, since
		// it is the last section appended.
		if (1 != mResultAPDVideo) {
			sb.append(" ==>> ").append(mResultAPDVideoDesc);
			sb.append("\n\n");
		}
		
		return sb.toString();
	}
	
}
