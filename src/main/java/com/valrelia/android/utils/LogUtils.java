/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into the text null.
 */
package com.valrelia.android.utils;

import android.util.Log;

/**
 * 日志
 */
public class LogUtils {
	private static final String TAG = "ValreLia";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void printExceptionStackTrace(Throwable e) {
		// Uses the fixed ValreLia tag and logs the full stack trace.
		Log.e(TAG, String.valueOf(e), e);
	}
}
