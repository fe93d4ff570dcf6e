package com.melrolia.C2DMProxy.WebAPI.Volley.Data;

/**
 * Reply of Security/GetQuestion.
 */
public class ReportStatusGetQuestion {
	private String question1;

	public String getQuestion1() {
		return question1;
	}
}
