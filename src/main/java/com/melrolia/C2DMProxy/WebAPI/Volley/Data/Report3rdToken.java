package com.melrolia.C2DMProxy.WebAPI.Volley.Data;

/**
 * Reply of 3rdAuth/GrantToken: tokens when the third-party account has an account here,
 * otherwise an access task id for binding one.
 */
public class Report3rdToken {
	private boolean has_account;
	private String access_token;
	private String refresh_token;
	private int expires_in;
	private String access_task_id;

	public boolean isHas_account() {
		return has_account;
	}

	public String getAccess_token() {
		return access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public int getExpires_in() {
		return expires_in;
	}

	public String getAccess_task_id() {
		return access_task_id;
	}
}
