/*
 * Performs blocking HTTP and HTTPS exchanges described by an XComeHttpRequest and returns the
 * status, headers and body in an XComeHttpResponse, and separately streams a URL straight into a
 * local file. connectHttp checks the request and hands "https:" URLs to connectHttps. Both then
 * choose POST or GET from the body, copy the headers, send any body, read the status and
 * lowercased response headers, and buffer the body only for status 200. downloadHttp reports
 * progress to a listener held in static fields, so setOnDownloadProgressListener must be called
 * before a download, and its values apply to every later download in the process until replaced.
 */
package com.teltario.livedemoservice.http;

import android.text.TextUtils;

import com.teltario.livedemoservice.tool.ZLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * All members are static, so the listener fields are shared by every caller and thread, and a
 * running download reports to whichever listener was set most recently.
 */
public class XComeHttpConnection {

    // Debug
    private static final String LOG_TAG = "LiveDemoSrv3:XComeHttpConnection";

    /**
     * Chunk size for every body and file read; a read may return fewer bytes, and the loops write
     * only the read_size or len bytes actually returned.
     */
    private static final int BUFFER_SIZE = 4096;
	/**
	 * Null until set, and downloadHttp then makes no progress callbacks.
	 */
	private static OnDownloadProgressListener onDownloadProgressListener;
	/**
	 * Passed back unchanged as the total in each progress callback and never compared with the
	 * bytes actually received, so a value of 0 stays 0.
	 */
	private static int mDownloadFileSize = 0;


	/**
	 * Returns null when the request is null or its URL is empty. URLs starting with "https:" are
	 * handed to connectHttps. Connection failures and failures while reading the body surface as
	 * IOException.
	 */
	public static final XComeHttpResponse  connectHttp(XComeHttpRequest xcomeRequest) throws IOException{
    	
    	XComeHttpResponse  xcomeResponse = null;
    	// getConnectUrl maps a null URL to "", so isEmpty catches both an unset URL and an empty
    	// one.
    	if ((xcomeRequest == null ) || TextUtils.isEmpty(xcomeRequest.getConnectUrl())){
    		if(ZLogger.isDebug){
    			ZLogger.d(LOG_TAG, "(connectHttp) xcomeRequest = [" + (xcomeRequest == null ? "NULL" : "NOT NULL") + "]");
    			ZLogger.d(LOG_TAG, "(connectHttp) xcomeRequest.getConnectUrl() = [" + ((xcomeRequest == null ? "NULL" : xcomeRequest.getConnectUrl())) + "]");
    		}
	        return xcomeResponse;    		
    	}else{
    		// The prefix test is case-sensitive, so "HTTPS:" falls through to the plain path,
    		// where the cast to HttpURLConnection still holds because HttpsURLConnection extends
    		// it.
    		if (xcomeRequest.getConnectUrl().startsWith("https:")){
    			return connectHttps(xcomeRequest);
    		}
    	}
    	
    	// Allocated only after the checks, and its code stays -1 until getResponseCode succeeds.
    	xcomeResponse = new XComeHttpResponse();
        DataInputStream dis = null;
        HttpURLConnection conn = null;
        OutputStream os = null;

        try{
    		if(ZLogger.isDebug){
    			ZLogger.d(LOG_TAG, "(connectHttp) URL = [" + xcomeRequest.getConnectUrl() + "]");
    		}
    			
	        URL url = new URL(xcomeRequest.getConnectUrl());
	        // openConnection does not contact the server yet; getOutputStream or getResponseCode
	        // opens the socket later, so the method, headers and timeouts set below still take
	        // effect. setRequestProperty after that point throws IllegalStateException.
	        conn = (HttpURLConnection)url.openConnection();
	        // Any non-null body array, even one of length 0, selects POST; setRequestBodyString
	        // also fills the bytes, so a string body selects POST too.
	        if(null != xcomeRequest.getRequestBodyBytes()){
	        	conn.setRequestMethod("POST");
	        }else{
	        	conn.setRequestMethod("GET");
	        }
	       
			if(ZLogger.isDebug){
	            ZLogger.d(LOG_TAG, "(connectHttp) -------------------------------------------------------------------------");
	            ZLogger.d(LOG_TAG, "(connectHttp) --------------------------- Request Headers: ----------------------------");
			}
	        
	        Map<String, String> headerMap = xcomeRequest.getRequestHeaders();
	        Set<Entry<String, String>> headerSet = headerMap.entrySet();
	        Iterator<Entry<String, String>> headerItor = headerSet.iterator();
	        String strKey = "";
	        String strValue = "";
	        Entry<String, String> headerEntry = null;
	        // setRequestProperty replaces an earlier value for the same key, and the map is walked
	        // in HashMap order.
	        while( headerItor.hasNext()){
	        	headerEntry = headerItor.next();
	        	strKey = headerEntry.getKey();
	        	strValue = headerEntry.getValue();
	        	conn.setRequestProperty(strKey, strValue);       	
	    		if(ZLogger.isDebug){
	    			ZLogger.d(LOG_TAG, "(connectHttp) xcomeRequest: key = [" + strKey + "], value = [" + strValue + "]");
	    		}
	    		
	        }
			if(ZLogger.isDebug){
	            ZLogger.d(LOG_TAG, "(connectHttp) -------------------------------------------------------------------------");
			}
	
			// 60 * 1000 ms gives 60 seconds to connect and 60 seconds of silence per read, not a
			// limit on the whole transfer.
			conn.setConnectTimeout(60*1000);
			conn.setReadTimeout(60*1000);
	        conn.setDoInput(true);
	        // setDoOutput must come before getOutputStream; the stream is closed here so the whole
	        // body has been written before the status is read.
	        if(null != xcomeRequest.getRequestBodyBytes()){
	            conn.setDoOutput(true);
	            os = conn.getOutputStream();
	            os.write(xcomeRequest.getRequestBodyBytes());
	            os.flush(); 
	            os.close();
	        }
	        
	        // Sends the request if nothing has been sent yet and blocks until the status line
	        // arrives; an IOException here propagates after the finally block cleans up.
	        xcomeResponse.setResponseCode(conn.getResponseCode());
    		if(ZLogger.isDebug){
    			ZLogger.d(LOG_TAG, "(connectHttp) ResponseCode = [" + xcomeResponse.getResponseCode() + "]");
                ZLogger.d(LOG_TAG, "(connectHttp) -------------------------------------------------------------------------");
                ZLogger.d(LOG_TAG, "(connectHttp) --------------------------- Response Headers: ---------------------------");
    		}
	        
	        Map<String, List<String> > mapHD = conn.getHeaderFields();
	        Set<Entry<String, List<String>>>	setHD = mapHD.entrySet();
	        Iterator<Entry<String, List<String>>>	itor = setHD.iterator();
	        while( itor.hasNext()){
	        	StringBuffer 	valueBuffer = new StringBuffer();
	        	Entry<String, List<String>> entry = itor.next();
	        	String 			key = entry.getKey();	
	        	
	    		List<String>	listValues = entry.getValue();
	    		// Several values for one header are joined with no separator, e.g. two Set-Cookie
	    		// values "a=1" and "b=2" are stored as "a=1b=2".
	    		for(String value : listValues){
	    			valueBuffer.append(value);
	    		}
	    		// The status line comes back under a null key and is skipped here; because keys
	    		// are lowercased, later lookups must use lowercase names such as "content-length".
	    		if (null != key && 0 < key.length()) {
       	            //访问过程中，一些key可能返回大写字符串
	    		    xcomeResponse.putResponseHeader(key.toLowerCase(), 
	    		                                    valueBuffer.toString());
	    		}
	    		
	    		if(ZLogger.isDebug){
	    			ZLogger.d(LOG_TAG, "(connectHttp) xcomeResponse: key = [" + (key == null?"NULL":key) + "], valueBuffer = [" + valueBuffer.toString() + "]");
	    		}

	        }
			if(ZLogger.isDebug){
			    ZLogger.d(LOG_TAG, "(connectHttp)  -------------------------------------------------------------------------");
			}
	        
	        // The body is read for every 200, with or without a content-length header (a chunked
	        // or compressed answer has none). An empty read is ignored by setResponseBodyBytes.
	        if (HttpURLConnection.HTTP_OK == xcomeResponse.getResponseCode()) {
		        // Only logged; the loop below ignores it and reads until end of stream.
		        String sContentLength = xcomeResponse.getResponseHeader("content-length");
	    		if(ZLogger.isDebug){
	    			ZLogger.d(LOG_TAG, "(connectHttp) sContentLength = [" + sContentLength + "]");
	    		}
			            byte[] byteBuf = new byte[BUFFER_SIZE];
				        dis = new DataInputStream(conn.getInputStream());
				        
			               ByteArrayOutputStream baos = null;
			               byte[] cb = null;
			               try {
			                   int read_size = -1;
			                   baos = new ByteArrayOutputStream();
			                   while ((read_size = dis.read(byteBuf)) != -1) {
			                       baos.write(byteBuf, 0, read_size);
			                   }

			           		   baos.flush();
			                   cb = baos.toByteArray();
			                   baos.close();
	
			                   xcomeResponse.setResponseBodyBytes(cb);
			                   
			               } catch (IOException e) {
			            	   ZLogger.e(LOG_TAG, e);
			            	   throw e;
			               }catch (Exception e) {
			            	   // Exceptions other than IOException are swallowed, so the response
			            	   // is still returned with its code and headers but no body.
			            	   ZLogger.e(LOG_TAG, e);
			               }
			               
	        }else{      	
	             // Every other code, including other 2xx codes such as 204 or 206, returns with
	             // headers but no body, so getResponseBodyString yields "".
	             if(ZLogger.isDebug) {
	                 ZLogger.e(LOG_TAG, "(connectHttp) Server Error: " + conn.getResponseMessage());
	             }
	        }

        }finally{
            // Runs after success and after an exception; closing an already closed stream has no
            // effect, and an exception here is only logged, so it never replaces one thrown from
            // the try block.
            try{
                if( os != null ){os.close();}
                if( dis != null ){dis.close();}
                if( conn != null ){conn.disconnect();}
            }catch(Exception exception){
                ZLogger.e(LOG_TAG, exception);
            }
        }
    
        return  xcomeResponse;
    }

	/**
	 * Handles "https:" URLs in the same steps as connectHttp. Its only caller has already rejected
	 * a null request and an empty URL, so neither is checked here.
	 */
	private static final XComeHttpResponse  connectHttps(XComeHttpRequest xcomeRequest) throws IOException{
    	
    	XComeHttpResponse  xcomeResponse = new XComeHttpResponse();
        URL        url = null;
        DataInputStream dis = null;
        HttpsURLConnection conn = null;
        OutputStream os = null;

        try{
    		if(ZLogger.isDebug){
    			ZLogger.d(LOG_TAG, "(connectHttpS) URL = [" + xcomeRequest.getConnectUrl() + "]");
    		}
    			
	    	url = new URL(xcomeRequest.getConnectUrl());
	    	
	        // The cast holds because openConnection returns an HttpsURLConnection for an https
	        // URL; this method sets no socket factory or hostname verifier of its own.
	        conn = (HttpsURLConnection)url.openConnection();
	        if(null != xcomeRequest.getRequestBodyBytes()){
	        	conn.setRequestMethod("POST");
	        }else{
	        	conn.setRequestMethod("GET");
	        }
	        
	        Map<String, String> headerMap = xcomeRequest.getRequestHeaders();

			if(ZLogger.isDebug){
	            ZLogger.d(LOG_TAG, "(connectHttpS) -----------------------------------------------------");
	            ZLogger.d(LOG_TAG, "(connectHttps) ----------------- Request Headers: ------------------");
			} 	

	        Set<Entry<String, String>> headerSet = headerMap.entrySet();
	        Iterator<Entry<String, String>> headerItor = headerSet.iterator();
	        String strKey = "";
	        String strValue = "";
	        Entry<String, String> headerEntry = null;
	        while( headerItor.hasNext()){
	        	headerEntry = headerItor.next();
	        	strKey = headerEntry.getKey();
	        	strValue = headerEntry.getValue();
	        	
	        	conn.setRequestProperty(strKey, strValue);
	        		
	    		if(ZLogger.isDebug){
	    			ZLogger.d(LOG_TAG, "(connectHttpS) key = [" + strKey + "], value = [" + strValue + "]");
	    		}
	    		
	        }
	        
			if(ZLogger.isDebug){
	            ZLogger.d(LOG_TAG, "(connectHttpS) -----------------------------------------------------");
			} 	
	        
			conn.setConnectTimeout(60*1000);
			conn.setReadTimeout(60*1000);
	        conn.setDoInput(true);
	        if(null != xcomeRequest.getRequestBodyBytes()){
	            conn.setDoOutput(true);
	            os = conn.getOutputStream();
	            os.write(xcomeRequest.getRequestBodyBytes());
	            os.flush();
	            os.close();
	        }
	        
	        xcomeResponse.setResponseCode(conn.getResponseCode());

			if(ZLogger.isDebug){
	            ZLogger.d(LOG_TAG, "(connectHttpS) ResponseCode = [" + xcomeResponse.getResponseCode() + "]");
				ZLogger.d(LOG_TAG, "(connectHttpS) -----------------------------------------------------");
	            ZLogger.d(LOG_TAG, "(connectHttpS) ----------------- Response Headers: -----------------");
			} 
				
	        Map<String, List<String> > mapHD = conn.getHeaderFields();
	        Set<Entry<String, List<String>>>	setHD = mapHD.entrySet();
	        Iterator<Entry<String, List<String>>>	itor = setHD.iterator();
	        while( itor.hasNext()){
	        	StringBuffer 	valueBuffer = new StringBuffer();
	        	Entry<String, List<String>> entry = itor.next();
	        	String 			key = entry.getKey();
				// TextUtils.isEmpty covers both the null status-line key and an empty key, so
				// neither is stored.
				if(TextUtils.isEmpty(key)){
					if(ZLogger.isDebug){
						ZLogger.d(LOG_TAG, "(connectHttpS) key = [" + (key == null?"NULL":"") + "]");
					}
					continue;
				}
	        	
	    		List<String>	listValues = entry.getValue();
	    		for(String value : listValues){
	    			valueBuffer.append(value);
	    		}
    		    // Lowercased as in connectHttp, so "Content-Length" becomes "content-length" and
    		    // overwrites an earlier key that differs only in case.
    		    xcomeResponse.putResponseHeader(key.toLowerCase(), valueBuffer.toString());  	    		
	    		if(ZLogger.isDebug){
	    			ZLogger.d(LOG_TAG, "(connectHttpS) key = [" + key + "], valueBuffer = [" + valueBuffer.toString() + "]");
	    		}

	        }
	        
			if(ZLogger.isDebug){
	            ZLogger.d(LOG_TAG, "(connectHttpS) -----------------------------------------------------");
			} 
			  	
	        // As in connectHttp, only a 200 has its body read, and the whole body is held in
	        // memory as one byte array.
	        if (HttpURLConnection.HTTP_OK == xcomeResponse.getResponseCode()) {
		        String sContentLength = xcomeResponse.getResponseHeader("content-length");
	    		if(ZLogger.isDebug){
	    			ZLogger.d(LOG_TAG, "(connectHttpS) sContentLength = [" + sContentLength + "]");
	    		}
            
			            byte[] byteBuf = new byte[BUFFER_SIZE];
				        dis = new DataInputStream(conn.getInputStream());
				        
			               ByteArrayOutputStream baos = null;
			               byte[] cb = null;
			               try {
			                   int read_size = -1;
			                   baos = new ByteArrayOutputStream();
			                   while ((read_size = dis.read(byteBuf)) != -1) {
			                       baos.write(byteBuf, 0, read_size);
			                   }

			           		   baos.flush();
			                   cb = baos.toByteArray();
			                   baos.close();

			                   xcomeResponse.setResponseBodyBytes(cb);
			                   
			               } catch (IOException e) {
			            	   ZLogger.e(LOG_TAG, e);
			            	   throw e;
			               }catch (Exception e) {
			            	   ZLogger.e(LOG_TAG, e);
			               }
			               
	        }else{      	
	            if(ZLogger.isDebug) {
	                ZLogger.e(LOG_TAG, "(connectHttpS) Server Error: [" + conn.getResponseMessage() + "]");
	            }
	        }

        }finally{
        	try{
	            if( os != null ){os.close();}
	            if( dis != null ){dis.close();}
	            if( conn != null ){conn.disconnect();}
	        }catch(Exception exception){
	            ZLogger.e(LOG_TAG, exception);
	        }
        
        }
    
        return  xcomeResponse;
    }

	
	/**
	 * Passing null stops callbacks. The size is only echoed back, e.g. (listener, 5000) makes
	 * every callback report 5000 as the total.
	 */
	public static void setOnDownloadProgressListener(OnDownloadProgressListener downloadProgressListener, int downloadFileSize){
		onDownloadProgressListener = downloadProgressListener;
		mDownloadFileSize = downloadFileSize;
	}
	/**
	 * 下载文件接口
	 */
	public static int downloadHttp(String strUrl, String localPath) {
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(downloadHttp) strUrl = [" + strUrl + "], localPath = [" + localPath + "]");
		}
		// 1 means success; it becomes -2 on FileNotFoundException and -1 on any other exception,
		// so only a completed copy returns 1.
		int result = 1;
		try {
			File filePath = new File(localPath);

			// mkdirs is tried a second time if the first attempt returns false; the outcome is
			// only logged, and a still-missing folder makes FileOutputStream throw
			// FileNotFoundException, giving -2.
			if(!filePath.getParentFile().exists()){
				boolean isCreateFolder = filePath.getParentFile().mkdirs();
				if(!isCreateFolder){
					isCreateFolder = filePath.getParentFile().mkdirs();
				}
				if (ZLogger.isDebug) {
					ZLogger.d(LOG_TAG, "(downloadHttp) Parent path : [" + filePath.getParentFile().getAbsolutePath() + "]" + " - create folder " + (isCreateFolder ? "success" : "failed"));
				}
			} else {
				if (ZLogger.isDebug) {
					ZLogger.d(LOG_TAG, "(downloadHttp) Parent path : [" + filePath.getParentFile().getAbsolutePath() + "]" + " is exist.");
				}
			}
			URL url = new URL(strUrl);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setInstanceFollowRedirects(true);
			// setFollowRedirects is static and changes the default for every HttpURLConnection
			// created later in the process. Redirects between http and https are still not
			// followed.
			HttpURLConnection.setFollowRedirects(true);
			connection.setConnectTimeout(60 * 1000);
			connection.setReadTimeout(60 * 1000);
			connection.setDoInput(true);
			// An unreachable host or a connect timeout throws here, and the method returns -1.
			connection.connect();
			// The bytes come from `connection`, so its timeouts and redirect setting apply.
			InputStream input = null;
			OutputStream output = null;
			try {
				// Opened before the FileOutputStream, so an HTTP error status makes getInputStream
				// throw (FileNotFoundException for 404) and leaves any existing file at localPath
				// untouched.
				input = new BufferedInputStream(connection.getInputStream());
				output = new FileOutputStream(filePath);
				byte data[] = new byte[BUFFER_SIZE];
				int len = 0;
				int nowDownloadBytes = 0;
				// Progress is reported after every chunk with the running total, e.g. reads of
				// 4096, 4096 and 1808 bytes report 4096, 8192 and 10000.
				while ((len = input.read(data)) != -1) {
					output.write(data, 0, len);
					nowDownloadBytes += len;
					if(onDownloadProgressListener != null){
						onDownloadProgressListener.onProgressUpdate(mDownloadFileSize, nowDownloadBytes);
					}
				}
				output.flush();
			} finally {
				// Also runs on failure, so a mid-stream error leaves the bytes written so far in
				// the file and the method returns -1.
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
				connection.disconnect();
			}
		} catch (FileNotFoundException e) {
			// Also reached when the server answers 404, not only when the local file cannot be
			// opened.
			result = -2;
			ZLogger.e(LOG_TAG, e);
		} catch (Exception e) {
			result = -1;
			ZLogger.e(LOG_TAG, e);
		}
		if (ZLogger.isDebug) {
			ZLogger.d(LOG_TAG, "(downloadHttp) finish download file");
		}
		return result;
	}

    
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private XComeHttpConnection(){
		
	}
}
