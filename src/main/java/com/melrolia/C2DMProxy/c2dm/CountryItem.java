/*
 * Immutable holder for one country row: name, code, pinyin and an int, all set only by the
 * constructor.
 */
package com.melrolia.C2DMProxy.c2dm;

public class CountryItem {
	String mCountry;
	String mCode;
	String mPinyin;
	int mCapital;

	public CountryItem(String country, String code, int capital, String pinyin) {
		mCountry = country;
		mCode = code;
		mCapital = capital;
		mPinyin = pinyin;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getCountryCode() {
		return mCode;
	}

	public int getCapital() {
		return mCapital;
	}

	public String getPinyin() {
		return mPinyin;
	}
}
