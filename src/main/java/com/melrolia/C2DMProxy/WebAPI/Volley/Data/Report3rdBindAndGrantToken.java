package com.melrolia.C2DMProxy.WebAPI.Volley.Data;

/**
 * Reply of 3rdAuth/BindAndGrantToken.
 */
public class Report3rdBindAndGrantToken {
	private String access_token;
	private String refresh_token;
	private int expires_in;

	public String getAccess_token() {
		return access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public int getExpires_in() {
		return expires_in;
	}
}
