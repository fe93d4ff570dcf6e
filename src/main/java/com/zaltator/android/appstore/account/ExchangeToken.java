/*
 * Holds the fields of an exchange token and converts them to and from JSON, whether the JSON comes
 * from the account service or from the preference cache. expiresAt is an absolute time in
 * milliseconds, and the cache check compares it with the current time.
 */
package com.zaltator.android.appstore.account;

import android.util.Log;

import com.zaltator.android.appstore.manager.TimerManager;

import org.json.JSONObject;

public class ExchangeToken {
	private String accessToken;
	private String tokenType;
	private String refreshToken;
	private long expiresIn;
	private String scope;
	/**
	 * Zero until parse sets it, so a token with no usable expiry counts as expired.
	 */
	public long expiresAt;

	@Override
	public String toString() {
		return "access_token : "+ accessToken
		+ ", token_type = "+ tokenType
		+ ", refresh_token = " + refreshToken
		+ ", scope = " + scope
		+ ", expires_in = " + expiresIn;
	}

	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getTokenType() {
		return tokenType;
	}
	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}
	public String getRefreshToken() {
		return refreshToken;
	}
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
	public long getExpiresIn() {
		return expiresIn;
	}
	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	/**
	 * Never returns null. A fresh response gets its expiry from expires_in, for example a current
	 * time of 1700000000000 and 3600 give 1700003600000. A cached one reads expires_timestamp
	 * instead. A missing key makes getString throw, and the token is returned with only the fields
	 * set before that key.
	 */
	public static ExchangeToken parse(String exchangeToken, boolean isFromCache) {
		ExchangeToken token = new ExchangeToken();
		try {
			JSONObject obj = new JSONObject(exchangeToken);
			token.setAccessToken(obj.getString("access_token"));
			token.setTokenType(obj.getString("token_type"));
			token.setRefreshToken(obj.getString("refresh_token"));
			token.setScope(obj.getString("scope"));
			token.setExpiresIn(obj.getLong("expires_in"));
			if (!isFromCache && token.getExpiresIn()>0) {
				token.expiresAt = TimerManager.getInstance().getCurrentTime() + token.getExpiresIn()*1000;
				Log.e("ExchangeToken", "expired len = "+ token.getExpiresIn()+"s, current = "+
				TimerManager.getInstance().getCurrentTime()+", result = "+ token.expiresAt);
			}

			if (isFromCache && obj.has("expires_timestamp") && obj.get("expires_timestamp")!=null) {
				token.expiresAt = obj.getLong("expires_timestamp");
			}
		} catch (Exception e) {
			Log.e("ExchangeToken", "ExchangeToken", e);
		}
		return token;
	}

	/**
	 * Writes expires_timestamp so that parse with isFromCache true restores the same expiresAt.
	 */
	public static String toJson(ExchangeToken token) {
		JSONObject json = new JSONObject();
		try {
			json.put("access_token", token.getAccessToken());
			json.put("token_type", token.getTokenType());
			json.put("refresh_token", token.getRefreshToken());
			json.put("scope", token.getScope());
			json.put("expires_in", token.getExpiresIn());
			json.put("expires_timestamp", token.getExpiresAt());
		} catch (Exception e) {
			Log.e("ExchangeToken", "ExchangeToken", e);
		}
		return json.toString();
	}
}
