/*
 * Decides whether the demo partition setup is usable. canActived checks, in order, that the file
 * at Utils.getFlagPath() exists and is readable and writable, that Utils.isAPDavalible() is true,
 * and that the /APD tree passes isContentOk; it stops at the first failure. A single instance is
 * kept in a static field and shared by every caller. mIsContentPermission is instance state:
 * isContentOk resets it and the recursive walk clears it, so it holds only the most recent check.
 * The static isFromFactory switch, set by callers, adds a minimum entry count for /APD.
 */
package com.teltario.livedemoservice.receiver;

import android.content.Context;

import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;
import com.teltario.livedemoservice.tool.data.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PartitionManager {

    private static final String LOG_TAG = "LiveDemoSrv3:PartitionManager";
    public static boolean isFromFactory = false;
    /**
     * Created on the first getInstance call and returned to every later caller; the context
     * argument is not stored.
     */
    private static PartitionManager partitionManager = null;
    private boolean mIsContentPermission = true;
    /**
     * These names are skipped only when such an entry fails the permission test. An ignored entry
     * that passes is still treated like any other, and is walked if it is a directory.
     */
    private List<String> mIgnoreFiles = new ArrayList<String>();

    private PartitionManager(Context context) {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "PartitionManager()");
        mIgnoreFiles.add("MediaFileList.xml");
        mIgnoreFiles.add("lost+found");
        mIgnoreFiles.add(".empty");
        mIgnoreFiles.add("DemoContent.txt");
    }

    public static PartitionManager getInstance(Context context) {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(getInstance) SystemUtils.initSysProp()");
        // System properties are initialized on every call, even when the instance already exists.
        SystemUtils.initSysProp(context);
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(getInstance) partitionManager = ["+((partitionManager==null)?"NULL":"NOT NULL")+"]");
        if (partitionManager == null)
            partitionManager = new PartitionManager(context);
        return partitionManager;
    }

    private boolean isADFavalible() {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(isADFavalible) start ...");
        boolean flag = false;
        String adfpath = "";

        try {
            adfpath = Utils.getFlagPath();
        } catch (Exception e) {
            ZLogger.e(LOG_TAG, e);
        }

        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(isADFavalible) adfpath = [" + adfpath + "]");
        File apdFile = new File(adfpath);
        // The flag file must exist and be both readable and writable; failing any one of the three
        // makes this false.
        if (apdFile.exists() && apdFile.canRead() && apdFile.canWrite()) {
            flag = true;
        }
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(isADFavalible) ADF = [" + flag + "]");

        return flag;
    }

    /**
     * Depth-first walk: every child must exist and be readable, writable and executable, and
     * directories are descended into. A failure clears mIsContentPermission and returns from the
     * current level only, so the parent loop goes on scanning its siblings. The result stays false
     * because nothing here sets it back to true. For example, /APD/a/b lacking write permission
     * makes the whole check false.
     */
    private void checkContentPermision(String path) {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(checkContentPermision) [===============================================================]");
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(checkContentPermision) path:["+path+"] - start");
        FileInfo fiPath = Utils.getFileInfo(path);
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(checkContentPermision) [" + path + "] : [" + ((fiPath == null) ? "NULL":fiPath.toString()) + "]");
        File file = new File(path);
        // list() returns null for a non-directory or an unreadable directory; such a path, and an
        // empty directory, pass without any child being checked. The permissions of path itself
        // are only logged.
        if (file.exists() && file.list() != null) {
            for (File sFile : file.listFiles()) {
                FileInfo fi = Utils.getFileInfo(sFile.getAbsolutePath());
                if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(checkContentPermision) [" + sFile.getAbsolutePath() + "] : [" + ((fi == null) ? "NULL":fi.toString()) + "]");
                // An entry can disappear between listing and this test, and that also fails the
                // check.
                if (sFile.exists()) {
                    if (!(sFile.canWrite() && sFile.canExecute() && sFile.canRead())) {
                        // Ignored names are considered only after a permission failure, so they
                        // never cause a failure themselves.
                        if (mIgnoreFiles.contains(sFile.getName())) {
                            continue;
                        }
                        if (ZLogger.isDebug) {
                            ZLogger.d(LOG_TAG, "(checkContentPermision) permission error:" + sFile.getPath());
                            ZLogger.d(LOG_TAG, "(checkContentPermision) path:["+path+"] - finish - file permission error");
                        }
                        mIsContentPermission = false;
                        return;
                    }
                    if (sFile.isDirectory()) {
                        checkContentPermision(sFile.getPath());
                    }
                } else {
                    if (ZLogger.isDebug) {
                        ZLogger.d(LOG_TAG, "(checkContentPermision) [" + sFile.getAbsolutePath() + "] not exist.");
                        ZLogger.d(LOG_TAG, "(checkContentPermision) path:["+path+"] - finish - file not exist");
                    }
                    mIsContentPermission = false;
                    return;
                }
            }
        }
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(checkContentPermision) path:["+path+"] - finish - ok");
    }

    public boolean canActived() {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(canActived) start ...");
        boolean flag = true;
        // Each later check runs only if the earlier ones pass. If the flag file is missing, /APD
        // is never walked and mIsContentPermission keeps whatever value it had before.
        if (!isADFavalible()) {
            flag = false;
            if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(canActived-isADFavalible) flag = [" + flag + "]");
        } else if (!Utils.isAPDavalible()) {
            flag = false;
            if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(canActived-isAPDavalible) flag = [" + flag + "]");
        }else if (!isContentOk()) {
            flag = false;
            if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(canActived-isContentOk) flag = [" + flag + "]");
        } else {
            if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(canActived) flag = [" + flag + "]");
        }

        return flag;
    }

    private boolean isContentOk() {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(isContentOk) start ...");
        if (isFromFactory) {
            File apd = new File("/APD");
            // In factory mode, /APD must list at least 7 entries: with 6 it fails at once without
            // a walk, and with 7 it goes on to the permission walk.
            if (apd.list() == null || apd.list().length < 7) {
                mIsContentPermission = false;
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG, "(isContentOk) apd.list() = ["+((apd.list() == null)?"NULL":apd.list().length)+"]");
                    ZLogger.d(LOG_TAG, "(isContentOk) mIsContentPermission = [" + mIsContentPermission + "]");
                }
                return mIsContentPermission;
            }
        }
        // The reset is needed because the walk can only clear the value, never set it back to
        // true.
        mIsContentPermission = true;
        checkContentPermision("/APD");
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(isContentOk) content = [" + mIsContentPermission + "]");
        return mIsContentPermission;
    }
}
