// Stand-in for the Sina Weibo SDK's AsyncWeiboRunner: answers users/show and status posts from the stand-in's own account on a background thread.
package com.weibo.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONObject;

public class AsyncWeiboRunner {
	public static String lastStatus;
	public static String lastPicture;

	public interface RequestListener {
		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onError(WeiboException e);
	}

	public AsyncWeiboRunner(Weibo weibo) {
	}

	/**
	 * httpMethod is ignored and nothing is sent; any URL but users/show.json counts as a status
	 * post, whereas the SDK sends every request as given.
	 */
	public void request(final Context context, final String url, final Bundle params, String httpMethod,
			final RequestListener listener) {
		new Thread() {
			public void run() {
				try {
					JSONObject json = new JSONObject();
					if (url.endsWith("users/show.json")) {
						String avatar = context.getPackageManager().getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA).metaData.getString("HOST") + "/img/avatar/sina.png";
						json.put("id", Long.parseLong(Weibo.UID)).put("idstr", Weibo.UID).put("screen_name", Weibo.NICK)
								.put("name", Weibo.NICK).put("gender", "m").put("profile_image_url", avatar)
								.put("avatar_large", avatar);
					} else {
						lastStatus = params.getString("status");
						lastPicture = params.getString("pic");
						json.put("id", System.currentTimeMillis()).put("text", lastStatus);
					}
					listener.onComplete(json.toString());
				} catch (Exception e) {
					listener.onError(new WeiboException(e.toString()));
				}
			}
		}.start();
	}
}
