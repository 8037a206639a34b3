// Stand-in for the Tencent Weibo SDK's user/info and t/add_pic_url requests: answers from the stand-in's own account (synchronous, as the SDK's calls are).
package com.tencent.weibo;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboAPI {
	public static final String OPEN_ID = "5005005";
	public static final String NAME = "tencent_user";
	public static final String NICK = "腾讯微博用户";
	public static String lastContent;
	public static String lastPicUrl;

	/**
	 * accessToken and openid are ignored and no request is made; the SDK sends them to Tencent
	 * Weibo.
	 */
	public static String userInfo(Context context, String accessToken, String openid) throws Exception {
		String host = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("HOST");
		JSONObject data = new JSONObject().put("openid", OPEN_ID).put("name", NAME).put("nick", NICK)
				.put("sex", "1").put("head", host + "/img/avatar/tencent");
		return ok(data);
	}

	public static String addPicUrl(String accessToken, String openid, String content, String picUrl) throws JSONException {
		lastContent = content;
		lastPicUrl = picUrl;
		return ok(new JSONObject().put("id", String.valueOf(System.currentTimeMillis())));
	}

	private static String ok(JSONObject data) throws JSONException {
		return new JSONObject().put("ret", 0).put("errcode", 0).put("msg", "ok").put("data", data).toString();
	}
}
