package com.melrolia.C2DMProxy.c2dm;

import android.content.Context;

import com.melrolia.C2DMProxy.R;

/**
 * Holds the account type of the app's accounts. The authenticator XML declares the same
 * resource, so AccountManager and this code agree on it.
 */
public class AddAccountActivity {

	public static String getAccountType(Context context) {
		return context.getString(R.string.account_type_id);
	}
}
