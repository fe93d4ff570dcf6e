/*
 * Plain holder for two values, a has_account flag and an access_task_id string, read and written
 * only through its snake_case getters and setters.
 */
package com.melrolia.C2DMProxy.WebAPI.Volley.Data;

public class Report3rdGrantTokenBySms {
	private boolean has_account;
	private String access_task_id;
	
	public boolean isHas_account() {
		return has_account;
	}
	public void setHas_account(boolean has_account) {
		this.has_account = has_account;
	}
	public String getAccess_task_id() {
		return access_task_id;
	}
	public void setAccess_task_id(String access_task_id) {
		this.access_task_id = access_task_id;
	}
}
