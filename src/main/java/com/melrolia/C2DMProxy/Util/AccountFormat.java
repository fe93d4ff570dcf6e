package com.melrolia.C2DMProxy.Util;

import android.content.Context;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sorts what the user typed into an account: type -1 empty, 0 unknown, 1 e-mail, 2 phone.
 * A phone account is written "region-local" ("86-13800138000"), the form the web API callers
 * split on "-". The input may be "+86 13800138000", "+86-13800138000", "86-13800138000" or
 * "+8613800138000".
 */
public class AccountFormat {
	public static final int TYPE_EMPTY = -1;
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_EMAIL = 1;
	public static final int TYPE_PHONE = 2;

	private static final int LOCAL_MIN = 6;
	private static final int LOCAL_MAX = 15;
	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	private static final Pattern PHONE = Pattern.compile("^\\+?(\\d{1,4})[\\s-]+(\\d+)$");

	private static final java.util.List<String> TWO_DIGIT_CODES = java.util.Arrays.asList(
			"20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43", "44", "45", "46", "47", "48",
			"49", "51", "52", "53", "54", "55", "56", "57", "58", "60", "61", "62", "63", "64", "65", "66", "81",
			"82", "84", "86", "90", "91", "92", "93", "94", "95", "98");

	private int m_type;
	private String m_account;

	public AccountFormat(String input) {
		String text = input == null ? "" : input.trim();
		m_account = text;
		if (text.isEmpty()) {
			m_type = TYPE_EMPTY;
			return;
		}
		if (EMAIL.matcher(text).matches()) {
			m_type = TYPE_EMAIL;
			return;
		}
		Matcher m = PHONE.matcher(text);
		if (m.matches() && m.group(2).length() >= LOCAL_MIN && m.group(2).length() <= LOCAL_MAX) {
			m_type = TYPE_PHONE;
			m_account = m.group(1) + "-" + m.group(2);
			return;
		}
		// the web API's form "+8613800138000" (changeNewAPINumberFormat): the country code is
		// the prefix that E.164 assigns (1 and 7 one digit, the two-digit ones below, else three)
		if (text.matches("\\+\\d{7,19}")) {
			int cc = text.charAt(1) == '1' || text.charAt(1) == '7' ? 1
					: TWO_DIGIT_CODES.contains(text.substring(1, 3)) ? 2 : 3;
			String local = text.substring(1 + cc);
			if (local.length() >= LOCAL_MIN && local.length() <= LOCAL_MAX) {
				m_type = TYPE_PHONE;
				m_account = text.substring(1, 1 + cc) + "-" + local;
				return;
			}
		}
		m_type = TYPE_UNKNOWN;
	}

	public int getType() {
		return m_type;
	}

	public String getAccount() {
		return m_account;
	}

	/**
	 * The web API's user name: "86-13800138000" becomes "+8613800138000"; an e-mail address or
	 * anything else goes out as it is.
	 */
	public static String changeNewAPINumberFormat(String account) {
		if (account == null) {
			return null;
		}
		Matcher m = PHONE.matcher(account.trim());
		if (m.matches()) {
			return "+" + m.group(1) + m.group(2);
		}
		return account.trim();
	}

	/**
	 * Checks a number typed as country code ("+86") and local part. Returns the "region-local"
	 * account, or null after writing the reason into errorView.
	 */
	public static String checkPhoneNumber(Context context, String countryCode, String local, TextView errorView) {
		String region = countryCode == null ? "" : countryCode.replace("+", "").trim();
		String number = local == null ? "" : local.replaceAll("[\\s-]", "");
		int error = 0;
		if (number.isEmpty()) {
			error = R.string.input_error_account_empty;
		} else if (!region.matches("\\d{1,4}") || !number.matches("\\d+")) {
			error = R.string.input_error_account_unknown;
		} else if (number.length() < LOCAL_MIN) {
			error = R.string.input_error_account_phone_too_short;
		} else if (number.length() > LOCAL_MAX) {
			error = R.string.input_error_account_unknown;
		}
		if (error != 0) {
			if (errorView != null) {
				errorView.setText(context.getText(error));
			}
			return null;
		}
		return region + "-" + number;
	}
}
