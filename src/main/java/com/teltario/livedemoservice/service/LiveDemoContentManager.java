/*
 * Brings the demo content into the hidden partition and then starts the dummy data recovery.
 * initialContent creates one DummyDataManager and tries an online update when Utils.AccFlagRead()
 * returns 2. If that is skipped or returns false, any file already in the partition counts as
 * ready content. onlineUpdate fetches a server content list, downloads and unzips each content
 * kind whose server version is newer, records the new versions and ends by calling contentReady;
 * realUnzipAndUpdateOffline does the same from a zip already on storage. mIsUpdateFinish, set by
 * contentReady, is what isUpdateFinish reports.
 */
package com.teltario.livedemoservice.service;

import android.content.Context;

import com.teltario.dummydata.DummyDataManager;
import com.teltario.livedemoservice.http.RunnableXComeHttp;
import com.teltario.livedemoservice.tool.Const;
import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import net.lingala.zip4j.core.ZipFile;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the demo content of the hidden partition: online from the update server's content list,
 * offline from an APD_offline_* zip on storage. Starts the dummy data recovery once content is in
 * place.
 */
public class LiveDemoContentManager {
    private static final String LOG_TAG = "LiveDemoSrv3:LiveDemoContentManager";

    /**
     * The listener is called from whichever thread runs the update, and it must be set before any
     * update runs, since every call reaches it without a null check.
     */
    public interface OnUpdateCompletedListener {
        void onCompleted(boolean online);

        void onShowUpdateNotification(boolean finish);

        void onInputPwd();
    }

    /** Content kinds of the content list, their zip names and where each is unzipped. */
    private static final String[] CONTENT_KEYS = { Const.KEY_DEMOXML, Const.KEY_HTMLZIP, Const.KEY_SUBTITLESITE };
    /**
     * Parallel to CONTENT_KEYS by index: the key at i is downloaded into the zip name at i, and
     * unzipMap maps that zip name to its target folder.
     */
    private static final String[] CONTENT_ZIPS = { Const.XML_ZIP, Const.HTML_ZIP, Const.SUBTITLE_ZIP };

    private Context mContext;
    private OnUpdateCompletedListener mListener;
    private DummyDataManager mDummyDataManager;
    /**
     * volatile because contentReady sets it on an update thread while isUpdateFinish may read it
     * from another.
     */
    private volatile boolean mIsUpdateFinish = false;

    public LiveDemoContentManager(Context context) {
        mContext = context;
    }

    public void setOnUpdateCompleteListener(OnUpdateCompletedListener listener) {
        mListener = listener;
    }

    public boolean isUpdateFinish() {
        return mIsUpdateFinish;
    }

    /**
     * Runs on the service's init thread: starts the dummy data manager, updates online in online
     * mode, and otherwise takes the content already in the partition.
     */
    public void initialContent() {
        // The manager is created and started only on the first call; later calls reuse the same
        // instance.
        if (mDummyDataManager == null) {
            mDummyDataManager = new DummyDataManager(mContext);
            mDummyDataManager.setLivedemoMG(this);
            mDummyDataManager.onCreate();
        }
        // A successful online update already calls contentReady, so the partition check below runs
        // only when the update is skipped or returns false.
        if (Utils.AccFlagRead() == 2 && onlineUpdate()) {
            return;
        }
        // list() returns null when the folder is missing or unreadable; a missing or empty
        // partition leaves mIsUpdateFinish false and starts no recovery.
        String[] content = new File(Const.Hidden_Partition_Path).list();
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG, "(initialContent) content = [" + (content == null ? "NULL" : content.length) + "]");
        }
        if (content != null && content.length > 0) {
            contentReady();
        }
    }

    public void onlineUpdateAPDService() {
        // onlineUpdate blocks on the network and the downloads, so it runs on its own thread here;
        // being synchronized on this manager keeps it from overlapping an update started by
        // initialContent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                onlineUpdate();
            }
        }).start();
    }

    private void contentReady() {
        mIsUpdateFinish = true;
        if (mDummyDataManager != null) {
            mDummyDataManager.callDummyData("Recovery");
        }
    }

    /**
     * Downloads and unzips each content item whose version on the server is newer than the one
     * kept locally. Returns false when there is no network.
     */
    private synchronized boolean onlineUpdate() {
        // Waits for a connection first; if the device is still offline afterwards, the update
        // returns false without touching the partition.
        Utils.waitNetwork(mContext);
        if (!Utils.isOnline(mContext)) {
            return false;
        }
        String xmlUrl = Utils.isStaging ? Const.XMLURL_XCOME : Const.XMLURL_ASUS;
        Map<String, String> mapDLs = new HashMap<String, String>();
        Map<String, String> mapVSs = new HashMap<String, String>();
        try {
            String body = Utils.getUrlBody(xmlUrl);
            // Each element child of the list's root goes to Utils.getDLandVS, which fills the
            // download-url and version maps under the same keys; any fetch or parse error ends the
            // update with false.
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes("UTF-8"))).getDocumentElement().getChildNodes();
            for (int i = 0; i < items.getLength(); i++) {
                if (items.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Utils.getDLandVS((Element) items.item(i), mapDLs, mapVSs);
                }
            }
        } catch (Exception e) {
            ZLogger.e(LOG_TAG, e);
            return false;
        }
        List<String> keys = new ArrayList<String>();
        for (String key : mapDLs.keySet()) {
            if (Utils.isNeedUpdateBaseLocal(key)) {
                keys.add(key);
            }
        }
        Map<String, String> unzipMap = new HashMap<String, String>();
        unzipMap.put(Const.XML_ZIP, Const.Hidden_Partition_Path);
        unzipMap.put(Const.HTML_ZIP, Const.Hidden_Partition_AsusDemo_Path);
        unzipMap.put(Const.SUBTITLE_ZIP, Const.Hidden_Partition_Movies_Path);

        boolean started = false;
        for (int i = 0; i < CONTENT_KEYS.length; i++) {
            String key = Utils.isHaveTheKey(keys, CONTENT_KEYS[i]);
            if (key == null) {
                continue;
            }
            String version = mapVSs.get(key);
            String local = mContext.getSharedPreferences(Const.SHARED_NAME, Context.MODE_PRIVATE).getString(key, null);
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG, "(onlineUpdate) [" + key + "] local = [" + local + "], server = [" + version + "]");
            }
            // Skips the item when the server gives no version or CompareVersion(local, server)
            // returns 1; an item with no stored local version is always downloaded.
            if (version == null || (local != null && Utils.CompareVersion(local, version) == 1)) {
                continue;
            }
            // The start notification is shown once, before the first download, and the finish
            // notification only if a download started.
            if (!started) {
                started = true;
                mListener.onShowUpdateNotification(false);
            }
            RunnableXComeHttp download = new RunnableXComeHttp();
            download.setMethod(RunnableXComeHttp.METHOD_DOWNLOAD);
            download.setDownloadUrl(mapDLs.get(key), Const.UPDATE_TEMP_PATH + CONTENT_ZIPS[i]);
            // run() performs the download on this thread. The version is recorded only after both
            // the download and the unzip succeed, so a failed item is tried again on the next
            // update.
            download.run();
            if (download.getDownloadFinish() == 1
                    && Utils.unzipFiles(CONTENT_ZIPS[i], Const.UPDATE_TEMP_PATH, unzipMap)) {
                Utils.updateLocalVersion(key, version, mContext);
            }
        }
        // The temporary folder is removed even when every item was skipped or failed, and the
        // content is declared ready either way.
        Utils.deleteFile(Const.UPDATE_TEMP_PATH);
        if (started) {
            mListener.onShowUpdateNotification(true);
        }
        contentReady();
        mListener.onCompleted(true);
        return true;
    }

    /**
     * Extracts the offline zip (with the password when usePwd) and copies it into the partition.
     * A wrong password asks for it again through onInputPwd.
     */
    public void realUnzipAndUpdateOffline(String pwd, boolean usePwd, ZipFile zipFile) {
        File temp = new File(Const.UPDATE_TEMP_PATH_OFFLINE);
        try {
            // With usePwd false the zip is extracted as it is, and pwd is ignored.
            if (usePwd) {
                zipFile.setPassword(pwd);
            }
            zipFile.extractAll(temp.getPath());
            mListener.onShowUpdateNotification(false);
            // The copy runs after the start notification; the finish notification comes only once
            // the copy and the cleanup are done.
            Utils.CopyDir(temp, new File(Const.Hidden_Partition_Path));
        } catch (Exception e) {
            ZLogger.e(LOG_TAG, e);
            Utils.deleteFile(temp);
            // A failure without a password only cleans up and returns, with no listener call; only
            // the password path asks for the password again.
            if (usePwd) {
                mListener.onInputPwd();
            }
            return;
        }
        Utils.deleteFile(temp);
        mListener.onShowUpdateNotification(true);
        contentReady();
        mListener.onCompleted(false);
    }
}
