/*
 * Writes error, info and warning lines to the Android log under one shared tag, which stays
 * "cyveren" until setConfig replaces it with the app's package name.
 */
package com.cyveren.lib.util;

import android.content.Context;
import android.util.Log;

public class Logger {

	private static String tag = "cyveren";

	public static void setConfig(Context context) {
		tag = context.getPackageName();
	}

	public static void e(String msg) {
		// String.valueOf turns a null message into the text "null".
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
