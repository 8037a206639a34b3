/*
 * Wraps the Sina Weibo SDK so that the app can authorise a user, read that user's profile and post
 * a status, and reads the Tencent Weibo app key at the same time. setConfig configures the shared
 * Weibo instance from manifest meta-data, and every other call here also uses that instance.
 * reqAccessToken stores the token it receives through SinaWeibo.saveToken. getUserInfo and
 * updateStatus then read that token back with SinaWeibo.getToken. getUserInfo also writes its
 * results into SinaWeibo's static user fields, which other code shares.
 */
package com.cyveren.social.sinaweibo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.social.TencentWeibo;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboHelper {
	private static final String API = "https://api.weibo.com/2/";

	public interface RequestTokenListener {
		public void onCompleted();

		public void onFailed();
	}

	public interface RequestUserInfoListener {
		public void onCompleted(String json);

		public void onFailed();
	}

	/**
	 * Reads the app keys of Sina Weibo and Tencent Weibo from the manifest's meta-data.
	 */
	public static void setConfig(Context context) {
		// A missing meta-data bundle or package lookup failure lands in the catch and is only
		// logged, leaving the keys unset; a missing single key is not an error, since
		// String.valueOf(null) yields the text "null".
		try {
			Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			Weibo.getInstance().setupConsumerConfig(String.valueOf(bundle.get("weibo_key")),
					String.valueOf(bundle.get("weibo_secret")));
			TencentWeibo.APP_KEY = String.valueOf(bundle.get("tencent_weibo_key"));
		} catch (Exception e) {
			Logger.e("weibo config: " + e);
		}
	}

	/**
	 * The answer comes through Weibo.authorizeCallBack in the activity's onActivityResult, so the
	 * listener is called on the UI thread.
	 */
	public static void reqAccessToken(final Activity activity, final RequestTokenListener listener) {
		Weibo.getInstance().authorize(activity, new WeiboDialogListener() {
			public void onComplete(Bundle values) {
				// The token is saved before the listener runs, so onCompleted can rely on
				// SinaWeibo.getToken returning it.
				SinaWeibo.saveToken(activity, values);
				listener.onCompleted();
			}

			public void onCancel() {
				listener.onFailed();
			}
		});
	}

	/**
	 * Fills SinaWeibo's nick, name and gender, then hands the users/show answer on; called on a
	 * background thread.
	 */
	public static void getUserInfo(Activity activity, String uid, final RequestUserInfoListener listener) {
		Bundle params = new Bundle();
		params.putString("access_token", SinaWeibo.getToken(activity));
		params.putString("uid", uid);
		new AsyncWeiboRunner(Weibo.getInstance()).request(activity, API + "users/show.json", params, "GET",
				new AsyncWeiboRunner.RequestListener() {
					public void onComplete(String response) {
						try {
							JSONObject user = new JSONObject(response);
							// getString throws when a field is absent, so the listener gets
							// onFailed; a field set before the missing one stays overwritten, e.g.
							// screen_name present but name absent updates only userNick.
							SinaWeibo.userNick = user.getString("screen_name");
							SinaWeibo.userName = user.getString("name");
							// optString never throws here: "m" maps to "1", and any other value,
							// including an absent gender, maps to "0".
							SinaWeibo.gender = "m".equals(user.optString("gender")) ? "1" : "0";
						} catch (JSONException e) {
							listener.onFailed();
							return;
						}
						// Reached only after parsing succeeded; the return above keeps onFailed
						// and onCompleted from both firing.
						listener.onCompleted(response);
					}

					public void onIOException(IOException e) {
						listener.onFailed();
					}

					public void onError(WeiboException e) {
						listener.onFailed();
					}
				});
	}

	/**
	 * Posts text, with the picture when imagePath is given; without a valid token the user is
	 * asked to authorise first.
	 */
	public static void updateStatus(final Activity activity, final String text, final String imagePath,
			final AsyncWeiboRunner.RequestListener listener) {
		if (!SinaWeibo.isTokenCorrect(activity)) {
			reqAccessToken(activity, new RequestTokenListener() {
				public void onCompleted() {
					// The retry goes through the token check again, so the post is sent only once
					// a token passes isTokenCorrect.
					updateStatus(activity, text, imagePath, listener);
				}

				public void onFailed() {
					// A cancelled authorisation is turned into an error on the caller's
					// RequestListener, giving it one failure path.
					listener.onError(new WeiboException("授权失败"));
				}
			});
			return;
		}
		Bundle params = new Bundle();
		params.putString("access_token", SinaWeibo.getToken(activity));
		params.putString("status", text);
		String url = API + "statuses/update.json";
		// A picture switches the request to the upload endpoint with the path under "pic";
		// otherwise a text-only update is posted.
		if (!Tools.isEmptyString(imagePath)) {
			params.putString("pic", imagePath);
			url = API + "statuses/upload.json";
		}
		new AsyncWeiboRunner(Weibo.getInstance()).request(activity, url, params, "POST", listener);
	}
}
