/*
 * Starts the Tencent Weibo authorization activity, stores the token and openid it returns through
 * SharePersistent, and calls the user info and picture post APIs with them. The flow starts with
 * getOAuthV2ImplicitGrant, after which the host activity must pass its onActivityResult arguments
 * to oAuthCallBack. Each API call goes through request, which treats a non-zero "ret" or any
 * exception as an error.
 */
package com.cyveren.social;

import android.app.Activity;
import android.content.Intent;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.tencent.weibo.OAuthV2AuthorizeWebView;
import com.tencent.weibo.WeiboAPI;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Tencent Weibo through OAuth2's implicit grant: the token and openid are kept in the preferences,
 * the API calls run on a background thread and answer the listener on the UI thread.
 */
public class TencentWeibo {
	/**
	 * Code given to startActivityForResult; oAuthCallBack ignores results with any other code, so
	 * the host can pass all of its results in.
	 */
	private static final int REQUEST_CODE = 5005;
	private static final String KEY_TOKEN = "tencent_access_token";
	private static final String KEY_OPENID = "tencent_openid";

	public static String APP_KEY = "";

	private Activity activity;

	public interface TencentWeiboListener {
		public void onError();

		public void onComplete(JSONObject jb);
	}

	public TencentWeibo(Activity activity) {
		this.activity = activity;
	}

	public boolean hasOAuthed() {
		// Only checks that a token string is stored, not whether the server still accepts it.
		return !Tools.isEmptyString(SharePersistent.getInstance().getPerference(activity, KEY_TOKEN));
	}

	public void getOAuthV2ImplicitGrant() {
		Intent intent = new Intent(activity, OAuthV2AuthorizeWebView.class);
		intent.putExtra("client_id", APP_KEY);
		intent.putExtra("response_type", "token");
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void oAuthCallBack(int requestCode, int resultCode, Intent data, TencentWeiboListener listener) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		// A cancelled or data-less result goes to onError, and nothing is stored.
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onError();
			return;
		}
		SharePersistent.getInstance().savePerference(activity, KEY_TOKEN, data.getStringExtra("access_token"));
		SharePersistent.getInstance().savePerference(activity, KEY_OPENID, data.getStringExtra("openid"));
		// The empty JSONObject only signals success; the token itself is in the preferences.
		listener.onComplete(new JSONObject());
	}

	public void getUserInfo(TencentWeiboListener listener) {
		request(new Callable<String>() {
			public String call() throws Exception {
				// token and openid are read inside call, so the values stored when the worker
				// thread runs are the ones used.
				return WeiboAPI.userInfo(activity, token(), openid());
			}
		}, listener);
	}

	public void sendMsg(final String text, final String picUrl, TencentWeiboListener listener) {
		request(new Callable<String>() {
			public String call() throws Exception {
				return WeiboAPI.addPicUrl(token(), openid(), text, picUrl);
			}
		}, listener);
	}

	public void deleteToken() {
		SharePersistent.getInstance().deletePerference(activity, KEY_TOKEN);
		SharePersistent.getInstance().deletePerference(activity, KEY_OPENID);
	}

	private String token() {
		return SharePersistent.getInstance().getPerference(activity, KEY_TOKEN);
	}

	private String openid() {
		return SharePersistent.getInstance().getPerference(activity, KEY_OPENID);
	}

	private void request(final Callable<String> call, final TencentWeiboListener listener) {
		new Thread() {
			public void run() {
				JSONObject answer = null;
				try {
					answer = new JSONObject(call.call());
					// getInt throws when "ret" is absent, and the catch turns that into an error
					// as well.
					if (answer.getInt("ret") != 0) {
						Logger.e("tencent weibo: " + answer);
						answer = null;
					}
				} catch (Exception e) {
					Logger.e("tencent weibo: " + e);
				}
				final JSONObject result = answer;
				// Posts the outcome to the activity's UI thread, so listeners can touch views.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (result == null) {
							listener.onError();
						} else {
							listener.onComplete(result);
						}
					}
				});
			}
		}.start();
	}
}
