/*
 * Collects string and stream parameters for an HTTP request and turns them into a body. With any
 * stream parameter, getHttpEntity builds a multipart body of all string values, where the special
 * "query" value is also Base64-decoded as JSON and each of its fields added as its own part,
 * followed by the streams. With no streams, the body is the "query" value parsed directly as JSON
 * and sent as application/json.
 */
package com.zaltator.android.appstore.http;

import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AjaxParams {
    /**
     * Both maps are ConcurrentHashMap, so iteration order is not insertion order and null keys or
     * values cannot be stored.
     */
    protected ConcurrentHashMap<String, String> stringParams;
    protected ConcurrentHashMap<String, FileParam> fileParams;

    private static String CHARSET="UTF-8";

    /**
     * A stream part; a null stream is skipped when building the multipart body, and a null
     * contentType uses the addPart overload without one.
     */
    private static class FileParam{
        public InputStream stream;
        public String fileName;
        public String contentType;

        public String getFileName(){
            if (this.fileName != null){
                return fileName;
            }
            return "nofilename";
        }
    }

    public AjaxParams(){
        init();
    }

    /**
     * 存入字符串键值对
     * @param key    键
     * @param value    值
     */
    public void put(String key,String value){
        // Null keys or values are dropped here, since ConcurrentHashMap would throw on them.
        if(key!=null&&value!=null){
            stringParams.put(key, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Example: a=1 and b=2 plus a stream under f give a=1&b=2&f=FILE, though the order of
        // string pairs follows the map; values are not URL-encoded.
        for(ConcurrentHashMap.Entry<String, String> entry : stringParams.entrySet()){
            if(result.length() > 0){
                result.append("&");
            }
            result.append(entry.getKey());
            result.append("=");
            result.append(entry.getValue());
        }
        for(ConcurrentHashMap.Entry<String, FileParam> entry : fileParams.entrySet()){
            if(result.length() > 0){
                result.append("&");
            }
            result.append(entry.getKey());
            result.append("=");
            result.append("FILE");
        }
        return result.toString();
    }

    public HttpEntity getHttpEntity(){
        HttpEntity entity = null;
        if(!fileParams.isEmpty()){
            MultipartEntity multipartEntity = new MultipartEntity();
            entity = multipartEntity;


            // Add string params
            for(ConcurrentHashMap.Entry<String, String> entry : stringParams.entrySet()){

            	if(!"query".equals(entry.getKey()))
            		multipartEntity.addPart(entry.getKey(), entry.getValue());
            	else
            	{
            		try{
            			multipartEntity.addPart(entry.getKey(), entry.getValue());
            			// The raw query string is added as a part first, then decoded from Base64
            			// into JSON whose keys become extra parts; if decoding or parsing fails,
            			// the raw part stays and the error is only logged.
            			String jsonString = new String(Base64.decode(entry.getValue(), Base64.DEFAULT), "UTF-8");
            			JSONObject jsonObject = new JSONObject(jsonString);
            			Iterator<String> iterator = jsonObject.keys();
            			while(iterator.hasNext()) {
            			    String key = iterator.next();
            			    multipartEntity.addPart(key, jsonObject.getString(key));
            			}
            		} catch (Exception e) {
						Log.e("AjaxParams", "AjaxParams", e);
					}
            	}
            }

            // Upload a File
            int i = 0;
            // Example: with three stream entries size is 2, so the third entry visited is passed
            // isLast true.
            int size = fileParams.entrySet().size() - 1;
            for(ConcurrentHashMap.Entry<String, FileParam> entry : fileParams.entrySet()){

                FileParam fileWrapper = entry.getValue();
                if(fileWrapper.stream != null){
                    boolean isLast = i == size;
                    if(fileWrapper.contentType != null){
                        multipartEntity.addPart(entry.getKey(),fileWrapper.getFileName(), fileWrapper.stream, fileWrapper.contentType, isLast);
                    } else {
                        multipartEntity.addPart(entry.getKey(),fileWrapper.getFileName(), fileWrapper.stream, isLast);
                    }
                }
                i++;
            }

        } else {
            try{
                JSONObject jsonObject = getQueryJson();
                // A missing or unparsable query yields an empty body, still typed as
                // application/json.
                StringEntity jsonEntity = new StringEntity(jsonObject == null? "" : jsonObject.toString(), "utf-8");
                jsonEntity.setContentEncoding("UTF-8");
                jsonEntity.setContentType("application/json");
                entity = jsonEntity;
            } catch (Exception e) {
				Log.e("AjaxParams", "AjaxParams", e);
			}

        }

        return entity;
    }

    private void init(){
        stringParams = new ConcurrentHashMap<String, String>();
        fileParams = new ConcurrentHashMap<String, FileParam>();
    }

    protected List<BasicNameValuePair> getNameValuePairs(){
        List<BasicNameValuePair> pairs = new LinkedList<BasicNameValuePair>();
        for(ConcurrentHashMap.Entry<String, String> entry : stringParams.entrySet()){
        	if(!"query".equals(entry.getKey()))
        	{
        		// no name-value pairs are collected
        	}
        }
        return pairs;
    }
    
    protected JSONObject getQueryJson(){
        for(ConcurrentHashMap.Entry<String, String> entry : stringParams.entrySet()){
        	// Here the query value is parsed as JSON text directly, not Base64-decoded as in the
        	// multipart path; null means no query was set or parsing failed.
        	if("query".equals(entry.getKey()))
        	{
        		try {
        			String jsonString = entry.getValue();
            		return new JSONObject(jsonString);
				} catch (Exception e) {
					Log.e("AjaxParams", "AjaxParams", e);
				}
        	}
        }
        return null;
    }

    public String toUrlEncodedString(){
        return URLEncodedUtils.format(getNameValuePairs(), CHARSET);
    }
}
