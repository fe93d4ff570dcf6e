/*
 * Builds a sorted list of CountryItem entries from app resources and looks up country names by
 * code. A static flag shared by all instances picks the source: a string array when off, or one
 * string split on ", " when on. Each instance remembers which flag value its list was built with.
 * getCountryList and getCountryName rebuild the list lazily once the static flag has changed.
 */
package com.melrolia.C2DMProxy.Util;

import android.content.Context;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.c2dm.CountryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CountryCodeUtils {
	Context mContext;
	ArrayList<CountryItem> mList;
	/**
	 * The static flag's value at the time mList was last built; a mismatch triggers a rebuild.
	 */
	private boolean mThisClassEnabledSearch;
	private static boolean sEnbaledSearch = false;

	public CountryCodeUtils(Context c) {
		mList = new ArrayList<CountryItem>();
		mThisClassEnabledSearch = false;
		mContext = c;
		initCountryCode();
		mThisClassEnabledSearch = sEnbaledSearch;
	}

	public static void enbaledSearch(boolean enabled) {
		sEnbaledSearch = enabled;
	}

	public static boolean isEnabledSearch() {
		return sEnbaledSearch;
	}

	class CountryCodeComparator implements Comparator {
		public int compare(Object firstObject, Object secondObject) {
			CountryItem firstCountry = (CountryItem) firstObject;
			CountryItem secondCountry = (CountryItem) secondObject;
			return firstCountry.getCapital() - secondCountry.getCapital();
		}
	}

	public void initCountryCode() {
		String[] CountryCode;
		mList.clear();
		if (sEnbaledSearch == false) {
			CountryCode = mContext.getResources().getStringArray(
					R.array.country_code);
		} else {
			CountryCode = mContext.getString(R.string.country_code).trim()
					.split(", ");
		}
		for (int index = 0; index < CountryCode.length; index++) {

			// Each entry is colon-separated with at least three fields; e.g. "A:B:Cd" becomes new
			// CountryItem("B", "A", 'C', "Cd"). An entry with fewer fields, or with an empty third
			// field, throws here.
			String[] fields = CountryCode[index].trim().split(":");
			mList.add(new CountryItem(fields[1], fields[0],
					fields[2].charAt(0), fields[2]));
		}
		Collections.sort(mList, new CountryCodeComparator());
	}

	public ArrayList<CountryItem> getCountryList() {
		if (mThisClassEnabledSearch != sEnbaledSearch) {
			initCountryCode();
			mThisClassEnabledSearch = sEnbaledSearch;
		}
		return mList;
	}

	public String getCountryName(String country_code) {
		if (mThisClassEnabledSearch != sEnbaledSearch) {
			initCountryCode();
			mThisClassEnabledSearch = sEnbaledSearch;
		}
		for (CountryItem item : mList) {
			if (item.getCountryCode().equals(country_code)) {
				return item.getCountry();
			}
		}
		// Null when no item's code equals the argument, including after an empty source.
		return null;
	}
}
