package com.melrolia.C2DMProxy.WebAPI;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Volley's HTTP stack on okhttp 2: each Volley request becomes one okhttp call.
 */
public class OkHttpStack extends BaseHttpStack {
	private final OkHttpClient mClient;

	public OkHttpStack(OkHttpClient client) {
		mClient = client;
	}

	@Override
	public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		OkHttpClient client = mClient.clone();
		int timeoutMs = request.getTimeoutMs();
		client.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
		client.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
		client.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

		com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder().url(request.getUrl());
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}
		for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}
		byte[] body = request.getBody();
		RequestBody requestBody = body == null ? null
				: RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
		switch (request.getMethod()) {
			case Request.Method.GET:
				builder.get();
				break;
			case Request.Method.DEPRECATED_GET_OR_POST:
				if (requestBody != null) {
					builder.post(requestBody);
				} else {
					builder.get();
				}
				break;
			case Request.Method.DELETE:
				builder.delete(requestBody);
				break;
			case Request.Method.PUT:
				builder.put(requestBody != null ? requestBody : emptyBody());
				break;
			case Request.Method.PATCH:
				builder.patch(requestBody != null ? requestBody : emptyBody());
				break;
			case Request.Method.HEAD:
				builder.head();
				break;
			default:
				builder.post(requestBody != null ? requestBody : emptyBody());
				break;
		}

		Response response = client.newCall(builder.build()).execute();
		List<Header> headers = new ArrayList<Header>();
		for (String name : response.headers().names()) {
			for (String value : response.headers().values(name)) {
				headers.add(new Header(name, value));
			}
		}
		ResponseBody responseBody = response.body();
		byte[] content = responseBody == null ? new byte[0] : responseBody.bytes();
		return new HttpResponse(response.code(), headers, content);
	}

	private static RequestBody emptyBody() {
		return RequestBody.create(null, new byte[0]);
	}
}
