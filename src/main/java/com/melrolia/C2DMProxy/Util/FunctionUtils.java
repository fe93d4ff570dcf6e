/*
 * Helpers for message text and a device key. Brand-name detection and code extraction work on SMS
 * strings, while getServiceSerialKey reaches a platform security class through reflection.
 */
package com.melrolia.C2DMProxy.Util;

import android.content.Context;

import com.melrolia.C2DMProxy.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionUtils {
    private static final String TAG = "FunctionUtils";

    public static boolean containBrandName(Context context, String szInput) {
        if (szInput == null || szInput.isEmpty()) {
            return false;
        }
        LogTool.d(TAG, "szInput = " + szInput);
        // Runs a plain substring test against each resource entry in order; the first hit returns
        // true. An input with no hit, or a null or empty one, gives false.
        String[] key = context.getResources().getStringArray(R.array.sms_brand_name);
        for (int i = 0; i < key.length; i++) {
            if (szInput.contains(key[i])) {
                LogTool.d(TAG, "Match key " + key[i]);
                return true;
            }
        }
        return false;
    }

    public static String getVerfiyCodeFromSMS(String szBody) {
        if (szBody == null) {
            return "";
        }
        String szCode = "";
        // The reluctant leading .*? selects the first six-digit run; e.g. "code 123456 ref 9876543"
        // gives "123456". Returns "" when there is none.
        Pattern parttern = Pattern.compile(".*?([0-9]{6}).*");
        Matcher matcher = parttern.matcher(szBody);
        if (matcher.find()) {
            szCode = matcher.group(1);
        }
        return szCode;
    }
    
    public static byte[] getServiceSerialKey(Context context) {
		byte[] key = null;
		try {
			ClassLoader classLoader = context.getClassLoader();
			Class classSecurityUtil = null;
			try {
				// Two platform class names are tried in turn. If neither loads, a
				// ClassNotFoundException is thrown into the outer catch, which returns null.
				classSecurityUtil = classLoader.loadClass("android.security.fih.SecurityUtil");
			} catch(ClassNotFoundException e) {
				LogTool.d(TAG, "Can't get android.security.fih.SecurityUtil" + e);
				try {
					classSecurityUtil = classLoader.loadClass("jp.co.sharp.android.security.SecurityUtil");
				} catch(ClassNotFoundException ee) {
					LogTool.e(TAG, "Can't get both android.security.fih.SecurityUtil and jp.co.sharp.android.security.SecurityUtil" + e);
					throw new ClassNotFoundException();
				}
			}
			java.lang.reflect.Method methodGetServiceSerialKey = classSecurityUtil.getMethod("getServiceSerialKey", String.class);
			// Invoked with a null receiver, so getServiceSerialKey must be static; it receives the
			// caller's package name, and any non-null result is cast to byte[].
			Object obj = methodGetServiceSerialKey.invoke(null, new String(context.getPackageName()));
			if(obj != null) {
				key = (byte[])obj;
			}
		} catch(Exception e) {
			LogTool.e(TAG, "Can't get getServiceSerialKey() with " + e);
			key = null;
		}
		// Logs only whether a key was obtained, never its bytes.
		LogTool.i(TAG, "Try to get getServiceSerialKey(): " + (key!=null?true:false));
		return key;
	}

}
