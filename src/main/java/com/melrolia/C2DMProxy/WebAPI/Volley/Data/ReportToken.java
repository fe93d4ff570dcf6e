package com.melrolia.C2DMProxy.WebAPI.Volley.Data;

/**
 * Reply of Auth/GrantToken.
 */
public class ReportToken {
	private String access_token;

	public String getAccess_token() {
		return access_token;
	}
}
