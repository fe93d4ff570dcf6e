/*
 * Collects request settings and turns them into an opened HttpURLConnection. The setters only
 * store values. connect applies them in a fixed order: it adds the query string for GET, sets
 * timeouts and headers, and switches on chunking if asked. It then writes at most one body, chosen
 * by priority: byte array, then file, then POST parameters, else none. The returned connection has
 * its body sent but its response unread, so the caller reads the reply and disconnects.
 * UploadCallback lets a file upload report progress and abort.
 */
package com.melrolia.C2DMProxy.WebAPI;

import android.net.Uri;
import android.os.Build;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpConnectionBuilder{

	/*
	 * Constants
	 */
	private final static int DEFAULT_TIMEOUT = 30000;
	/**
	 * 100*1024 = 102400 bytes, used both as the chunk length and as the file read buffer size.
	 */
	private final static int CHUNKED_SIZE = 100*1024; //chunk size 100k

	/*
	 * URL address
	 */
	private String mServerUrl;
	
	private String mMethod;
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_DELETE = "DELETE";
    /**
     * Public and mutable; sent as the User-agent header on every connection.
     */
    public String userAgent = "Android/ fih-cloudagent";
	
	private byte[] mBodyData = null;
	private File mBodyFileData = null;
	private String mCcontentType;
	
	private HashMap<String, String> mHeaders = new HashMap<String, String>();
	private HashMap<String, String> mParameter = new HashMap<String, String>();

	private boolean mChunked = false;	

	public HttpConnectionBuilder(String method, String url){
		mMethod = method;
		mServerUrl = url;		
	}
	
	public HttpConnectionBuilder(String url){
		this(METHOD_GET, url);
	}

	public void setMethod(String method) {
		mMethod = method;
	}
	
	public void addParam(String key, String value){
		mParameter.put(key, value);
	}
	
	public void setBody(byte[] body){
		mBodyData = body;
	}
	
	public void setBody(File file){
		mBodyFileData = file;
	}
	
	public void setContentType(String contentType){
		mCcontentType = contentType;
	}
	
	public void addHeader(String key,String value){
		mHeaders.put(key, value);
	}
	
	public void setChunked(boolean chunked){
		mChunked = chunked;
	}
	
	/**
	 * These run after User-agent and Content-Type are set, and setRequestProperty replaces
	 * same-named values, so a custom header with either name wins.
	 */
	private void addHeaders(HttpURLConnection conn, HashMap<String, String> headers){
		if(headers.size() == 0){
			return;
		}
		
		for(String key: headers.keySet()){
			conn.setRequestProperty(key, headers.get(key));
		}
	}
	
	/**
	 * Only values go through Uri.encode; keys are appended raw. Pairs follow HashMap order, e.g.
	 * {q: "a b"} gives "q=a%20b". The capacity guesses 30 characters per pair.
	 */
	private String getParamString(){
		StringBuilder sb = new StringBuilder(mParameter.size() * 30); 
        for (String key : mParameter.keySet()) { 
        	String value = Uri.encode(mParameter.get(key)); 
        	if (sb.length() > 0){
        		sb.append("&");
        	}
        	sb.append(key).append("=").append(value);
        }

        return sb.toString();
	}

	public HttpURLConnection connect(UploadCallback callback) throws IOException {
		HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        String url = mServerUrl;
        String data = null;
        
		// Parameters reach the URL only for GET and the body only for POST with no other body; for
		// PUT or DELETE they are not sent at all.
		if(mMethod.equals(METHOD_GET) && mParameter.size() > 0){
			data = getParamString();
			url = mServerUrl + "?" + data;
		}
        
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(DEFAULT_TIMEOUT);
			connection.setReadTimeout(DEFAULT_TIMEOUT);
			connection.setUseCaches(false);
			connection.setRequestMethod(mMethod);
            connection.setRequestProperty("User-agent", userAgent);
            if (mCcontentType != null) {
                connection.setRequestProperty("Content-Type", mCcontentType);
            }

            addHeaders(connection, mHeaders);
            
			if(mChunked){
				connection.setRequestProperty("Transfer-Encoding", "chunked");
				connection.setChunkedStreamingMode(CHUNKED_SIZE);
			}

			// A byte body takes priority: a file or POST parameters set alongside it are not sent.
			if(mBodyData != null){
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Length", String.valueOf(mBodyData.length));
		        outputStream = new DataOutputStream(connection.getOutputStream());
				outputStream.write(mBodyData);
				outputStream.flush();
			}else if(mBodyFileData != null){
				connection.setRequestProperty("Content-Length", String.valueOf(mBodyFileData.length()));
				connection.setDoOutput(true);
				connection.setUseCaches(false);

		        // The long overload of setFixedLengthStreamingMode exists from API 19, and fixed
		        // length cannot be combined with chunked mode. Without either mode the connection
		        // may buffer the whole file before sending.
		        if(Build.VERSION.SDK_INT >= 19 && !mChunked){
		            connection.setFixedLengthStreamingMode(mBodyFileData.length());
				}
		        FileInputStream inputStream = null;
				try {
					byte data_buffer[] = new byte[CHUNKED_SIZE];
					inputStream = new FileInputStream(mBodyFileData);
		            outputStream = new DataOutputStream(connection.getOutputStream());
					
					int len = 0;
					int totalLen = 0;			            
					// Cancel is checked before each write of up to 102400 bytes; the IOException
					// passes up after both streams are closed. Progress is cumulative, e.g. a
					// 250000-byte file read in full buffers reports 102400, 204800, 250000.
					while( (len = inputStream.read(data_buffer)) > 0){
						if(callback != null && callback.isCanceled()){
							throw new IOException("User cancel this request");
						}
						outputStream.write(data_buffer, 0, len);
						totalLen += len;
						if(callback != null){
							callback.onProgress(totalLen);
						}
					}
					outputStream.flush();
				} finally{
					if(inputStream != null){
						inputStream.close();
					}
				}
			} else if(mMethod.equals(METHOD_POST) && mParameter.size() > 0){	
				connection.setDoOutput(true);				
				data = getParamString();
		        connection.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
		        outputStream = new DataOutputStream(connection.getOutputStream());
		        outputStream.writeBytes(data);
		        outputStream.flush();
			}else{
				// With no body, connect() opens the link here; in the other branches
				// getOutputStream has already connected.
				connection.connect();
			}
		} finally {
			// Closing the output stream leaves the connection open, so the caller can still read
			// the response.
			if (outputStream != null) {
				try{
					outputStream.close();
				}catch(IOException ex){
					ex.printStackTrace();
				}
			}
		}
		
		return connection;
	}
	
	/**
	 * Passed to connect; only the file-body branch calls it, and either method may be hit once per
	 * buffer read.
	 */
	public static abstract class UploadCallback{
		public abstract void onProgress(long current);
		public abstract boolean isCanceled();
	}
}
