/*
 * Holds one access_task_id string, which stays null until its setter is called.
 */
package com.melrolia.C2DMProxy.WebAPI.Volley.Data;

public class ReportStatusAccessTaskID {
	private String access_task_id;

	public String getAccess_task_id() {
		return access_task_id;
	}

	public void setAccess_task_id(String access_task_id) {
		this.access_task_id = access_task_id;
	}
}
