// Stand-in for the Renren Connect SDK's AsyncRenren: answers users.getInfo for the stand-in's own account on a background thread.
package com.renren.api.connect.android;

import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncRenren {
	private final Renren renren;

	public AsyncRenren(Renren renren) {
		this.renren = renren;
	}

	/**
	 * params are ignored: every call gets the user-info answer, whereas the SDK sends them to
	 * Renren.
	 */
	public void requestJSON(Bundle params, final RequestListener listener) {
		new Thread() {
			public void run() {
				try {
					String host = renren.context.getPackageManager().getApplicationInfo(renren.context.getPackageName(),
							PackageManager.GET_META_DATA).metaData.getString("HOST");
					JSONObject user = new JSONObject().put("uid", renren.getCurrentUid()).put("name", Renren.NICK)
							.put("sex", 1).put("headurl", host + "/img/avatar/renren.png");
					listener.onComplete(new JSONArray().put(user).toString());
				} catch (Exception e) {
					listener.onFault(e);
				}
			}
		}.start();
	}
}
