/*
 * Wraps one URL and a single HTTP or HTTPS connection object, chosen by a flag fixed at
 * construction, and exposes a one-shot request cycle. The calls must go in order:
 * HttpconnectToServer creates the connection object, addRequestHeader sets headers and timeouts on
 * it, sendData writes the request body and checks the status, and readResponse collects the body
 * as lines and disconnects. Every method branches on mIsHttps and touches only the matching
 * connection field. Because readResponse disconnects, one more request needs HttpconnectToServer
 * to be called again.
 */
package com.teltario.livedemoservice.https;

import android.util.Log;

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
    private static final String TAG = HttpsHelper.class.getName();
    /**
     * Parsed once in the constructor and reused for every connection opened by this instance.
     */
    URL mUrl = null;
    /**
     * Only this field or mHttpURLConnection is ever assigned, depending on mIsHttps; the other
     * stays null.
     */
    HttpsURLConnection mHttpsURLConnection = null;
    HttpURLConnection mHttpURLConnection = null;

    //true: use https
    //false: use http
    boolean mIsHttps = false;

    /**
     * An unparseable url throws here, so no instance exists with a null mUrl.
     */
    public HttpsHelper(String url, boolean isHttps) throws MalformedURLException {
        mIsHttps = isHttps;
        mUrl = new URL(url);
    }

    /**
     * openConnection only builds the connection object; no network traffic happens until connect
     * or a stream is requested. The flag must match the URL scheme, since only https URLs yield an
     * HttpsURLConnection for the cast. On IOException the field stays null, which the null checks
     * later catch.
     */
    public void HttpconnectToServer() {
        try {
            if( (mIsHttps) == false )
                mHttpURLConnection = (HttpURLConnection)mUrl.openConnection();
            else
                mHttpsURLConnection = (HttpsURLConnection)mUrl.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Must run before sendData, because request properties can only be set before connecting. A
     * null map or a missing connection returns early, and then the timeouts are not set either.
     * The timeouts are 60000 ms (60 s) to connect and 300000 ms (5 minutes) per read.
     */
    public void addRequestHeader(HashMap<String,String> hparams){
        if( mIsHttps == true ){
            if( mHttpsURLConnection == null ) return ;
            if( hparams == null ) return ;

            Iterator<String> iter = hparams.keySet().iterator();
            while(iter.hasNext()){
                String key = iter.next();
                mHttpsURLConnection.setRequestProperty(key, hparams.get(key));
            }
            mHttpsURLConnection.setConnectTimeout(60000);
            mHttpsURLConnection.setReadTimeout(300000);
        }
        else{
            if( mHttpURLConnection == null ) return ;
            if( hparams == null ) return ;

            Iterator<String> iter = hparams.keySet().iterator();
            while(iter.hasNext()){
                String key = iter.next();
                mHttpURLConnection.setRequestProperty(key, hparams.get(key));
                // Only the plain HTTP branch logs each header as key=value.
                Log.d(TAG,key+"="+hparams.get(key));
            }
            mHttpURLConnection.setConnectTimeout(60000);
            mHttpURLConnection.setReadTimeout(300000);
        }

    }

    /**
     * setDoOutput(true) turns the default GET into a POST. The writer uses the platform default
     * charset. Any status other than 200, including 201 or 204, is turned into an IOException;
     * every IOException is printed and then rethrown to the caller.
     */
    public void sendData(String message) throws IOException {
        if( mIsHttps ){
            mHttpsURLConnection.setDoOutput(true);
            mHttpsURLConnection.setDoInput(true);
            try {

                mHttpsURLConnection.connect();
                OutputStreamWriter out = new OutputStreamWriter(mHttpsURLConnection.getOutputStream());
                out.write(message);
                out.flush();
                // Closing the writer finishes the body before getResponseCode blocks waiting for
                // the server's answer.
                out.close();
                int code = mHttpsURLConnection.getResponseCode();
                Log.d("venjee", "code=" + code);
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Bad HTTP response: " + code);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        else{
            mHttpURLConnection.setDoOutput(true);
            mHttpURLConnection.setDoInput(true);
            try {
                mHttpURLConnection.connect();
                OutputStreamWriter out = new OutputStreamWriter(mHttpURLConnection.getOutputStream());
                out.write(message);
                out.flush();
                out.close();
                int code = mHttpURLConnection.getResponseCode();
                Log.d("venjee", "code=" + code);
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Bad HTTP response: " + code);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }


    /**
     * Returns one element per body line without line terminators; an empty body gives an empty
     * array. A null connection field, left by a failed HttpconnectToServer, throws instead.
     */
    public String[] readResponse() throws IOException{
        List<String> list = new ArrayList<String>();
        InputStream in = null;
        if( mIsHttps == true ){
            if( mHttpsURLConnection == null )
                throw new IOException("Connection is not established.");

            in = mHttpsURLConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            try {
                while( (line=reader.readLine()) != null )
                    list.add(line);
            } finally {
                reader.close();
                // Runs in finally so the connection is released even when reading fails midway.
                mHttpsURLConnection.disconnect();
            }
        }
        else{
            if( mHttpURLConnection == null )
                throw new IOException("Connection is not established.");

            in = mHttpURLConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            try {
                while( (line=reader.readLine()) != null )
                    list.add(line);
            } finally {
                reader.close();
                mHttpURLConnection.disconnect();
            }
        }
        // The zero-length array only supplies the element type; toArray allocates one of the
        // list's size.
        return list.toArray(new String[0]);
    }


}
