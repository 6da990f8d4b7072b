/*
 * Sends one text request body to a URL and reads the reply as lines, over either HTTP or HTTPS.
 * The constructor picks the scheme from the URL prefix, and only the matching one of the two
 * connection fields is ever filled. Calls must run in order: connectToHttpServer opens the
 * connection, addRequestHeader sets headers and timeouts, sendData connects, writes the body and
 * checks the status, readResponse collects the reply, and disconnect releases it.
 */
package com.teltario.livedemoservice.http;

import com.teltario.livedemoservice.tool.ZLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class HttpsHelper {

    private static final String LOG_TAG = "LiveDemoSrv3:HttpsHelper";

    URL mUrl = null;
    HttpsURLConnection mHttpsURLConnection = null;
    HttpURLConnection mHttpURLConnection = null;
    boolean isHttps = false;

    public HttpsHelper(String url) throws MalformedURLException {
        isHttps = url.startsWith("https://");
        mUrl = new URL(url);
    }

    public void connectToHttpServer() {
        try {
            if (isHttps) {
                // openConnection does not contact the server; the network connection is made later
                // in sendData, so headers and timeouts can still be set in between. On IOException
                // the field stays null.
                mHttpsURLConnection = (HttpsURLConnection) mUrl.openConnection();
            } else {
                mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
            }
        } catch (IOException e) {
            ZLogger.e(LOG_TAG, e);
        }
    }

    public void addRequestHeader(HashMap<String, String> header) {
        if (isHttps) {
            // With no connection or a null header map nothing is set, not even the timeouts, so
            // the connection keeps its default timeouts.
            if (mHttpsURLConnection != null && header != null) {
                Iterator<String> paramIterator = header.keySet().iterator();
                while (paramIterator.hasNext()) {
                    String key = paramIterator.next();
                    mHttpsURLConnection.setRequestProperty(key, header.get(key));
                    if (ZLogger.isDebug)
                        ZLogger.d(LOG_TAG, "(addRequestHeader) HTTPS-[" + key + "]=["
                                + header.get(key) + "]");
                }

                // 60000 ms gives 60 seconds to connect and 300000 ms gives five minutes between
                // reads; both are set before sendData connects.
                mHttpsURLConnection.setConnectTimeout(60000);
                mHttpsURLConnection.setReadTimeout(300000);
            }
        } else {
            if (mHttpURLConnection != null && header != null) {
                Iterator<String> paramIterator = header.keySet().iterator();
                while (paramIterator.hasNext()) {
                    String key = paramIterator.next();
                    mHttpURLConnection.setRequestProperty(key, header.get(key));
                    if (ZLogger.isDebug)
                        ZLogger.d(LOG_TAG, "(addRequestHeader) HTTP-[" + key + "]=["
                                + header.get(key) + "]");
                }

                mHttpURLConnection.setConnectTimeout(60000);
                mHttpURLConnection.setReadTimeout(300000);
            }
        }
    }

    public void sendData(String data) throws IOException {
        if (isHttps) {
            // Enabling output makes HttpURLConnection send a POST when no method was set, since a
            // body is written.
            mHttpsURLConnection.setDoOutput(true);
            mHttpsURLConnection.setDoInput(true);
            try {
                mHttpsURLConnection.connect();
                OutputStreamWriter outStreamWriter = new OutputStreamWriter(
                        mHttpsURLConnection.getOutputStream());
                outStreamWriter.write(data);
                outStreamWriter.flush();
                // Closing the writer ends the request body before the status is read.
                outStreamWriter.close();

                // getResponseCode waits for the server's status line; any code other than 200,
                // including other 2xx codes such as 204, becomes an IOException.
                int responseCode = mHttpsURLConnection.getResponseCode();
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(sendData) HTTPS-responseCode = [" + responseCode + "]");
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Bad HTTPS response: " + responseCode);
                }
            } catch (IOException e) {
                // Logged here and rethrown so the caller still sees the failure.
                ZLogger.e(LOG_TAG, e);
                throw e;
            }
        } else {
            mHttpURLConnection.setDoOutput(true);
            mHttpURLConnection.setDoInput(true);
            try {
                mHttpURLConnection.connect();
                OutputStreamWriter outStreamWriter = new OutputStreamWriter(
                        mHttpURLConnection.getOutputStream());
                outStreamWriter.write(data);
                outStreamWriter.flush();
                outStreamWriter.close();

                int responseCode = mHttpURLConnection.getResponseCode();
                if (ZLogger.isDebug)
                    ZLogger.d(LOG_TAG, "(sendData) HTTP-responseCode = [" + responseCode + "]");
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Bad HTTP response: " + responseCode);
                }
            } catch (IOException e) {
                ZLogger.e(LOG_TAG, e);
                throw e;
            }
        }
    }

    /**
     * Meant to run after sendData on the same connection; throws IOException when
     * connectToHttpServer left no connection.
     */
    public String[] readResponse() throws IOException {
        List<String> responseList = new ArrayList<String>();

        InputStream inputStream;
        if (isHttps) {
            if (mHttpsURLConnection != null) {
                inputStream = mHttpsURLConnection.getInputStream();
            } else {
                throw new IOException("HTTPS Connection is not established.");
            }
        } else {
            if (mHttpURLConnection != null) {
                inputStream = mHttpURLConnection.getInputStream();
            } else {
                throw new IOException("HTTP Connection is not established.");
            }
        }

        // Lines are read with the default charset and stored without their terminators, so an
        // empty body gives an empty array.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                responseList.add(line);
            }
        } finally {
            // Runs even when readLine fails, so the input stream is closed either way.
            reader.close();
        }
        return responseList.toArray(new String[] {});
    }

    /**
     * Does nothing when no connection was opened.
     */
    public void disconnect() {
        if (isHttps) {
            if (mHttpsURLConnection != null) {
                mHttpsURLConnection.disconnect();
            }
        } else {
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
        }
    }

}
