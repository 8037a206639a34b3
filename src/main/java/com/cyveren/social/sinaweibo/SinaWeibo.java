/*
 * Process-wide Sina Weibo account state. saveToken stores the access token, an absolute expiry in
 * milliseconds and the uid. isTokenCorrect checks that the token and expiry are present and not
 * past, then reloads userId. deleteToken removes all three stored values and clears the static
 * fields.
 */
package com.cyveren.social.sinaweibo;

import android.content.Context;
import android.os.Bundle;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;

/**
 * The Sina Weibo account that the user authorised: the token, its expiry time and the uid are
 * stored, the nick, name and gender are filled by WeiboHelper.getUserInfo.
 */
public class SinaWeibo {
	private static final String KEY_TOKEN = "sina_access_token";
	private static final String KEY_EXPIRES = "sina_expires_time";
	private static final String KEY_UID = "sina_uid";

	/**
	 * Static fields shared across the process; userId is set by saveToken and by isTokenCorrect.
	 */
	public static String userId;
	public static String userNick;
	public static String userName;
	// "1" 男 "0" 女
	public static String gender;

	static void saveToken(Context context, Bundle values) {
		// expires_in is in seconds from now. For example, "3600" at current time t ms gives t +
		// 3600000. A missing or non-numeric value throws NumberFormatException before anything is
		// saved.
		long expires = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000;
		userId = values.getString("uid");
		SharePersistent.getInstance().savePerference(context, KEY_TOKEN, values.getString("access_token"));
		SharePersistent.getInstance().savePerference(context, KEY_EXPIRES, expires + "");
		SharePersistent.getInstance().savePerference(context, KEY_UID, userId);
	}

	static String getToken(Context context) {
		return SharePersistent.getInstance().getPerference(context, KEY_TOKEN);
	}

	public static boolean isTokenCorrect(Context context) {
		String expires = SharePersistent.getInstance().getPerference(context, KEY_EXPIRES);
		if (Tools.isEmptyString(getToken(context)) || Tools.isEmptyString(expires)
				|| Long.parseLong(expires) < System.currentTimeMillis()) {
			return false;
		}
		// Restores userId after a restart, when the static fields start out null.
		userId = SharePersistent.getInstance().getPerference(context, KEY_UID);
		return true;
	}

	public static void deleteToken(Context context) {
		SharePersistent.getInstance().deletePerference(context, KEY_TOKEN);
		SharePersistent.getInstance().deletePerference(context, KEY_EXPIRES);
		SharePersistent.getInstance().deletePerference(context, KEY_UID);
		userId = null;
		userNick = null;
		userName = null;
		gender = null;
	}
}
