// Stand-in for the QQ Connect SDK's TencentOpenAPI: answers openid and user info for the stand-in's own account and accepts shares, on a background thread.
package com.tencent.tauth;

import android.os.Bundle;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.bean.UserInfo;
import com.tencent.tauth.http.Callback;

public class TencentOpenAPI {
	public static final String OPEN_ID = "3003003";
	public static final String NICK = "QQ用户";
	/** HOST from the manifest, read by TAuthView; the avatar is HOST/img/avatar/qzone.png. */
	static String host;
	public static Bundle lastShare;

	public static void openid(String accessToken, Callback callback) {
		answer(callback, new OpenId(OPEN_ID));
	}

	public static void userInfo(String accessToken, String appId, String openId, Callback callback) {
		answer(callback, new UserInfo(NICK, host == null ? "" : host + "/img/avatar/qzone.png"));
	}

	public static void addShare(String accessToken, String appId, String openId, Bundle params, Callback callback) {
		lastShare = params;
		answer(callback, null);
	}

	public static void uploadPic(String accessToken, String appId, String openId, Bundle params, Callback callback) {
		lastShare = params;
		answer(callback, null);
	}

	private static void answer(final Callback callback, final Object result) {
		new Thread() {
			public void run() {
				callback.onSuccess(result);
			}
		}.start();
	}
}
