/*
 * Thin wrappers over android.util.Log that write every message under one fixed app tag, prefixed
 * with "[tag] " from the caller. When the static enable flag is false, each method returns 0
 * without logging; otherwise it returns what the Log call returns.
 */
package com.melrolia.C2DMProxy.Util;

public class LogTool{
	private static final String APP_TAG = "AccountProxy_1.0";
	/**
	 * Private with no setter, so it stays true unless changed inside this class.
	 */
	private static boolean enable = true;

	public static int v(String tag, String msg) {
		return enable ? android.util.Log.v(APP_TAG, "[" + tag + "] " + msg) : 0;
	}

	public static int v(String tag, String msg, Throwable tr) {
		return enable ? android.util.Log.v(APP_TAG, "[" + tag + "] " + msg, tr) : 0;
	}

	public static int d(String tag, String msg) {
		return enable ? android.util.Log.d(APP_TAG, "[" + tag + "] " + msg) : 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		return enable ? android.util.Log.d(APP_TAG, "[" + tag + "] " + msg, tr) : 0;
	}

	public static int i(String tag, String msg) {
		return enable ? android.util.Log.i(APP_TAG, "[" + tag + "] " + msg) : 0;
	}

	public static int i(String tag, String msg, Throwable tr) {
		return enable ? android.util.Log.i(APP_TAG, "[" + tag + "] " + msg, tr) : 0;
	}

	public static int w(String tag, String msg) {
		return enable ? android.util.Log.w(APP_TAG, "[" + tag + "] " + msg) : 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		return enable ? android.util.Log.w(APP_TAG, "[" + tag + "] " + msg, tr) : 0;
	}

	public static int w(String tag, Throwable tr) {
		// Concatenates the throwable's toString into the message, so no stack trace is logged,
		// unlike the three-argument overloads.
		return enable ? android.util.Log.w(APP_TAG, "[" + tag + "] " + tr) : 0;
	}

	public static int e(String tag, String msg) {
		return enable ? android.util.Log.e(APP_TAG, "[" + tag + "] " + msg) : 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		return enable ? android.util.Log.e(APP_TAG, "[" + tag + "] " + msg, tr) : 0;
	}
}
