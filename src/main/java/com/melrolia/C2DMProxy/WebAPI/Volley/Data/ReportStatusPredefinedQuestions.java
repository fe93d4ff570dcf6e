package com.melrolia.C2DMProxy.WebAPI.Volley.Data;

import java.util.List;

/**
 * Reply of Security/GetPredefinedQuestions.
 */
public class ReportStatusPredefinedQuestions {
	private List<QuestionsBean> questions;

	public List<QuestionsBean> getQuestions() {
		return questions;
	}

	public static class QuestionsBean {
		private String question_id;
		private String question;

		public String getQuestion_id() {
			return question_id;
		}

		public String getQuestion() {
			return question;
		}
	}
}
