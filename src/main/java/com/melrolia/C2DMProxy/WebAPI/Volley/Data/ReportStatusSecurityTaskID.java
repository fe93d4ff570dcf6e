/*
 * Holds one security_task_id string, which stays null until set through its setter.
 */
package com.melrolia.C2DMProxy.WebAPI.Volley.Data;

public class ReportStatusSecurityTaskID {
	private String security_task_id;

	public String getSecurity_task_id() {
		return security_task_id;
	}

	public void setSecurity_task_id(String security_task_id) {
		this.security_task_id = security_task_id;
	}
}
