package com.melrolia.C2DMProxy.WebAPI.InfoCollector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Device lookups for InfoCollector and the web API headers.
 */
public class Util {

	/**
	 * android.os.SystemProperties is hidden, so it is reached by reflection. An unset property
	 * reads "N/A"; null means the lookup itself failed.
	 */
	public static String GetSystemProperty(String key) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			String value = (String) get.invoke(c, key, "");
			return TextUtils.isEmpty(value) ? "N/A" : value;
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static ArrayList<String> getDevicePhoneNumber(Context context) {
		ArrayList<String> numbers = new ArrayList<String>();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String number = tm == null ? null : tm.getLine1Number();
			if (!TextUtils.isEmpty(number)) {
				numbers.add(number);
			}
		} catch (SecurityException e) {
			// READ_PHONE_STATE not granted: no number
		}
		return numbers;
	}

	public static boolean checkIfAccountExistByType(AccountManager accountManager, String accountType) {
		Account[] accounts = accountManager.getAccountsByType(accountType);
		return accounts != null && accounts.length > 0;
	}
}
