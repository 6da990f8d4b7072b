/*
 * Runs one HTTP job as a Runnable: either a request built from an XComeHttpRequest or a file
 * download to a local path. Callers set the mode and its inputs with the setters before run, then
 * read the outcome through the getters. mDownloadFinish serves as both completion flag and result:
 * it stays 0 until run ends, becomes 1 after the request mode, takes whatever downloadHttp returns
 * in download mode, and is -1 when no valid mode was set.
 */
package com.teltario.livedemoservice.http;

import com.teltario.livedemoservice.tool.ZLogger;

import java.io.IOException;
import java.net.HttpURLConnection;

public class RunnableXComeHttp implements Runnable {

    private static final String LOG_TAG = "LiveDemoSrv3:RunnableXComeHttp";

    public static final int METHOD_UNSET = 0;
    public static final int METHOD_CONNECT_HTTP = 1;
    public static final int METHOD_DOWNLOAD = 2;

    private int mMethod = METHOD_UNSET;

    private String mUrl = null;
    private String mLocalPath = null;
    private int mDownloadFinish = 0;

    private XComeHttpRequest mXComeRequest = null;
    private XComeHttpResponse mXComeResponse = null;
    /**
     * Stays null unless the request mode got status 200 with a non-empty body.
     */
    private String body = null;

    public void setMethod(int method) {
        mMethod = method;
    }

    public void setXComeHttpRequest(XComeHttpRequest xcomeRequest) {
        mXComeRequest = xcomeRequest;
    }

    public void setDownloadUrl(String url, String localPath) {
        mUrl = url;
        mLocalPath = localPath;
    }

    public XComeHttpResponse getXComeHttpResponse() {
        return mXComeResponse;
    }

    public String getBody() {
        return body;
    }

    public int getDownloadFinish() {
        return mDownloadFinish;
    }

    @Override
    public void run() {
        switch (mMethod) {
            case METHOD_CONNECT_HTTP:
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(run-METHOD_CONNECT_HTTP) connectHttp()");
                try {
                    // If connectHttp throws, the response and body keep their earlier values, null
                    // on a fresh instance, yet mDownloadFinish still becomes 1, so callers must
                    // check them rather than the flag alone.
                    mXComeResponse = XComeHttpConnection.connectHttp(mXComeRequest);
                    // A 200 reply with a zero-length body leaves body null, as does any non-200
                    // status.
                    if (HttpURLConnection.HTTP_OK == mXComeResponse.getResponseCode()
                            && mXComeResponse.getResponseBodyLength() > 0) {
                        body = new String(mXComeResponse.getResponseBodyBytes(), "UTF-8");
                    }
                } catch (IOException e) {
                    ZLogger.e(LOG_TAG, e);
                }

                mDownloadFinish = 1;
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(run-METHOD_CONNECT_HTTP) mDownloadFinish = ["
                            + mDownloadFinish + "]");
                break;
            case METHOD_DOWNLOAD:
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(run-METHOD_DOWNLOAD) download()");
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(run-METHOD_DOWNLOAD) mUrl = [" + mUrl
                            + "], mLocalPath = [" + mLocalPath + "]");

                mDownloadFinish = XComeHttpConnection.downloadHttp(mUrl, mLocalPath);
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(run-METHOD_DOWNLOAD) mDownloadFinish = ["
                            + mDownloadFinish + "]");
                break;
            default:
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(run-METHOD_UNSET) mMethod = [" + mMethod + "]");

                // -1 marks a run with no valid mode, for example METHOD_UNSET or a value such as
                // 3.
                mDownloadFinish = -1;
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(run-METHOD_UNSET) mDownloadFinish = ["
                            + mDownloadFinish + "]");
                break;
        }
    }
}
