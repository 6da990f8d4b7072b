/*
 * Reads the battery state from the sticky ACTION_BATTERY_CHANGED broadcast, and reads a
 * power-saving setting from an XML config file. isNeedBatteryMonitor parses that file and, as a
 * side effect, may replace the threshold that getBatteryLevelConfig returns, so the threshold
 * reflects the file only after isNeedBatteryMonitor has run. isCharging and getBatteryLevel fetch
 * a fresh battery intent on each call and keep no state.
 */
package com.teltario.livedemoservice.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.teltario.livedemoservice.tool.Const;
import com.teltario.livedemoservice.tool.XMLParser;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BatteryMoniter {

    private static final String LOG_TAG = "LiveDemoSrv3:BatteryMoniter";
    Context mContext = null;
    /**
     * Threshold percentage; it stays 50 until isNeedBatteryMonitor reads a parseable
     * batterycapacity value while the mode is 1.
     */
    private int mBatteryLevel = 50;

    public BatteryMoniter(Context context) {
        mContext = context;
    }

    public int getBatteryLevelConfig() {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(getBatteryLevelConfig) mBatteryLevel=["+mBatteryLevel+"]");
        return mBatteryLevel;
    }

    public boolean isCharging() {
        int status = getBatteryIntent().getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging;
        // A full battery counts as charging too; any other status gives false, including the -1
        // default when the extra is absent.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        return isCharging;
    }

    public float getBatteryLevel() {
        Intent batteryIntent = getBatteryIntent();
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The float cast avoids integer division: level 45 with scale 100 gives 0.45, which is
        // returned as 45.0.
        float batteryPct = level / (float) scale;
        return batteryPct * 100;
    }

    private Intent getBatteryIntent() {
        IntentFilter intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver registers nothing and only returns the current sticky
        // battery intent.
        Intent batteryIntent = mContext.registerReceiver(null, intentfilter);
        return batteryIntent;
    }

    /**
     * Returns true when the file cannot be read or parsed, or when it has no powersaving or
     * powersaving_mode element, and also when the mode is 1. Any other mode, including text that
     * fails to parse, returns false.
     */
    public boolean isNeedBatteryMonitor() {
        boolean bNeedBatteryMonitor = true;
        XMLParser parser = new XMLParser(); // getting XML
        Document doc = null;
        try {
            doc = parser.getXmlFromFile(new File(Const.Hidden_Partition_ConfigXml_path)); // getting DOM element
        } catch (Exception e) {
            ZLogger.e(LOG_TAG, e);
        }
        // Without a config file the monitor stays enabled
        if(doc != null) {
            Element e = null;
            NodeList nl = doc.getElementsByTagName("powersaving");
            if(nl != null && nl.getLength() > 0) e = (Element) nl.item(0);

            if(e != null) {
                NodeList mNodeList = e.getElementsByTagName("powersaving_mode");
                if(mNodeList != null && mNodeList.getLength() > 0) {
                    Element em = (Element) mNodeList.item(0);
                    if(em != null) {
                        String mode = em.getTextContent();
                        int im = 0;
                        if(mode != null) {
                            try {
                                // If the mode text does not parse, im keeps its value of 0 and the
                                // else branch below turns the monitor off.
                                im = Integer.parseInt(mode);
                            } catch (Exception e2) {
                                ZLogger.e(LOG_TAG, e2);
                            }
                            if(im == 1) {
                                // batterycapacity is looked up only inside the first powersaving
                                // element, not across the whole document.
                                NodeList pn = e.getElementsByTagName("batterycapacity");
                                if(pn != null && pn.getLength() > 0) {
                                    Element pm = (Element) pn.item(0);
                                    if(pm != null) {
                                        String capacity = pm.getTextContent();
                                        if(capacity != null) {
                                            try {
                                                // Integer.parseInt does not trim, so text with
                                                // surrounding whitespace fails here and the previous
                                                // threshold is kept.
                                                mBatteryLevel = Integer.parseInt(capacity);
                                            } catch (Exception e2) {
                                                ZLogger.e(LOG_TAG, e2);
                                            }
                                        }
                                    }
                                }
                            } else {
                                bNeedBatteryMonitor = false;
                            }
                        }
                    }
                }
            }
        }
        return bNeedBatteryMonitor;
    }
}
