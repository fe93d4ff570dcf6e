/*
 * Value holder for seven sign-in inputs: token, account type, mLoginBy, mOpenId, phone number,
 * verification code and resource type. The constructor sets every field once, and getters only
 * read them.
 */
package com.melrolia.C2DMProxy.WebAPI;

public class XSignIn {
	private String mToken;
	private String mAccountType;
	private String mLoginBy;
	private String mOpenId;
	private String mPhoneNumber;
	private String mVerifyCode;
	private String mResourceType;
	
	/**
	 * Arguments are stored without any checks, so any getter may return null if null was passed
	 * in.
	 */
	public XSignIn(String token, String accountType, String loginBy, String openId,
			String phoneNumber, String verifyCode, String resourceType) {
		this.mToken=token;
		this.mAccountType=accountType;
		this.mLoginBy=loginBy;
		this.mOpenId=openId;
		this.mPhoneNumber=phoneNumber;
		this.mVerifyCode=verifyCode;
		this.mResourceType=resourceType;
	}

	public String getToken() {
		return this.mToken;
	}
	
	public String getAccountType() {
		return this.mAccountType;
	}
	
	public String getmLoginBy() {
		return this.mLoginBy;
	}
	
	public String getmOpenId() {
		return this.mOpenId;
	}
	
	public String getPhoneNumber() {
		return this.mPhoneNumber;
	}
	
	public String getVerifyCode() {
		return this.mVerifyCode;
	}

	public String getResourceType() {
		return this.mResourceType;
	}
}
