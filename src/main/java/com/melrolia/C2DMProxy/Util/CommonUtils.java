package com.melrolia.C2DMProxy.Util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;

import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusGetDetailProfile;
import com.melrolia.C2DMProxy.providers.AccountProxyContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup-wizard state, the EditText error underline, the backup tool's backup and restore, and
 * the user-profile row of AccountProxyContentProvider.
 */
public class CommonUtils {
	private static final String TAG = "CommonUtils";

	/** The backup tool app (another app on the device). */
	private static final String BACKUP_TOOL_PACKAGE = "com.evenwell.backuptool";
	private static final String ACTION_BACKUP = "com.evenwell.backuptool.action.BACKUP";
	private static final String ACTION_RESTORE = "com.evenwell.backuptool.action.RESTORE";
	private static final String ACTION_AUTO_BACKUP = "com.evenwell.backuptool.action.AUTO_BACKUP";

	private static final Uri PROFILE_URI = Uri.parse("content://" + AccountProxyContentProvider.AUTHORITY + "/"
			+ AccountProxyContentProvider._DB_TABLE_USER_PROFILE);

	private static boolean is_oobe = false;
	private static int entryPointFrom = 6002;

	public static void setIs_oobe(boolean oobe) {
		is_oobe = oobe;
	}

	public static boolean isIs_oobe() {
		return is_oobe;
	}

	public static void setEntryPointFrom(int entryPoint) {
		entryPointFrom = entryPoint;
	}

	public static int getEntryPointFrom() {
		return entryPointFrom;
	}

	public static void disableEditTextHighlighUnderlineColor(EditText... editTexts) {
		for (EditText et : editTexts) {
			Drawable background = et.getBackground();
			if (background != null) {
				background.clearColorFilter();
			}
		}
	}

	public static void enableEditTextHighlighUnderlineColor(Context context, EditText... editTexts) {
		int color = context.getColor(android.R.color.holo_red_dark);
		for (EditText et : editTexts) {
			Drawable background = et.getBackground();
			if (background != null) {
				background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}

	public static void handleBackup(Activity activity) {
		startBackupTool(activity, new Intent(ACTION_BACKUP));
	}

	public static void handleRestore(Activity activity, String type) {
		startBackupTool(activity, new Intent(ACTION_RESTORE).putExtra("type", type));
	}

	/** The restore screen answers the caller of this activity. */
	public static void handleRestoreForwardResult(Activity activity, String type) {
		startBackupTool(activity, new Intent(ACTION_RESTORE).putExtra("type", type)
				.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
	}

	public static void handleAutoBackup(Context context, boolean enable) {
		Intent intent = new Intent(ACTION_AUTO_BACKUP).setPackage(BACKUP_TOOL_PACKAGE).putExtra("enable", enable);
		context.sendBroadcast(intent);
	}

	private static void startBackupTool(Activity activity, Intent intent) {
		intent.setPackage(BACKUP_TOOL_PACKAGE);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			LogTool.e(TAG, "backup tool not available: " + e);
		}
	}

	public static void handleModifyProfile(Activity activity) {
		activity.startActivity(new Intent().setClassName(activity, "com.melrolia.C2DMProxy.c2dm.ModifyAccountActivity"));
	}

	/**
	 * An implicit service intent made explicit, or null unless exactly one service answers it.
	 */
	public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
		List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);
		if (resolveInfo == null || resolveInfo.size() != 1) {
			return null;
		}
		ResolveInfo serviceInfo = resolveInfo.get(0);
		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name));
		return explicitIntent;
	}

	public static void updateUserProfileCotentprovider(Context context, ReportStatusGetDetailProfile profile) {
		if (profile == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_NAME, profile.getDisplay_name());
		values.put(AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_SEXUAL, profile.getGender());
		values.put(AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_BIRTHDAY, profile.getBirthday());
		values.put(AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_EMAIL, profile.getEmail());
		values.put(AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_ADDRESS, profile.getAddress());
		values.put(AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_PICTURE_URL, profile.getPicture_url());
		List<String> phones = profile.getPhones();
		values.put(AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_PHONE,
				phones != null && !phones.isEmpty() ? phones.get(0) : null);
		values.put(AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_HAS_QUESTION, String.valueOf(profile.isHas_question()));
		values.put(AccountProxyContentProvider._DB_TABLE_USER_PROFILE_ACCOUNT_ID, profile.getAccount());
		context.getContentResolver().update(PROFILE_URI, values, null, null);
	}

	public static void updateUserLoginTimeCotentprovider(Context context, String loginTime) {
		ContentValues values = new ContentValues();
		values.put(AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_LOGIN_TIME, loginTime);
		context.getContentResolver().update(PROFILE_URI, values, null, null);
	}

	/** Signing out empties the profile row; the provider keeps the row itself. */
	public static void clearUserProfileCotentprovider(Context context) {
		ContentValues values = new ContentValues();
		for (String column : new String[] { AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_NAME,
				AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_SEXUAL,
				AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_BIRTHDAY,
				AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_EMAIL,
				AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_ADDRESS,
				AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_LOGIN_TIME,
				AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_BACKUP_TIME,
				AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_PICTURE_URL,
				AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_PHONE,
				AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_HAS_QUESTION,
				AccountProxyContentProvider._DB_TABLE_USER_PROFILE_ACCOUNT_ID }) {
			values.putNull(column);
		}
		context.getContentResolver().update(PROFILE_URI, values, null, null);
	}

	public static ReportStatusGetDetailProfile getUserProfileCotentprovider(Context context) {
		ReportStatusGetDetailProfile profile = new ReportStatusGetDetailProfile();
		Cursor cursor = context.getContentResolver().query(PROFILE_URI, null, null, null, null);
		if (cursor == null) {
			return profile;
		}
		try {
			if (cursor.moveToFirst()) {
				profile.setDisplay_name(column(cursor, AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_NAME));
				profile.setGender(column(cursor, AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_SEXUAL));
				profile.setBirthday(column(cursor, AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_BIRTHDAY));
				profile.setEmail(column(cursor, AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_EMAIL));
				profile.setAddress(column(cursor, AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_ADDRESS));
				profile.setPicture_url(column(cursor, AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_PICTURE_URL));
				profile.setAccount(column(cursor, AccountProxyContentProvider._DB_TABLE_USER_PROFILE_ACCOUNT_ID));
				profile.setHas_question(Boolean.parseBoolean(column(cursor, AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_HAS_QUESTION)));
				String phone = column(cursor, AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_PHONE);
				List<String> phones = new ArrayList<String>();
				if (phone != null) {
					phones.add(phone);
				}
				profile.setPhones(phones);
			}
		} finally {
			cursor.close();
		}
		return profile;
	}

	public static String getLoginTime(Context context) {
		Cursor cursor = context.getContentResolver().query(PROFILE_URI, null, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? column(cursor, AccountProxyContentProvider._DB_TABLE_USER_PROFILE_COLUMN_LOGIN_TIME) : null;
		} finally {
			cursor.close();
		}
	}

	private static String column(Cursor cursor, String name) {
		int index = cursor.getColumnIndex(name);
		return index < 0 ? null : cursor.getString(index);
	}
}
