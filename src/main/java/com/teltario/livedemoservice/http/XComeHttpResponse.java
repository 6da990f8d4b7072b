/*
 * Holds the result of one exchange: the status code, the body as bytes and as a decoded string,
 * and the headers, whose keys connectHttp stores in lowercase. The getters recreate the header map
 * if setResponseHeaders(null) cleared it.
 */
package com.teltario.livedemoservice.http;

import java.util.HashMap;

public class XComeHttpResponse {
    /**
     * Stays -1 until setResponseCode runs.
     */
    private int responseCode = -1;
    private byte[] bodyBytes = null;
    private String bodyString = null;
    private HashMap<String, String> headers = new HashMap<String, String>();
    
    public boolean containsHeader(String key){
    	if(null == headers){
    		headers = new HashMap<String, String>();
    	}    	
        return headers.containsKey(key);
    }
    
    /**
     * Use lowercase names such as "content-length" to match the headers stored by connectHttp; a
     * missing key gives "".
     */
    public String getResponseHeader(String key){
    	if(null == headers){
    		headers = new HashMap<String, String>();
    	}
        String sValue = "";
        if( headers.containsKey(key)){
            sValue = headers.get(key);
        }
        return sValue;
    }
    
    public int getResponseBodyLength() {
    	return ((null == bodyBytes) ? 0 : bodyBytes.length);
    }

    public byte[] getResponseBodyBytes() {
        return bodyBytes;
    }

    public void setResponseBodyBytes(byte[] bodyBytes) {
    	// Null or empty input is ignored and keeps any earlier body, so a 200 with no content
    	// reads as length 0 and string "". The bytes are decoded with the platform default
    	// charset.
    	if (null != bodyBytes && 0 != bodyBytes.length) {
    		this.bodyBytes = bodyBytes;
    	    this.bodyString = new String(bodyBytes);
    	}
    }

    public String getResponseBodyString() {
        return (null == bodyString ? "" : bodyString);
    }

    public void setResponseBodyString(String bodyString) {
        this.bodyString = bodyString;
        this.bodyBytes = bodyString.getBytes();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public HashMap<String, String> getResponseHeaders() {
    	if(null == headers){
    		headers = new HashMap<String, String>();
    	}
        return headers;
    }

    public void setResponseHeaders(HashMap<String, String> responseHeaders) {
        this.headers = responseHeaders;
    }

    public void putResponseHeader(String key, String value){
        this.headers.put(key, value);
    }

}
