/*
 * Writes SDK messages to android.util.Log at debug or error level under one fixed tag, optionally
 * with a throwable's stack trace.
 */
package com.selmetix.qfsdk.common;

import android.util.Log;

/**
 * SDK日志，统一使用QFSDK标签
 */
public final class Logger {

	private static final String TAG = "QFSDK";

	private Logger() {
	}

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

	public static void e(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
	}
}
