/*
 * Builds a single shared record of the device and of the demo content on its storage, which the
 * rest of the service reads as public fields. Construction runs init(), which fixes the storage
 * root and reads the model, the locale and config.xml. It then reads SKUs.xml to pick a per-SKU
 * settings XML, whose tabs fill the intro and spec page URLs, the screensaver video and a locale
 * remapping table. The path helpers (makeUrl, makeVideoPath, makeSubPath) depend on state set
 * during init(): pathHead, the derived folders, mIsPad, hasCoverStatus and mDefaultLanguage. The
 * singleton lasts until clear() drops it, for example when checkShape() sees the screen class
 * change.
 */
package com.teltario.livedemoservice.tool.data;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Xml;

import com.teltario.livedemoservice.tool.Utils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyModelData1 {

    private static final String LOG_TAG = "LiveDemoSrv3:MyModelData1";

    /**
     * chooseHeadPath() may prefix this with the external storage directory. Every XML, html, movie
     * and subtitle path is made by plain concatenation onto it, so it has to keep its trailing
     * slash.
     */
    public String pathHead = "/APD/";                                                   // default path
    /**
     * Set in init() to pathHead plus a fixed folder name, after chooseHeadPath(). makeUrl() and
     * makeUrlFactory() build the html tree under it as <folder>/S1|S2/html/<locale>/.
     */
    public String pathAsusDemo = null;
    /**
     * Set in init() to pathHead + "Movies". makeVideoPath() builds screensaver video paths under
     * it.
     */
    public String pathMovies = null;

    /**
     * Shared instance created lazily by getInstance() and set back to null by clear(); the next
     * getInstance() then builds a fresh one.
     */
    private static MyModelData1 instance = null;

    /**
     * Stays "en" unless languageSupported() accepts the current model and country, in which case
     * init() stores the lowercase country code, for example "de".
     */
    public String countryString = "en";
    /**
     * Screen size bits from the current configuration, written on every isPad() call; -1 means
     * isPad() has not run yet.
     */
    public int mScreenSize = -1;
    public boolean mIsPad = false;
    /**
     * This flag and the next three are only ever set to true, by readConfig() when the matching
     * element holds a number above zero. A later "0" never clears them.
     */
    public boolean mHasProm = false;
    public boolean mHasTemp = false;
    /**
     * Read by isPad(): when true, an xlarge screen is counted as a phone.
     */
    public boolean mIsPortraitScreenXLarge = false;
    /**
     * Read by isPad(): when true, a large screen is counted as a phone.
     */
    public boolean mIsPortraitPad = false;
    public boolean mIsBBY = false;
    public int mPromX, mPromY;
    public int mBackX, mBackY;
    public String mPromColor;
    public String myModel = "";
    public String mZenSeries;
    /**
     * Effective subtitle size, copied from padSubtitleSize or phoneSubtitleSize by init() and
     * checkShape(). Config values replace both defaults.
     */
    public int subtitleFont = 32;
    public int phoneSubtitleSize = 32;
    public int padSubtitleSize = 45;
    /**
     * Locale string from Utils.getLocaleStr(), taken once in init(); later locale changes are not
     * reflected here.
     */
    public String mCurrentDeviceLanguage;
    /**
     * Static and overwritten on every getInstance() call, so the latest caller decides. It
     * switches URL building to makeUrlFactory() and makes the screensaver name a full path. It
     * takes effect only on later parses.
     */
    public static boolean isFactory = false;
    /**
     * Default screensaver file name. handleScreensaver() replaces it only when the chosen video
     * file exists; it stores the bare name, or the full path in factory mode.
     */
    public String screenSaverName = "demo-video-screensaver.mp4";
    public boolean mFHDmode;
    public ArrayList<String> mFHDFiles;
    public String mIntroHtml = "";
    public String mSpecHtml = "";
    /**
     * Maps a locale string to the locale folder to use instead, filled from the Multi-Language
     * tab. It stays null when no html settings file was parsed.
     */
    public Map<String, String> mDefaultLanguage;

    /**
     * Both are read from config.xml ("add_video" equal to 1, and "video_path") and are only stored
     * here.
     */
    public boolean isConfigScreenSaver = false;
    public String mConfigScreenSaverVideoPath = "";
    /**
     * Nothing in this class sets it. When true, it makes getDeviceType() return "S2" and adds
     * "-pad" to video and subtitle names, like a pad screen.
     */
    public boolean hasCoverStatus = false;
    /**
     * True only when config.xml has auto_rotate equal to 1; any other integer gives false.
     */
    public boolean isAutoRotate = false;
    public int mScreenOrientation = 0;

    /**
     * Context from the first getInstance() call. Later calls never replace it, and it is used for
     * resources, the camera service and the screen configuration.
     */
    private Context mContext;


    /**
     * Returns the shared instance and builds it on first use, which runs the full init(). The
     * context argument matters only on that first call, while the factory flag is stored every
     * time.
     */
    public static MyModelData1 getInstance(Context context, boolean isFactory) {

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(getInstance) instance = ["
                            + (instance == null ? "NULL" : "NOT NULL") + "]");
        }

        // Stored before construction so that the parse inside init() already sees the factory mode
        // requested by this call.
        MyModelData1.isFactory = isFactory;

        if (instance == null) {
            instance = new MyModelData1(context);
        }
        return instance;
    }

    /**
     * Drops the singleton, so holders of this object keep a detached copy whose fields are no
     * longer updated. The next getInstance() re-reads every file.
     */
    public void clear() {
        recycle();
        instance = null;
        System.gc();
    }

    /**
     * Private, so getInstance() is the only way to create one. The context must be stored before
     * init(), because isPad() and the model checks read resources through it.
     */
    private MyModelData1(Context context) {
        this.mContext = context;
        init();
    }

    /**
     * Decides whether the current locale's country has localized content for this model. Three
     * specific model strings each have their own accepted country list, and every other model uses
     * a default list. Country comparison ignores case.
     */
    private boolean languageSupported() {

        boolean bResult = false;
        // init() must set myModel before this runs; otherwise the empty default always falls
        // through to the default list.
        String lang_modeString = myModel;

        // Spaces are stripped before comparing, so a model written with spaces matches the joined
        // name. The two names here cover the pad form that init() derives for xlarge screens.
        if (lang_modeString.replaceAll(" ", "").equalsIgnoreCase("PadFoneInfinity") ||
            lang_modeString.replaceAll(" ", "").equalsIgnoreCase("PadFoneInfinity_Pad")) {

            // Each branch reads the country into a local that shadows the field; the field is
            // written only by init().
            Locale locale = Locale.getDefault();
            String countryString = locale.getCountry().toLowerCase();

            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(languageSupported) 1. countryString = ["
                                + countryString + "]");
            }

            if (countryString.equalsIgnoreCase("tw") ||
                countryString.equalsIgnoreCase("cn") ||
                countryString.equalsIgnoreCase("dk") ||
                countryString.equalsIgnoreCase("fi") ||
                countryString.equalsIgnoreCase("de") ||
                countryString.equalsIgnoreCase("it") ||
                countryString.equalsIgnoreCase("no") ||
                countryString.equalsIgnoreCase("ru") ||
                countryString.equalsIgnoreCase("se") ||
                countryString.equalsIgnoreCase("fr")) {

                bResult = true;
            }
        } else if (lang_modeString.replaceAll(" ", "").equalsIgnoreCase("ME172V")) {

            Locale locale = Locale.getDefault();
            String countryString = locale.getCountry().toLowerCase();

            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(languageSupported) 2. countryString = ["
                                + countryString + "]");
            }

            if (countryString.equalsIgnoreCase("tw") ||
                countryString.equalsIgnoreCase("cn") ||
                countryString.equalsIgnoreCase("nl") ||
                countryString.equalsIgnoreCase("fr") ||
                countryString.equalsIgnoreCase("de") ||
                countryString.equalsIgnoreCase("it") ||
                countryString.equalsIgnoreCase("jp") ||
                countryString.equalsIgnoreCase("kr") ||
                countryString.equalsIgnoreCase("pt") ||
                countryString.equalsIgnoreCase("br") ||
                countryString.equalsIgnoreCase("ru") ||
                countryString.equalsIgnoreCase("es") ||
                countryString.equalsIgnoreCase("ua") ||
                countryString.equalsIgnoreCase("cz")) {

                bResult = true;
            }
        } else if (lang_modeString.replaceAll(" ", "").equalsIgnoreCase("ME173X")) {

            Locale locale = Locale.getDefault();
            String countryString = locale.getCountry().toLowerCase();

            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(languageSupported) 3. countryString = ["
                                + countryString + "]");
            }

            if (countryString.equalsIgnoreCase("tw") ||
                countryString.equalsIgnoreCase("cn") ||
                countryString.equalsIgnoreCase("de") ||
                countryString.equalsIgnoreCase("it") ||
                countryString.equalsIgnoreCase("ru") ||
                countryString.equalsIgnoreCase("vn") ||
                countryString.equalsIgnoreCase("cz") ||
                countryString.equalsIgnoreCase("fr") ||
                countryString.equalsIgnoreCase("nl") ||
                countryString.equalsIgnoreCase("es") ||
                countryString.equalsIgnoreCase("jp") ||
                countryString.equalsIgnoreCase("kr") ||
                countryString.equalsIgnoreCase("br") ||
                countryString.equalsIgnoreCase("pt") ||
                countryString.equalsIgnoreCase("ua") ||
                countryString.equalsIgnoreCase("pl") ||
                countryString.equalsIgnoreCase("hu") ||
                countryString.equalsIgnoreCase("sk")) {

                bResult = true;
            }

        } else {

            // Default list for any model not named above; for example "pl" is accepted here but
            // not in the first model's list.
            Locale locale = Locale.getDefault();
            String countryString = locale.getCountry().toLowerCase();

            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(languageSupported) 4. countryString = ["
                                + countryString + "]");
            }

            if (countryString.equalsIgnoreCase("tw") ||
                countryString.equalsIgnoreCase("cn") ||
                countryString.equalsIgnoreCase("nl") ||
                countryString.equalsIgnoreCase("fr") ||
                countryString.equalsIgnoreCase("de") ||
                countryString.equalsIgnoreCase("it") ||
                countryString.equalsIgnoreCase("jp") ||
                countryString.equalsIgnoreCase("kr") ||
                countryString.equalsIgnoreCase("pt") ||
                countryString.equalsIgnoreCase("br") ||
                countryString.equalsIgnoreCase("ru") ||
                countryString.equalsIgnoreCase("es") ||
                countryString.equalsIgnoreCase("ua") ||
                countryString.equalsIgnoreCase("cz") ||
                countryString.equalsIgnoreCase("pl") ||
                countryString.equalsIgnoreCase("hu")) {

                bResult = true;
            }

        }

        // false means init() keeps the "en" default for countryString.
        return bResult;
    }

    /**
     * Re-checks the screen class after a configuration change. On a change it discards the
     * singleton rather than patching fields, because paths and URLs built from mIsPad would be
     * stale. Otherwise it only refreshes subtitleFont.
     */
    public void checkShape() {
        boolean isPad = isPad();
        // isPad() also refreshes mScreenSize, so the log below shows the new value.
        if (isPad != mIsPad) {
            // mIsPad on this object stays at the old value; callers must fetch a new instance to
            // see the change.
            clear();
        } else {
            // Same value as before, so the assignment is harmless. Recomputing subtitleFont keeps
            // it tied to the size chosen for this screen class.
            mIsPad = isPad;
            subtitleFont = mIsPad ? padSubtitleSize : phoneSubtitleSize;

            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(checkShape) mScreenSize = ["
                                + mScreenSize + "]"
                                + ", mIsPortraitScreenXLarge = ["
                                + mIsPortraitScreenXLarge + "]"
                                + ", mIsPortraitPad = ["
                                + mIsPortraitPad + "]");

                ZLogger.d(LOG_TAG,
                                "(checkShape) mIsPad = ["
                                + mIsPad + "]"
                                + ", subtitleFont = ["
                                + subtitleFont + "]");
            }

        }
    }

    /**
     * Classifies the screen from the current configuration and the two portrait flags from
     * config.xml. It must therefore run after readConfig() for those flags to count.
     */
    private boolean isPad() {

        boolean bResult = false;
        // Masking keeps only the size class bits of screenLayout. For example, a large screen with
        // padmode_portrait set to 1 gives false here.
        mScreenSize = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(isPad) mScreenSize = ["
                            + mScreenSize + "]"
                            + ", mIsPortraitScreenXLarge = ["
                            + mIsPortraitScreenXLarge + "]"
                            + ", mIsPortraitPad = ["
                            + mIsPortraitPad + "]");
        }

        // Large and xlarge screens count as pads unless configured as portrait devices
        if ((mScreenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE && !mIsPortraitScreenXLarge) ||
            (mScreenSize == Configuration.SCREENLAYOUT_SIZE_LARGE && !mIsPortraitPad)) {
            bResult = true;
        }

        return bResult;
    }

    /**
     * Reads the radio multi-SIM property through Utils, lowercased, with "unknown" when it is
     * unset. Only the three listed modes count as multi-SIM, and isMatchedSku() maps that to SIM
     * code "D".
     */
    public boolean isMultiSim() {
        String sMultiSimConfig =
            Utils.getSystemProperty("persist.radio.multisim.config", "unknown")
        .toLowerCase();

        return sMultiSimConfig.equals("dsds") || sMultiSimConfig.equals("dsda")
               || sMultiSimConfig.equals("tsts");
    }

    /**
     * Reports camera presence using the API that fits the platform level. It starts at true and
     * turns false only when the count comes out as zero or the list cannot be read.
     */
    public boolean hasCamera() {
        boolean result = true;
        int numberOfCameras = 0;
        String cameraIdList[] = null;

        if (ZLogger.isDebug)
            ZLogger.d(LOG_TAG, "(hasCamera) VERSION.SDK_INT = ["
                + android.os.Build.VERSION.SDK_INT
                + "], VERSION_CODES.LOLLIPOP = ["
                + Build.VERSION_CODES.LOLLIPOP + "]");

        // From Lollipop the camera2 CameraManager lists camera ids, and the older Camera class is
        // used only below that level.
        if (android.os.Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.LOLLIPOP) {
            try {
                CameraManager manager = (CameraManager)(mContext.getSystemService(
                                                            Context.CAMERA_SERVICE));
                cameraIdList = manager.getCameraIdList();

            } catch (CameraAccessException e) {
                // The id list stays null here, so the check below treats a failed query as "no
                // camera".
                ZLogger.e(LOG_TAG, e);
            }

            if (ZLogger.isDebug)
                ZLogger.d(LOG_TAG, "(hasCamera) cameraIds = ["
                    + (cameraIdList == null ? "NULL" : cameraIdList.length)
                    + "]");

            if (cameraIdList == null || cameraIdList.length <= 0) {
                result = false;
            }

        } else {
            // Legacy path: zero cameras, or a negative count, gives false.
            numberOfCameras = Camera.getNumberOfCameras();

            if (ZLogger.isDebug)
                ZLogger.d(LOG_TAG, "(hasCamera) Camera.getNumberOfCameras() = ["
                    + numberOfCameras + "]");

            if (numberOfCameras <= 0) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Picks the storage root by looking for config.xml under the current pathHead. If it is
     * absent, the root becomes the external storage directory followed by the old head, for
     * example "/sdcard" + "/APD/" gives "/sdcard/APD/".
     */
    public void chooseHeadPath() {

        StringBuilder strConfigFile = new StringBuilder();
        strConfigFile.append(pathHead).append("config.xml");
        File newxmlfile = new File(strConfigFile.toString());
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(chooseHeadPath)"
                            + " [" + strConfigFile.toString() + "]"
                            + " ==>> exist = ["
                            + newxmlfile.exists() + "]");
        }

        // The new root is not checked for the file. Each call also re-tests whatever pathHead
        // holds, so a second call could prefix it again.
        if (!newxmlfile.exists()) {
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(chooseHeadPath)"
                                + " [" + strConfigFile.toString() + "]"
                                + " is not exist. ");
            }

            // The File from Environment is turned into a string by concatenation, so its path is
            // joined directly onto the head, which starts with a slash.
            pathHead = Environment.getExternalStorageDirectory() + pathHead;
        }

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(chooseHeadPath)"
                            + " pathHead = ["
                            + pathHead
                            + "]");
        }
    }

    /**
     * Fills every field in a fixed order: storage root, locale, model, country, config.xml, screen
     * class, derived folders, per-SKU html settings, then subtitle size. Each step reads what the
     * earlier ones set, so reordering changes the results.
     */
    public void init() {
        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(MyModelData1-init) start ...");
        }

        // Must come first, because getXmlStream() and the folder fields below all build on
        // pathHead.
        chooseHeadPath();

        mCurrentDeviceLanguage = Utils.getLocaleStr();

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(MyModelData1-init) mCurrentDeviceLanguage = ["
                            + mCurrentDeviceLanguage + "]");
        }

        // Build.MODEL is then rewritten for the two model names below, which adds a "_Pad" variant
        // on xlarge screens. languageSupported() and nothing else tells these variants apart.
        myModel = Build.MODEL;

        // The screen size is read directly here because mIsPad is not known yet and the portrait
        // flags from config.xml do not apply to this split.
        if (myModel.replaceAll(" ", "").equalsIgnoreCase("PadFoneInfinity")) {
            int screenSize = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            myModel = (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) ? ("PadFoneInfinity_Pad") : "PadFoneInfinity";
        }

        if (myModel.replaceAll(" ", "").equalsIgnoreCase("PadFoneInfinityA86")) {
            int screenSize = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            myModel = (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) ? ("PadFoneInfinity_PadA86") : "PadFoneInfinityA86";
        }

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(MyModelData1-init) myModel = ["
                            + myModel + "]");
        }

        // The country lists are per model, so the model name must be set first.
        Locale locale = Locale.getDefault();

        // The accepted country list depends on myModel, which is why the model is settled above.
        if (languageSupported()) {
            countryString = locale.getCountry().toLowerCase();
        }

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(MyModelData1-init) countryString = ["
                            + countryString + "]");
        }

        // Must run before isPad(), since it sets the portrait flags that isPad() reads, and before
        // the subtitle size below. Its return value is ignored.
        readConfig("config.xml");
        // Needed before readHtmlSetting(), because getDeviceType() and makeVideoPath() inside the
        // tab handlers read mIsPad.
        mIsPad = isPad();
        // Both folders have to exist before readHtmlSetting(), whose handlers build URLs and video
        // paths from them.
        pathAsusDemo = pathHead + "AsusDemo";
        pathMovies = pathHead + "Movies";
        // When getHtmlSettingPath() returns null, readHtmlSetting() skips parsing, so the intro,
        // spec and screensaver fields keep their defaults.
        readHtmlSetting(getHtmlSettingPath());
        // Uses the config.xml sizes when present; otherwise the defaults 45 for pads and 32 for
        // phones.
        subtitleFont = mIsPad ? padSubtitleSize : phoneSubtitleSize;
    }

    /**
     * SKUs are tried in document order and the first match wins. Returns null when SKUs.xml is
     * missing, fails to parse or lists no SKU, and readHtmlSetting() then does nothing.
     */
    public String getHtmlSettingPath() {
        List<Sku> skus = readSku();
        if (skus != null && !skus.isEmpty()) {
            // Each isMatchedSku() call re-runs the property, camera, storage and getprop probes,
            // so the cost grows with the number of SKUs listed.
            for (Sku sku : skus) {
                if (isMatchedSku(sku)) {
                    return sku.xml;
                }
            }

            // Fall back to the first SKU when none matches
            return skus.get(0).xml;
        }
        return null;
    }

    /**
     * Compares this device against one SKU. Any SKU field that is null or empty acts as a
     * wildcard, and every non-empty field must match, ignoring case.
     */
    private boolean isMatchedSku(Sku sku) {
        boolean result = false;
        // Defaults: single SIM "S" and no camera "N". Color is always "W", so a SKU with any other
        // non-empty color never matches.
        String mySim = "S";
        String myCamera = "N";
        String myColor = "W";

        String myDevice = getDeviceId();

        if (isMultiSim()) {
            mySim = "D";
        }

        // A whole number of gigabytes as text, for example "26", so the SKU's EMMC value must be
        // written the same way.
        String myemmc = getEmmcSize();

        if (hasCamera()) {
            myCamera = "Y";
        }

        // Example: a SKU with only SIM "D" and CAMERA "Y" matches any multi-SIM device that has a
        // camera, whatever its storage or device name.
        result = (TextUtils.isEmpty(sku.sim) || mySim.equalsIgnoreCase(sku.sim)) &&
                 (TextUtils.isEmpty(sku.emmc) || myemmc.equalsIgnoreCase(sku.emmc)) &&
                 (TextUtils.isEmpty(sku.camera) || myCamera.equalsIgnoreCase(sku.camera)) &&
                 (TextUtils.isEmpty(sku.color) || myColor.equalsIgnoreCase(sku.color)) &&
                 (TextUtils.isEmpty(sku.device) || myDevice.equalsIgnoreCase(sku.device));
        return result;
    }

    /**
     * Reads the ro.product.device property by running the getprop command and taking the first
     * line of its output. It returns "" when the command cannot be started, or whatever readLine()
     * yields.
     */
    private String getDeviceId() {
        String deviceId = "";
        try {
            // The reader and the process are released in the finally block even when reading
            // fails.
            Process p = Runtime.getRuntime().exec("getprop ro.product.device");
            BufferedReader in = new BufferedReader(
                new InputStreamReader(p.getInputStream()));
            try {
                deviceId = in.readLine();
            } finally {
                in.close();
                p.destroy();
            }
        } catch (IOException ex) {
            // Any IO failure while starting or reading is logged, and the empty default is
            // returned.
            ZLogger.e(LOG_TAG, ex);
        }

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(getDeviceId) deviceId = ["
                            + deviceId + "]");
        }

        return deviceId;
    }

    /**
     * Derives the SKU storage size from the external storage volume reported by StatFs, in whole
     * gigabytes.
     */
    private String getEmmcSize() {

        File sdcardFile = Environment.getExternalStorageDirectory();

        StatFs statFs = new StatFs(sdcardFile.getPath());

        long blockSize = statFs.getBlockSize();

        long totalBlocks = statFs.getBlockCount();

        // Integer division truncates at each step. For example, 4096-byte blocks × 7,000,000
        // blocks = 28,672,000,000 bytes, which gives 28,000,000 KB, then 27,343 MB, then 26 GB.
        long totalGbCapacity = (((blockSize * totalBlocks) / 1024) / 1024) / 1024;

        String emmc = String.valueOf(totalGbCapacity);

        return emmc;
    }

    /**
     * One entry of SKUs.xml. Each criterion left null or empty is ignored by isMatchedSku(), and
     * xml holds the settings file name relative to pathHead.
     */
    public static class Sku {
        public String sim;
        public String emmc;
        public String camera;
        public String color;
        public String device;
        public String xml;
    }

    /**
     * Parses pathHead + "SKUs.xml" into a list of Sku entries in document order. It returns null
     * when the file is missing or any parse error occurs, and an empty list when the file has no
     * SKU element.
     */
    public List<Sku> readSku() {
        List<Sku> data = null;
        Sku sku = null;

        InputStream is = getXmlStream("SKUs.xml");

        if (is == null) {
            return data;
        } else {
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(is, "UTF-8");

                int eventType = parser.getEventType();

                // nextText() leaves the parser on the child's end tag, so the next() at the bottom
                // moves past it without dispatching that end tag as a SKU close.
                while (XmlPullParser.END_DOCUMENT != eventType) {

                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            // The list exists only once START_DOCUMENT has been seen, which is the
                            // first event after setInput().
                            data = new ArrayList<Sku>();
                            break;
                        case XmlPullParser.START_TAG:
                            String nameStrSTag = parser.getName();
                            // Element names compare ignoring case, so "sku" and "Sku" both open a
                            // new entry. A nested SKU start discards the unfinished entry.
                            if (nameStrSTag.equalsIgnoreCase("SKU")) {
                                sku = new Sku();
                            } else if (sku != null) {
                                if (nameStrSTag.equalsIgnoreCase("SIM")) {
                                    sku.sim = parser.nextText();
                                } else if (nameStrSTag.equalsIgnoreCase("EMMC")) {
                                    sku.emmc = parser.nextText();
                                } else if (nameStrSTag.equalsIgnoreCase("CAMERA")) {
                                    sku.camera = parser.nextText();
                                } else if (nameStrSTag.equalsIgnoreCase("COLOR")) {
                                    sku.color = parser.nextText();
                                } else if (nameStrSTag.equalsIgnoreCase("DEVICE")) {
                                    sku.device = parser.nextText();
                                } else if (nameStrSTag.equalsIgnoreCase("XML")) {
                                    sku.xml = parser.nextText();
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            String nameStrETag = parser.getName();

                            // Only a closed SKU element is added, so a document that ends with one
                            // left unclosed loses that last entry.
                            if (nameStrETag.equalsIgnoreCase("SKU")
                                && sku != null) {
                                data.add(sku);
                                sku = null;
                            }
                            break;
                    }

                    eventType = parser.next();
                }

            } catch (Exception ex) {
                // Any exception, including a bad nextText() call on a child that has children of
                // its own, discards the whole list.
                ZLogger.e(LOG_TAG, ex);
                data = null;
            } finally {
                closeXmlStream(is);
            }
        }
        return data;
    }

    /**
     * Reads the per-SKU settings XML from pathHead + pathString. Each start tag inside a TAB
     * element goes to the handler named by that TAB's first attribute, which fills mIntroHtml,
     * mSpecHtml, screenSaverName and mDefaultLanguage. A null path or a missing file does nothing.
     */
    public void readHtmlSetting(String pathString) {
        String nameStr = "";
        String tag = null;

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(readHtmlSetting)"
                            + " fileName = ["
                            + pathString + "]");
        }

        // null comes from getHtmlSettingPath() when SKUs.xml gave no entries.
        if (pathString != null) {
            InputStream is = getXmlStream(pathString);

            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(readHtmlSetting)"
                                + " InputStream = ["
                                + (is == null ? "NULL" : "NOT NULL") + "]");
            }

            // A missing file leaves mDefaultLanguage at its previous value, null after
            // construction.
            if (is == null) {
                return;
            } else {
                XmlPullParser parser = Xml.newPullParser();
                try {
                    parser.setInput(is, "UTF-8");

                    int eventType = parser.getEventType();

                    while (XmlPullParser.END_DOCUMENT != eventType) {

                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                // A new map each parse, so entries from an earlier settings file
                                // do not carry over.
                                mDefaultLanguage = new HashMap<String, String>();
                                break;
                            case XmlPullParser.START_TAG:
                                nameStr = parser.getName();

                                // The tab kind is taken from attribute index 0 whatever its name,
                                // so the attribute order in the XML matters. A TAB with no
                                // attributes throws and ends the parse.
                                if (nameStr.equalsIgnoreCase("TAB")) {
                                    tag = parser.getAttributeValue(0);
                                }

                                // The TAB element itself also reaches the handlers; handleIntro(),
                                // handleSpec() and handleScreensaver() ignore it by name, and
                                // handleDefaultLanguage() returns early on it.
                                if ("INTRO".equals(tag)) {
                                    handleIntro(parser);
                                }

                                if ("SPEC".equals(tag)) {
                                    handleSpec(parser);
                                }

                                if ("SCREENSAVER".equals(tag)) {
                                    handleScreensaver(parser);
                                }

                                if ("Multi-Language".equals(tag)) {
                                    handleDefaultLanguage(parser);
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                nameStr = parser.getName();

                                // Closing the TAB resets the kind, so elements between tabs reach
                                // no handler.
                                if (nameStr.equalsIgnoreCase("TAB")) {
                                    tag = null;
                                }
                                break;
                        }

                        eventType = parser.next();
                    }

                } catch (Exception ex) {
                    // Fields set before the failure keep their values; nothing is rolled back.
                    ZLogger.e(LOG_TAG, ex);
                } finally {
                    closeXmlStream(is);
                }
            }
        }
    }

    private void handleIntro(XmlPullParser parser)
    throws XmlPullParserException, IOException {
        String name = parser.getName();

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(handleIntro)"
                            + " name = ["
                            + name + "]");
        }

        // Any other element in the tab is only logged. With several id elements, the last one
        // wins.
        if (name.equalsIgnoreCase("id")) {
            String idValue = parser.nextText();

            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(handleIntro)"
                                + " idValue = ["
                                + idValue + "]");
            }

            // isFactory is read at parse time, so this reflects the flag from the getInstance()
            // call that ran init().
            if (isFactory) {
                mIntroHtml = makeUrlFactory(idValue);
            }else{
                mIntroHtml = makeUrl(idValue);
            }

            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(handleIntro)"
                                + " mIntroHtml = ["
                                + mIntroHtml + "]");
            }
        }
    }

    /**
     * Same resolution as handleIntro(), but the result goes into mSpecHtml.
     */
    private void handleSpec(XmlPullParser parser)
    throws XmlPullParserException, IOException {
        String name = parser.getName();

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(handleSpec)"
                            + " name = ["
                            + name + "]");
        }

        if (name.equalsIgnoreCase("id")) {
            String idValue = parser.nextText();

            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(handleSpec)"
                                + " idValue = ["
                                + idValue + "]");
            }

            if (isFactory) {
                mSpecHtml = makeUrlFactory(idValue);
            }else{
                mSpecHtml = makeUrl(idValue);
            }

            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(handleSpec)"
                                + " mSpecHtml = ["
                                + mSpecHtml + "]");
            }
        }
    }

    /**
     * Each child element of the Multi-Language tab becomes one map entry: its element name is the
     * locale key and its text is the locale folder makeUrl() uses instead. For example,
     * <de_AT>de_DE</de_AT> sends de_AT to the de_DE folder.
     */
    private void handleDefaultLanguage(XmlPullParser parser)
    throws XmlPullParserException, IOException {
        String name = parser.getName();

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(handleDefaultLanguage)"
                            + " name = ["
                            + name + "]");
        }

        // The TAB start tag is also dispatched here; calling nextText() on it would throw because
        // it has child elements.
        if (name.equalsIgnoreCase("TAB")) {
            return;
        }

        // A later element with the same name replaces the earlier mapping.
        String value = parser.nextText();

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(handleDefaultLanguage)"
                            + " value = ["
                            + value + "]");
        }

        // mDefaultLanguage is never null here, because START_DOCUMENT created it before any tag
        // could arrive.
        mDefaultLanguage.put(name, value);
    }

    /**
     * Picks the screensaver from the en_US element and from the element named after the current
     * locale, for example de_DE. The choice is kept only when the matching video under the movies
     * folder exists. When both exist, the one later in the document wins, because each assignment
     * replaces the last.
     */
    private void handleScreensaver(XmlPullParser parser)
    throws XmlPullParserException, IOException {
        String videoName;
        String name = parser.getName();

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(handleScreensaver)"
                            + " name = ["
                            + name + "]");
        }

        // The en_US check comes first, so for an en_US device this branch handles it and the
        // locale branch below never runs.
        if (name.equalsIgnoreCase("en_US")) {
            videoName = parser.nextText();
            if (!TextUtils.isEmpty(videoName)) {
                String videoNamePath = makeVideoPath(videoName);
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG,
                                    "(handleScreensaver) 1."
                                    + " <" + name + ">"
                                    + "-videoName = ["
                                    + videoName + "]");
                    ZLogger.d(LOG_TAG,
                                    "(handleScreensaver) 1."
                                    + " <" + name + ">"
                                    + "-videoNamePath = ["
                                    + videoNamePath + "]");
                }
                // The existence check uses the pad or phone variant path, but outside factory mode
                // only the bare name given in the XML is stored.
                if (isExist(videoNamePath)) {
                    // Factory mode stores the full path, for example
                    // "<pathHead>Movies/demo-pad.mp4" on a pad.
                    if (isFactory) {
                        screenSaverName = videoNamePath;
                    } else {

                        screenSaverName = videoName;
                    }

                    if (ZLogger.isDebug) {
                        ZLogger.d(LOG_TAG,
                                        "(handleScreensaver) 1."
                                        + " screenSaverName = ["
                                        + screenSaverName + "]"
                                        + " is exist.");
                    }

                }
            }
        } else if (name.equalsIgnoreCase(getLocaleStr())) {
            // Same handling as the en_US branch, for the element whose name equals
            // Locale.getDefault().toString().
            videoName = parser.nextText();
            if (!TextUtils.isEmpty(videoName)) {
                String videoNamePath = makeVideoPath(videoName);
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG,
                                    "(handleScreensaver) 2."
                                    + " <" + name + ">"
                                    + "-videoName = ["
                                    + videoName + "]");
                    ZLogger.d(LOG_TAG,
                                    "(handleScreensaver) 2."
                                    + " <" + name + ">"
                                    + "-videoNamePath = ["
                                    + videoNamePath + "]");
                }
                if (isExist(videoNamePath)) {
                    if (isFactory) {
                        screenSaverName = videoNamePath;
                    } else {

                        screenSaverName = videoName;
                    }

                    if (ZLogger.isDebug) {
                        ZLogger.d(LOG_TAG,
                                        "(handleScreensaver) 2."
                                        + " screenSaverName = ["
                                        + screenSaverName + "]"
                                        + " is exist.");
                    }

                }
            }
        }
    }

    /**
     * Reads pathHead + pathString and sets the display flags, subtitle sizes and screensaver
     * config from elements matched by name, ignoring case and nesting depth. The returned list is
     * never filled: it is empty on success or when the file is missing, and null after a parse
     * error.
     */
    public ArrayList<String> readConfig(String pathString) {
        InputStream is = getXmlStream(pathString);
        ArrayList<String> plist = null;
        String nameStr = "";

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(readConfig)"
                            + " fileName = ["
                            + pathString + "]");
        }

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(readConfig)"
                            + " InputStream = ["
                            + (is == null ? "NULL" : "NOT NULL") + "]");
        }

        // A missing config.xml keeps every default, so isPad() uses the screen size alone.
        if (is == null) {
            plist = new ArrayList<String>();
            return plist;
        }

        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(is, "UTF-8");

            int eventType = parser.getEventType();

            while (XmlPullParser.END_DOCUMENT != eventType) {

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // Created at START_DOCUMENT, so a successful parse returns an empty list,
                        // not null.
                        plist = new ArrayList<String>();
                        break;
                    case XmlPullParser.START_TAG:

                        nameStr = parser.getName();

                        if (ZLogger.isDebug) {
                            ZLogger.d(LOG_TAG,
                                            "(readConfig)"
                                            + " START_TAG"
                                            + " - name = ["
                                            + nameStr + "]");
                        }

                        // Each branch calls nextText(), so a matched element must hold only text.
                        // Only one of these names can match a given tag, so at most one nextText()
                        // runs per tag.
                        if (nameStr.equalsIgnoreCase("has_promotepage")) {
                            // Integer.valueOf throws on non-numeric text such as "yes". The catch
                            // below then ends the parse, and elements after it are skipped while
                            // earlier ones stay applied.
                            int i = Integer.valueOf(parser.nextText());

                            if (i > 0) {
                                mHasProm = true;
                            }
                        }

                        if (nameStr.equalsIgnoreCase("ZenSeries")) {
                            mZenSeries = parser.nextText();
                        }

                        if (nameStr.equalsIgnoreCase("has_Temperature")) {
                            int i = Integer.valueOf(parser.nextText());

                            if (i > 0) {
                                mHasTemp = true;
                            }
                        }

                        if (nameStr.equalsIgnoreCase("padmode_portrait")) {
                            int i = Integer.valueOf(parser.nextText());
                            if (i > 0) {
                                mIsPortraitPad = true;
                            }
                        }

                        if (nameStr.equalsIgnoreCase("screenXLARGE_portrait")) {
                            int i = Integer.valueOf(parser.nextText());
                            if (i > 0) {
                                mIsPortraitScreenXLarge = true;
                            }
                        }

                        if (nameStr.equalsIgnoreCase("phone_subtitle_size")) {
                            // The size is taken as written; init() copies it into subtitleFont
                            // afterwards.
                            phoneSubtitleSize = Integer.valueOf(parser.nextText());
                        }

                        if (nameStr.equalsIgnoreCase("pad_subtitle_size")) {
                            padSubtitleSize = Integer.valueOf(parser.nextText());
                        }

                        if (nameStr.equalsIgnoreCase("BBY")) {
                            int i = Integer.valueOf(parser.nextText());
                            if (i > 0) {
                                mIsBBY = true;
                            }
                        }

                        if (nameStr.equalsIgnoreCase("add_video")) {
                            // Only exactly 1 enables this; 2 or 0 disable it, and a later element
                            // overrides an earlier one.
                            isConfigScreenSaver = Integer.parseInt(parser.nextText()) == 1;
                            if (ZLogger.isDebug)
                                ZLogger.d(LOG_TAG, "(readConfig)"
                                    + " isConfigScreenSaver = ["
                                    + isConfigScreenSaver + "]");
                        }

                        if (nameStr.equalsIgnoreCase("video_path")) {
                            mConfigScreenSaverVideoPath = parser.nextText();
                            if (ZLogger.isDebug)
                                ZLogger.d(LOG_TAG, "(readConfig)"
                                    + " mConfigScreenSaverVideoPath = ["
                                    + mConfigScreenSaverVideoPath + "]");
                        }

                        if (nameStr.equalsIgnoreCase("auto_rotate")) {
                            isAutoRotate = Integer.parseInt(parser.nextText()) == 1;
                            if (ZLogger.isDebug)
                                ZLogger.d(LOG_TAG, "(readConfig)"
                                    + " isAutoRotate = ["
                                    + isAutoRotate + "]");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }

                eventType = parser.next();
            }

        } catch (Exception ex) {
            // The null return tells callers the parse failed, even though fields set before the
            // error remain.
            ZLogger.e(LOG_TAG, ex);
            plist = null;
        } finally {
            closeXmlStream(is);
        }

        return plist;
    }

    /**
     * Appends an image extension to a base path, preferring ".png" when that file exists.
     * Otherwise it returns the ".jpg" path without checking it.
     */
    public String addSuffix(String filename) {

        StringBuilder sbPNG = new StringBuilder();
        sbPNG.append(filename).append(".png");
        StringBuilder sbJPG = new StringBuilder();
        sbJPG.append(filename).append(".jpg");

        if (isExist(sbPNG.toString())) {
            return sbPNG.toString();
        } else {
            return sbJPG.toString();
        }
    }

    /**
     * Strips the text after the last dot, for example "clip.mp4" gives "clip". A name with no dot
     * makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    public String getPrefix(String filename) {
        int dot = filename.lastIndexOf('.');
        return filename.substring(0, dot);
    }

    /**
     * Returns "" for every key; the key is not looked up.
     */
    public String getStringByKey(String key) {
        String valueString = "";
        return valueString;
    }

    /**
     * Looks up a string resource by its name in this app's package. It returns "" when no such
     * resource exists, since getIdentifier() then gives 0.
     */
    public String getStringByTag(String tag) {
        String valString = "";
        Resources mRes = mContext.getResources();

        int sID =
            mRes.getIdentifier(tag, "string", mContext.getPackageName());

        if (sID <= 0) {
            return valString;
        }

        valString = mRes.getString(sID);
        return valString;
    }

    /**
     * Holder for one video entry: display texts, an optional thumbnail, a file name, two flags and
     * coordinates. Fields are public and none are validated; the no-argument constructor leaves
     * them null, false or zero.
     */
    public static class VideoItem {

        public String title;
        public String content;
        public BitmapDrawable thumbnail;
        public String name;
        public boolean bFHD, bsensor;
        public int x, y;

        public VideoItem(String _name, String _title,
                         String _content, BitmapDrawable _bd) {
            this.name = _name;
            this.title = _title;
            this.content = _content;
            this.thumbnail = _bd;
        }

        public VideoItem() {
        }

        /**
         * The thumbnail prints through its own toString(), not as image data.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("VideoItem [name=").append(name).append(", ");
            sb.append("title=").append(title).append(", ");
            sb.append("content=").append(content).append(", ");
            sb.append("bsensor=").append(bsensor).append(", ");
            sb.append("bFHD=").append(bFHD).append(", ");
            sb.append("x=").append(x).append(", ");
            sb.append("y=").append(y).append(", ");
            sb.append("thumbnail=").append(thumbnail).append("]");
            return sb.toString();
        }
    }

    /**
     * Holder that links a key and a display name to one VideoItem; all fields start null.
     */
    public static class FeatureItem {
        public String key;
        public String name;      // item name
        public VideoItem vi;      // video item

        public FeatureItem() {}
    }

    /**
     * Resolves a drawable resource name to its id in this package, or 0 when none matches.
     */
    public int getIdByTag(String tag) {
        Resources mRes = mContext.getResources();
        return mRes.getIdentifier(tag, "drawable", mContext.getPackageName());
    }

    /**
     * Folder level under the html tree: "S2" for pad screens or when hasCoverStatus is set,
     * otherwise "S1". It therefore depends on isPad() having run in init().
     */
    public String getDeviceType() {
        if (mIsPad || hasCoverStatus) {
            return "S2";
        } else {
            return "S1";
        }
    }

    /**
     * Returns null when pathHead + filename does not exist or cannot be opened. Otherwise the
     * caller owns the stream; the readers here close it with closeXmlStream once the parse ends.
     */
    InputStream getXmlStream(String filename) {
        String pathString = pathHead + filename;
        File newxmlfile = new File(pathString);
        InputStream is = null;

        if (newxmlfile.exists()) {
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(getXmlStream)"
                                + " ["
                                + newxmlfile.getAbsolutePath() + "]"
                                + " is exist.");
            }

            // A file that vanishes between the exists() check and the open is logged, and null is
            // returned as for a missing file.
            try {
                is = new FileInputStream(newxmlfile);
            } catch (java.io.FileNotFoundException fe) {
                ZLogger.e(LOG_TAG, fe);
            }
        } else {
            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(getXmlStream)"
                                + " ["
                                + newxmlfile.getAbsolutePath() + "]"
                                + " is not exist.");
            }
        }

        return is;
    }

    /**
     * Closes the stream if one is open; a failed close is logged and not rethrown, so the parse
     * result still stands.
     */
    private void closeXmlStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                ZLogger.e(LOG_TAG, e);
            }
        }
    }

    /**
     * Plain existence test on the path as given, relative or absolute; a directory also counts.
     */
    public boolean isExist(String pathString) {
        File newFile = new File(pathString);
        return newFile.exists();
    }

    /**
     * Uses Locale.toString(), for example "en_US" or "zh_TW". This is the form the html locale
     * folders, screensaver elements and subtitle names are matched against.
     */
    public String getLocaleStr() {
        return Locale.getDefault().toString();
    }

    /**
     * True when the first dot is followed by non-blank text. For example, "intro.htm" gives true,
     * while "intro." and "intro" give false.
     */
    private boolean hasExtFilename(String filename) {
        boolean result = false;
        // Only the first dot counts, so "a.b." is seen as having an extension.
        int index = filename.indexOf(".");
        if (-1 != index) {
            int myindex = index + 1;
            String sfilename = (filename.substring(myindex)).trim();
            if (sfilename.length() != 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Adds an html extension to a full path, trying ".htm" and then ".html". It returns "" when
     * neither file exists. The dot test runs on the whole string passed in, directory part
     * included.
     */
    private String addExtFilename(String filename) {
        StringBuilder sbNewFile = null;
        String result = "";

        int index = filename.indexOf(".");

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(addExtFilename)"
                            + " dotIndex = ["
                            + index + "]");
        }

        // No dot anywhere: "x/intro" becomes "x/intro.htm" and then "x/intro.html".
        if (-1 == index) {

            sbNewFile = new StringBuilder(filename);
            sbNewFile.append(".htm");

            if (Utils.isExist(sbNewFile.toString())) {
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG,
                                    "(addExtFilename) 1."
                                    + " sbNewFile = ["
                                    + sbNewFile.toString() + "]"
                                    + " is exist.");
                }

                result = sbNewFile.toString();
            } else {
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG,
                                    "(addExtFilename) 2."
                                    + " sbNewFile = ["
                                    + sbNewFile.toString() + "]"
                                    + " is not exist.");
                }

                // Turns the ".htm" candidate into ".html" in place, so the second check costs no
                // new builder.
                sbNewFile.append("l");

                if (Utils.isExist(sbNewFile.toString())) {
                    if (ZLogger.isDebug) {
                        ZLogger.d(LOG_TAG,
                                        "(addExtFilename) 3."
                                        + " sbNewFile = ["
                                        + sbNewFile.toString() + "]"
                                        + " is exist.");
                    }

                    result = sbNewFile.toString();
                } else {
                    if (ZLogger.isDebug) {
                        ZLogger.d(LOG_TAG,
                                        "(addExtFilename) 4."
                                        + " sbNewFile = ["
                                        + sbNewFile.toString() + "]"
                                        + " is not exist.");
                    }

                    // "" tells the caller to fall back to the unextended path.
                    result = "";
                }
            }
        } else {

            // A dot is present, so only "htm" is added, for a name ending in a dot: "intro."
            // becomes "intro.htm" and then "intro.html".
            sbNewFile = new StringBuilder(filename);
            sbNewFile.append("htm");

            if (Utils.isExist(sbNewFile.toString())) {
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG,
                                    "(addExtFilename) 5."
                                    + " sbNewFile = ["
                                    + sbNewFile.toString() + "]"
                                    + " is exist.");
                }

                result = sbNewFile.toString();
            } else {
                if (ZLogger.isDebug) {
                    ZLogger.d(LOG_TAG,
                                    "(addExtFilename) 6."
                                    + " sbNewFile = ["
                                    + sbNewFile.toString() + "]"
                                    + " is not exist.");
                }

                sbNewFile.append("l");

                if (Utils.isExist(sbNewFile.toString())) {
                    if (ZLogger.isDebug) {
                        ZLogger.d(LOG_TAG,
                                        "(addExtFilename) 7."
                                        + " sbNewFile = ["
                                        + sbNewFile.toString() + "]"
                                        + " is exist.");
                    }

                    result = sbNewFile.toString();
                } else {
                    if (ZLogger.isDebug) {
                        ZLogger.d(LOG_TAG,
                                        "(addExtFilename) 8."
                                        + " sbNewFile = ["
                                        + sbNewFile.toString() + "]"
                                        + " is not exist.");
                    }

                    result = "";
                }
            }
        }

        return result;
    }

    public String makeUrl(String filename) {
        String newUrl = "file://";
        StringBuilder sb = null;
        boolean newResult = hasExtFilename(filename);

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(makeUrl)"
                            + " name = ["
                            + filename + "]"
                            + ", hasExtFileName = ["
                            + newResult + "]");
        }

        sb = new StringBuilder();
        // Needs pathAsusDemo and mIsPad from init(); before that, the base starts with "null".
        sb.append(pathAsusDemo)
        .append("/").append(getDeviceType()).append("/html/");

        String localeString = getLocaleStr();

        // Example: with the entry de_AT → de_DE, a de_AT device looks in the de_DE folder.
        if (mDefaultLanguage != null) {
            String tmpString = mDefaultLanguage.get(localeString);
            if (!TextUtils.isEmpty(tmpString)) {
                localeString = tmpString;
            }
        }

        // Only the chosen locale folder is checked; the en_US fallback is used without checking
        // that it exists.
        if (!isExist(sb.toString() + localeString)) {
            localeString = "en_US";
        }

        sb.append(localeString)
        .append("/").append(filename);

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(makeUrl)"
                            + " local = ["
                            + localeString + "]");
        }

        String pathString = null;

        // Names that already carry an extension skip the .htm/.html probe and are used as given.
        if (!newResult) {
            String tmp = null;
            tmp = addExtFilename(sb.toString());

            if (ZLogger.isDebug) {
                ZLogger.d(LOG_TAG,
                                "(makeUrl)"
                                + " newPath = ["
                                + tmp + "]");
            }

            if (tmp.length() != 0) {
                pathString = tmp;
            }
        }

        if (pathString == null) {
            pathString = sb.toString();
        }

        if (isExist(pathString)) {
            newUrl = newUrl + pathString;
        }

        if (ZLogger.isDebug) {
            ZLogger.d(LOG_TAG,
                            "(makeUrl)"
                            + " path = ["
                            + pathString + "]");

            ZLogger.d(LOG_TAG,
                            "(makeUrl)"
                            + " newUrl = ["
                            + newUrl + "]");
        }

        return newUrl;
    }

    public String makeUrlFactory(String filename) {
        StringBuilder sb = null;
        boolean newResult = hasExtFilename(filename);

        sb = new StringBuilder();
        sb.append(pathAsusDemo).append("/").append(getDeviceType());
        sb.append("/html/");

        // Fixed locale, so factory pages do not follow the device language.
        String localeString = "en_US";
        sb.append(localeString)
        .append("/").append(filename);

        String pathString = null;

        // When the .htm/.html probe finds nothing, the plain path is returned, whether or not it
        // exists.
        if (!newResult) {
            String tmp = null;
            tmp = addExtFilename(sb.toString());

            if (tmp.length() != 0) {
                pathString = tmp;
            }
        } else {
            pathString = sb.toString();
        }

        if (pathString == null) {
            pathString = sb.toString();
        }

        return pathString;
    }

    /**
     * Maps a video name to its file under the movies folder, adding "-pad" before the extension
     * for pad screens or when hasCoverStatus is set. For example, "demo.mp4" on a pad gives
     * pathMovies + "/demo-pad.mp4".
     */
    public String makeVideoPath(String filename) {
        StringBuilder sbString = null;
        String newVideoString = "";

        // With no dot, pos becomes 0: the prefix is empty and the whole name becomes the suffix,
        // so "-pad" lands in front of it.
        int pos = filename.lastIndexOf(".");
        if (pos < 0) {
            pos = 0;
        }
        String prefix = filename.substring(0, pos);
        String suffix = filename.substring(pos);
        StringBuilder sb = new StringBuilder(prefix);
        // Must match the names used when the movie files were produced, because
        // handleScreensaver() keeps a video only if this exact path exists.
        if (mIsPad || hasCoverStatus) {
            sb.append("-pad");
        }

        sbString = new StringBuilder();
        sbString.append(pathMovies)
        .append("/").append(sb.toString()).append(suffix);
        newVideoString = sbString.toString();

        return newVideoString;
    }

    /**
     * Finds the subtitle file for a video name: pathHead + "Movies/<name without
     * extension>[-pad]_<locale>.srt". It falls back to the en_US file without checking that it
     * exists. The name must contain a dot, or getPrefix() throws.
     */
    public String makeSubPath(String filename) {
        StringBuilder subssb = null;
        String returnString = null;

        subssb = new StringBuilder();

        subssb.append(pathHead)
        .append("Movies").append("/")
        .append(getPrefix(filename));

        // Only hasCoverStatus adds "-pad" here, not mIsPad, so a pad screen uses the same subtitle
        // names as a phone.
        if (hasCoverStatus) {
            subssb.append("-pad");
        }

        subssb.append("_");

        StringBuilder tmpStringBuilder = new StringBuilder();

        tmpStringBuilder.append(subssb.toString());
        tmpStringBuilder.append(getLocaleStr());
        tmpStringBuilder.append(".srt");

        // Example: "demo.mp4" with locale fr_FR tries "…/Movies/demo_fr_FR.srt" and otherwise
        // returns "…/Movies/demo_en_US.srt".
        if (isExist(tmpStringBuilder.toString())) {
            returnString = tmpStringBuilder.toString();
        } else {
            subssb.append("en_US.srt");
            returnString = subssb.toString();
        }

        return returnString;
    }

    /**
     * Only requests garbage collection; no field is released.
     */
    public void recycle() {
        System.gc();
    }

    /**
     * Detaches the drawable's callback and frees its bitmap. The drawable must not be drawn
     * afterwards, and a drawable of another class makes the cast throw ClassCastException.
     */
    public void recycleDrawable(Drawable dw) {
        dw.setCallback(null);
        // The null and isRecycled() checks keep a second call on the same drawable from recycling
        // twice.
        Bitmap bm = ((BitmapDrawable) dw).getBitmap();
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }

}
