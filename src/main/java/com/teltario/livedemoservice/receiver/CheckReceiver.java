/*
 * On a broadcast, initializes system properties and hands the work to a background thread. The
 * thread runs the partition check in factory mode and writes the result, "1 ok" or "0 error", to
 * flag.txt at the root of external storage, replacing any earlier content.
 */
package com.teltario.livedemoservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.teltario.livedemoservice.tool.SystemUtils;
import com.teltario.livedemoservice.tool.ZLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CheckReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "LiveDemoSrv3:CheckReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(onReceive) SystemUtils.initSysProp()");
        SystemUtils.initSysProp(context);

        // The directory walk and the file write run off the broadcast thread; onReceive returns as
        // soon as the thread starts.
        new CheckThread(context).start();
    }

    class CheckThread extends Thread{

        private Context mContext;

        public CheckThread(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            super.run();
            try {
                // sdcardPath is only logged; the output path is rebuilt from the same directory on
                // the next line.
                String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(CheckThread) sdcardPath = [" + sdcardPath + "]");
                String nPath = Environment.getExternalStorageDirectory()+"/flag.txt";
                String flag = isOk(mContext);
                writeSDFile(nPath, flag);
            } catch (IOException e) {
                ZLogger.e(LOG_TAG, e);
            }
        }
    }

    /**
     * The static factory flag is raised only around this one check, so the /APD entry-count rule
     * applies only here. The method is synchronized on the class, so the checks of two broadcasts,
     * each with its own receiver instance, do not overlap.
     */
    private static synchronized String isOk(Context context) {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(isOk) start ...");
        String flag;
        PartitionManager.isFromFactory = true;
        if(PartitionManager.getInstance(context).canActived()) {
            flag = "1 ok";
        } else {
            flag = "0 error";
        }
        PartitionManager.isFromFactory = false;
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(isOk) flag = [" + flag + "]");
        return flag;
    }

    private void writeSDFile(String fileName, String write_str) throws IOException {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG, "(writeSDFile) fileName:[" + fileName + ", write_str:[" + write_str + "]");
        File file = new File(fileName);
        // Without the append flag the file is truncated. If opening fails, the IOException is
        // thrown before the try, so there is no stream to close.
        FileOutputStream fos = new FileOutputStream(file);

        // Uses the platform default charset; both possible flag strings are plain ASCII.
        byte[] bytes = write_str.getBytes();
        try {
            fos.write(bytes);
        } finally {
            fos.close();
        }
    }
}
