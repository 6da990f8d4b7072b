/*
 * Mutable description of one outgoing request: URL, optional body and header map, read by
 * XComeHttpConnection.connectHttp. A non-null body array makes the request a POST, otherwise a
 * GET, and the header map is handed out live, so any change to it affects the next send.
 */
package com.teltario.livedemoservice.http;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class XComeHttpRequest {
    private String 		connectUrl;
    private byte[] 		bodyBytes = null;
    private String 		bodyString = null;
    private HashMap<String, String> headers = new HashMap<String, String>();

    public String getConnectUrl(){
        // Null is mapped to "", so connectHttp treats an unset URL as missing.
        return (null == connectUrl ? "" : connectUrl);
    }
    public void setConnectUrl(String connectUrl){
        this.connectUrl = connectUrl;
    }
    public byte[] getRequestBodyBytes() {
        return bodyBytes;
    }
    /**
     * Leaves bodyString unchanged, so the two can differ; only the bytes are sent.
     */
    public void setRequestBodyBytes(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }
    public String getRequestBodyString() {
        return (null == bodyString ? "" : bodyString);
    }
    public void setRequestBodyString(String bodyString) {
        this.bodyString = bodyString;
        // Encodes with the platform default charset; a null argument throws NullPointerException
        // at getBytes.
        this.bodyBytes = bodyString.getBytes();
    }
    public boolean containsHeader(String key){
        return headers.containsKey(key);
    }
    
    /**
     * Absent keys give ""; the lookup is case-sensitive.
     */
    public String getRequestHeader(String key){
        String sValue = "";
        if( headers.containsKey(key)){
            sValue = headers.get(key);
        }
        return sValue;
    }
    
    public HashMap<String, String> getRequestHeaders() {
        return headers;
    }
    public void setRequestHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }
    /**
     * The order follows HashMap iteration and is unspecified; a null or empty map yields a
     * zero-length array.
     */
    public String[] getRequestHeadersKey() {
        String[] keys;
        if (this.headers != null && this.headers.size() != 0) {
            keys = new String[this.headers.size()];
            int i = 0;
            Set<Entry<String, String>> entrys = this.headers.entrySet();
            Iterator<Entry<String, String>> it = entrys.iterator();
            while (it.hasNext()) {
                Entry<String, String> entry = it.next();
                keys[i] = entry.getKey();
                i++;
            }
        } else {
            keys  = new String[0];
        }
        return keys;
    }
    
    public void putRequestHeader(String key, String value){
        this.headers.put(key, value);
    }

}
