// Stand-in for the Sina Weibo SDK's Weibo: the sign-in screen (WeiboAuthActivity) answers at once for the stand-in's own account.
package com.weibo.net;

import android.app.Activity;
import android.content.Intent;

public class Weibo {
	public static final String UID = "1001001";
	public static final String NICK = "新浪用户";
	private static final int REQUEST_CODE_SSO = 32973;
	private static Weibo instance;
	private String appKey;
	private WeiboDialogListener listener;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	/**
	 * appSecret is dropped here; the SDK keeps it alongside the key.
	 */
	public void setupConsumerConfig(String appKey, String appSecret) {
		this.appKey = appKey;
	}

	public void authorize(Activity activity, WeiboDialogListener listener) {
		this.listener = listener;
		Intent intent = new Intent(activity, WeiboAuthActivity.class);
		intent.putExtra("appKey", appKey);
		activity.startActivityForResult(intent, REQUEST_CODE_SSO);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_SSO || listener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			listener.onComplete(data.getExtras());
		} else {
			listener.onCancel();
		}
	}
}
