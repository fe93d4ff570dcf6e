package com.melrolia.C2DMProxy.WebAPI.Volley.Data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of User/GetDetailProfile; the setters fill it from the provider's profile row.
 */
public class ReportStatusGetDetailProfile {
	private String account;
	private String display_name;
	private String gender;
	private String birthday;
	private String email;
	private String address;
	private String picture_url;
	private List<String> phones;
	private boolean has_question;
	@SerializedName("3rd_accounts")
	private List<_3rdAccountsBean> _$3rd_accounts;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getDisplay_name() {
		return display_name;
	}

	public void setDisplay_name(String display_name) {
		this.display_name = display_name;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPicture_url() {
		return picture_url;
	}

	public void setPicture_url(String picture_url) {
		this.picture_url = picture_url;
	}

	public List<String> getPhones() {
		return phones;
	}

	public void setPhones(List<String> phones) {
		this.phones = phones;
	}

	public boolean isHas_question() {
		return has_question;
	}

	public void setHas_question(boolean has_question) {
		this.has_question = has_question;
	}

	public List<_3rdAccountsBean> get_$3rd_accounts() {
		return _$3rd_accounts;
	}

	public static class _3rdAccountsBean {
		private String service_type;
		private String display_id;

		public String getService_type() {
			return service_type;
		}

		public String getDisplay_id() {
			return display_id;
		}
	}
}
