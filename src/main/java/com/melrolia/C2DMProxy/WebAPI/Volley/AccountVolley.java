/*
 * A process-wide singleton that owns one Volley RequestQueue and sends web-service calls through
 * it. Callers must obtain it with getInstance first, because that call stores the Context the
 * other methods read. Each requestWebService overload looks up the URL for an integer API type
 * through WebServiceUtils and builds headers from a token, secret data or a Bundle. It then builds
 * a GsonRequest that parses the response into the given class and queues it under a tag, so
 * cancelAllRequests can later drop every request sharing that tag.
 */
package com.melrolia.C2DMProxy.WebAPI.Volley;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.OkHttpStack;
import com.squareup.okhttp.OkHttpClient;

import java.util.Map;

public class AccountVolley {
	
	private static final String TAG = "AccountVolley";
	
	public static AccountVolley m_instance;
	/**
	 * Static and assigned only in the constructor, so it keeps the application Context of the
	 * first getInstance call.
	 */
	private static Context mContext;
	private RequestQueue mRequestQueue;

	/**
	 * The Context is stored before getRequestQueue runs, because that method reads mContext to
	 * build the queue.
	 */
	private AccountVolley(Context context) {
		mContext=context.getApplicationContext();
		mRequestQueue=getRequestQueue();
	}

	/**
	 * Builds the queue lazily on first use with an OkHttp-backed stack, then hands back the same
	 * queue on every later call.
	 */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext(),new OkHttpStack(new OkHttpClient()));
		}
		return mRequestQueue;
	}

	/**
	 * Synchronized so that two first calls racing from different threads still create a single
	 * instance; once it exists, the context argument of later calls is ignored.
	 */
	public static synchronized AccountVolley getInstance(Context context) {
		if (m_instance == null) {
			m_instance = new AccountVolley(context);
		}
		return m_instance;
	}
	
	public void cancelAllRequests(String tag) {
		if (getRequestQueue() != null)
			getRequestQueue().cancelAll(tag);
	}

	/**
	 * The tag is set before the request is queued so that a later cancelAllRequests with the same
	 * tag can find it.
	 */
	public <T>void addRequest(Request<T> req, String tag) {
		LogTool.d(TAG, "addRequest tag: " + tag);
		req.setTag(tag);
		getRequestQueue().add(req);
	}
	
	/**
	 * Sends a POST; the headers come from the access token alone, and bodys is passed as the
	 * request parameters.
	 */
	public <T,P>void requestWebService(int type,String accessToken,Map<String, String> bodys,Class<T> clazz,Response.Listener<T> mListener,Response.ErrorListener mErrorListener,String tag){
		
		String url=WebServiceUtils.getWebServiceUrl(mContext,type);
		LogTool.d(TAG, "requestWebService url : "+(WebServiceUtils.getWebServiceUrl(mContext,type)));
		GsonRequest<T> request=new GsonRequest.RequestBuilder<T>().post().headers(WebServiceUtils.getWebServiceHeaders(mContext,accessToken))
				.url(url).params(bodys).clazz(clazz).successListener(mListener).errorListener(mErrorListener).build();
		
		addRequest(request, tag);
	}
	
	/**
	 * Adds secret data to the headers and sets no HTTP method on the builder, so the method is
	 * whatever GsonRequest.RequestBuilder uses by default.
	 */
	public <T,P>void requestWebService(int type,String accessToken,String secretData,Map<String, String> bodys,Class<T> clazz,Response.Listener<T> mListener,Response.ErrorListener mErrorListener,String tag){
		
		String url=WebServiceUtils.getWebServiceUrl(mContext,type);
		LogTool.d(TAG, "requestWebService url : "+(WebServiceUtils.getWebServiceUrl(mContext,type)));
		GsonRequest<T> request=new GsonRequest.RequestBuilder<T>().headers(WebServiceUtils.getWebServiceHeaders(mContext,accessToken,secretData))
				.url(url).params(bodys).clazz(clazz).successListener(mListener).errorListener(mErrorListener).build();
		
		addRequest(request, tag);
	}
	
	/**
	 * Takes arbitrary header values from a Bundle instead of a token.
	 */
	public <T,P>void requestWebService(int type,Bundle headerParams,Map<String, String> bodys,Class<T> clazz,Response.Listener<T> mListener,Response.ErrorListener mErrorListener,String tag){
		
		String url=WebServiceUtils.getWebServiceUrl(mContext,type);
		LogTool.d(TAG, "requestWebService url : "+(WebServiceUtils.getWebServiceUrl(mContext,type)));
		GsonRequest<T> request=new GsonRequest.RequestBuilder<T>().headers(WebServiceUtils.getWebServiceHeaders(mContext,headerParams))
				.url(url).params(bodys).clazz(clazz).successListener(mListener).errorListener(mErrorListener).build();
		
		addRequest(request, tag);
	}
	
	/**
	 * Builds the same headers as the secret-data overload but forces the DELETE method.
	 */
	public <T,P>void requestWebServiceDelete(int type,String accessToken,String secretData,Map<String, String> bodys,Class<T> clazz,Response.Listener<T> mListener,Response.ErrorListener mErrorListener,String tag){
	
		String url=WebServiceUtils.getWebServiceUrl(mContext,type);
		LogTool.d(TAG, "requestWebService url : "+(WebServiceUtils.getWebServiceUrl(mContext,type)));
		GsonRequest<T> request=new GsonRequest.RequestBuilder<T>().headers(WebServiceUtils.getWebServiceHeaders(mContext,accessToken,secretData))
				.url(url).params(bodys).clazz(clazz).successListener(mListener).errorListener(mErrorListener).method(Request.Method.DELETE).build();
		
		addRequest(request, tag);
	}
}
