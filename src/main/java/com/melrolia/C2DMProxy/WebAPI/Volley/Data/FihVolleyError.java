/*
 * Turns a Volley failure into the error and error_description fields inherited from ReportError,
 * and adds an HTTP status code and an exceptionStatus flag. The constructor stores the
 * VolleyError, then fills every field in one pass. For six listed status codes, the response body
 * is parsed as ReportError JSON and its fields are copied over. Other codes, an unparsable body, a
 * missing response or a null error fall back to "Unknown" with a localized message, and a failed
 * SSL handshake also shows a short Toast.
 */
package com.melrolia.C2DMProxy.WebAPI.Volley.Data;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

public class FihVolleyError extends ReportError {
	private final String TAG = getClass().getSimpleName();

	private int statusCode;
	private boolean exceptionStatus;
	private VolleyError volleyError;
	
	/**
	 * The error must be stored first, because setParams reads it back through the getter.
	 */
	public FihVolleyError(VolleyError volleyError, Context context){
		setVolleyError(volleyError);
		setParams(context);
	}
	
	private void setParams(Context context){

		if(getVolleyError() != null){
			if(getVolleyError().networkResponse != null){
				// This is the only place statusCode is set, so without a response it stays 0.
				setStatusCode(getVolleyError().networkResponse.statusCode);
				
				String data;
				try{
					data = new String(getVolleyError().networkResponse.data, "utf-8");
				}catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					data = "UnsupportedEncodingException: getVolleyError().networkResponse.data to string by utf8";
				}
				
				LogTool.d(TAG, "Status code is " + getStatusCode());
				LogTool.d(TAG, "Error data = " + data);
				// Only these codes are expected to carry a ReportError JSON body; a 404, for
				// example, goes straight to the generic fallback.
				if(getStatusCode() == 400 ||
						getStatusCode() == 401 ||
						getStatusCode() == 403 ||
						getStatusCode() == 503 ||
						getStatusCode() == 500 ||
						getStatusCode() == 429){

					try{
						Gson gson = new Gson();
						ReportError reportError = gson.fromJson(data, ReportError.class);

						// false means error and error_description came from the server body.
						setExceptionStatus(false);

						setError(reportError.getError());
						setError_description(reportError.getError_description());

					}catch (Exception e){//RESPONSE CONTENT NOT MATCH REPORTERROR CLASS
						// Reached when the body is not valid JSON for ReportError, or when it
						// parses to null and getError then throws.
						LogTool.e(TAG, "Supported Status code, not match ReportError class");
						
						setExceptionStatus(true);
			
						setError("Unknown");
						setError_description(context.getResources().getString(R.string.network_option_error_native));
					}
				}else{
					setExceptionStatus(true);
					setError("Unknown");
					setError_description(context.getResources().getString(R.string.network_option_error_native));
					LogTool.e(TAG, "unsupported Status code");
				}
			}else {//RESPONSE IS EMPTY (NOT SUPPORT CASE)
				// With no response to inspect, the error's text is the only way left to tell an
				// SSL handshake failure apart.
				if(getVolleyError().toString().contains("javax.net.ssl.SSLHandshakeException")){
					LogTool.e(TAG, "getVolleyError="+getVolleyError().toString());
					setError("Unknown");
					setError_description(context.getResources().getString(R.string.network_option_error_sslhandshake_error));
					Toast toast = Toast.makeText(context, context.getResources().getString(R.string.network_option_error_sslhandshake_error), Toast.LENGTH_SHORT);
        			toast.show();
				}else {
					LogTool.d(TAG, "setParams: getVolleyError().networkResponse == null");
					setError("Unknown");
					setError_description(context.getResources().getString(R.string.network_option_error_native));
					
					LogTool.d(TAG, "getVolleyError="+getVolleyError().toString());
				}
			}
		}else{
			// In this branch and in both no-response branches, exceptionStatus keeps its default
			// false and statusCode stays 0.
			LogTool.d(TAG, "setParams: volleyError == null");
			setError("Unknown");
			setError_description(context.getResources().getString(R.string.network_option_error_native));
		}
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isExceptionStatus() {
		return exceptionStatus;
	}

	public void setExceptionStatus(boolean exceptionStatus) {
		this.exceptionStatus = exceptionStatus;
	}

	public VolleyError getVolleyError() {
		return volleyError;
	}

	public void setVolleyError(VolleyError volleyError) {
		this.volleyError = volleyError;
	}
}
