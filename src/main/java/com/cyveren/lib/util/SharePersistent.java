/*
 * A single shared instance reads, writes and removes string values in the private "cyveren"
 * preferences file, looking the file up through the Context passed on each call.
 */
package com.cyveren.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the app's shared preferences; an unset key reads as "".
 */
public class SharePersistent {

	private static final String NAME = "cyveren";
	private static SharePersistent instance = new SharePersistent();

	public static SharePersistent getInstance() {
		return instance;
	}

	private SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String getPerference(Context context, String key) {
		return preferences(context).getString(key, "");
	}

	public void savePerference(Context context, String key, String value) {
		// commit writes to storage before it returns, so this blocks the calling thread for the
		// write.
		preferences(context).edit().putString(key, value).commit();
	}

	public void deletePerference(Context context, String key) {
		preferences(context).edit().remove(key).commit();
	}
}
