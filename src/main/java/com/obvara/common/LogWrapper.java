/*
 * Thin static wrappers over android.util.Log; each passes the message through String.valueOf, so a
 * null message is logged as the text null instead of failing.
 */
package com.obvara.common;

import android.util.Log;

/**
 * The modules' single place for logging, over android.util.Log.
 */
public class LogWrapper {
	public static void d(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void i(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void w(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void e(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
