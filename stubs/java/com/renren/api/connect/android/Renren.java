// Stand-in for the Renren Connect SDK's Renren: sign-in completes at once for the stand-in's own account (session kept in SharedPreferences), a feed dialog is accepted.
package com.renren.api.connect.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renren.api.connect.android.view.RenrenAuthListener;
import com.renren.api.connect.android.view.RenrenWidgetListener;

public class Renren {
	public static final long UID = 2002002L;
	public static final String NICK = "人人用户";
	public static Bundle lastFeed;
	final Context context;
	private final SharedPreferences session;

	/**
	 * apiKey, secret and appId are ignored; the SDK identifies the app to Renren with them.
	 */
	public Renren(String apiKey, String secret, String appId, Context context) {
		this.context = context;
		session = context.getSharedPreferences("renren_sdk_session", Context.MODE_PRIVATE);
	}

	public boolean isSessionKeyValid() {
		return getSessionKey() != null;
	}

	public void authorize(Activity activity, String[] permissions, RenrenAuthListener listener) {
		session.edit().putString("access_token", "renren_token_" + UID).putString("session_key", "renren_session_" + UID)
				.putLong("uid", UID).commit();
		Bundle values = new Bundle();
		values.putString("access_token", getAccessToken());
		listener.onComplete(values);
	}

	public void widgetDialog(Activity activity, Bundle params, RenrenWidgetListener listener, String action, int requestCode) {
		lastFeed = params;
		listener.onComplete(params);
	}

	public void logout(Context context) {
		session.edit().clear().commit();
	}

	public long getCurrentUid() {
		return session.getLong("uid", 0);
	}

	public String getSessionKey() {
		return session.getString("session_key", null);
	}

	public String getAccessToken() {
		return session.getString("access_token", null);
	}
}
