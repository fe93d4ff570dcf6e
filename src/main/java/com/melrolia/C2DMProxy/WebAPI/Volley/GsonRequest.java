package com.melrolia.C2DMProxy.WebAPI.Volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the params as a JSON object and reads the reply with Gson into clazz. With no clazz the
 * reply is delivered as the raw String. Built with RequestBuilder; the method defaults to POST.
 */
public class GsonRequest<T> extends Request<T> {
	private static final String CONTENT_TYPE = "application/json; charset=utf-8";
	private static final Gson GSON = new Gson();

	private final Map<String, String> mHeaders;
	private final Map<String, String> mParams;
	private final Class<T> mClazz;
	private final Response.Listener<T> mListener;

	private GsonRequest(RequestBuilder<T> builder) {
		super(builder.method, builder.url, builder.errorListener);
		mHeaders = builder.headers;
		mParams = builder.params;
		mClazz = builder.clazz;
		mListener = builder.successListener;
		setShouldCache(false);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return mHeaders != null ? mHeaders : new HashMap<String, String>();
	}

	@Override
	public String getBodyContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		if (mParams == null) {
			return null;
		}
		return GSON.toJson(mParams).getBytes(StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			T result = mClazz == null ? (T) json : GSON.fromJson(json, mClazz);
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException | JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}

	public static class RequestBuilder<T> {
		private int method = Method.POST;
		private String url;
		private Map<String, String> headers;
		private Map<String, String> params;
		private Class<T> clazz;
		private Response.Listener<T> successListener;
		private Response.ErrorListener errorListener;

		public RequestBuilder<T> post() {
			this.method = Method.POST;
			return this;
		}

		public RequestBuilder<T> method(int method) {
			this.method = method;
			return this;
		}

		public RequestBuilder<T> url(String url) {
			this.url = url;
			return this;
		}

		public RequestBuilder<T> headers(Map<String, String> headers) {
			this.headers = headers;
			return this;
		}

		public RequestBuilder<T> params(Map<String, String> params) {
			this.params = params;
			return this;
		}

		public RequestBuilder<T> clazz(Class<T> clazz) {
			this.clazz = clazz;
			return this;
		}

		public RequestBuilder<T> successListener(Response.Listener<T> successListener) {
			this.successListener = successListener;
			return this;
		}

		public RequestBuilder<T> errorListener(Response.ErrorListener errorListener) {
			this.errorListener = errorListener;
			return this;
		}

		public GsonRequest<T> build() {
			return new GsonRequest<T>(this);
		}
	}
}
