/*
 * Handles Tencent Open API authorization and sharing through a single shared instance that holds
 * the access token and open id, loaded from SharePersistent when the instance is created. auth
 * registers an AuthReceiver for the browser broadcast and starts TAuthView. When the token
 * arrives, the receiver asks for the open id, saves both values and calls the listener. share,
 * uploadPic and getUserInfo send the current fields unchecked, so callers should test
 * satisfyConditions first. Every result toast is posted through the current activity's UI thread.
 */
package com.cyveren.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.mobclick.android.MobclickAgent;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class QZone {

	public static final String APP_ID = "217921";
	private static final String CALLBACK = "tencentauth://auth.qq.com";
	private Activity activity;
	private String scope = "add_share,get_user_info";
	/**
	 * Written by AuthReceiver and cleared by logout; null or empty means not authorized.
	 */
	public String mAccessToken;
	public String mOpenId;
	private AuthReceiver receiver;
	
	/**
	 * Process-wide instance; it keeps a reference to the activity passed in most recently.
	 */
	private static QZone instance;

	/**
	 * Saved credentials are read only when the instance is first created; later calls replace only
	 * the activity.
	 */
	public static QZone getInstance(Activity activity) {
		if (instance == null) {
			instance = new QZone(activity);
		}
		// the caller's activity, not the first one, which may be gone
		instance.activity = activity;
		return instance;
	}
	
	private QZone(Activity activity) {
		this.activity = activity;
		mAccessToken = SharePersistent.getInstance().getPerference(activity, "qzone_access_token");
		mOpenId = SharePersistent.getInstance().getPerference(activity, "qzone_open_id");
	}
	
	public interface OAuthListener {
		public void onCompelete();
		public void onFailed();
	}

	public void auth(OAuthListener listener) {
		// an earlier auth that got no answer gives its receiver up
		if (receiver != null) {
			// The previous receiver may already have unregistered itself in onReceive;
			// unregistering it a second time throws IllegalArgumentException, which is swallowed
			// here.
			try {
				activity.unregisterReceiver(receiver);
			} catch (Exception e) {
			}
		}
		// A fresh receiver is made for each call so it carries this call's listener; it
		// unregisters itself after handling one broadcast.
		receiver = new AuthReceiver();
		receiver.setListener(listener);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		activity.registerReceiver(receiver, filter);
		Intent intent = new Intent(activity, TAuthView.class);
		intent.putExtra("client_id", APP_ID);
		intent.putExtra("scope", scope);
		intent.putExtra("target", "_slef");
		intent.putExtra("callback", CALLBACK);
		activity.startActivity(intent);
	}

	/**
	 * True only when both values are non-null and non-empty. For example, if a token arrived but
	 * the open id request failed, mOpenId stays null and this returns false.
	 */
	public boolean satisfyConditions() {
		return mAccessToken != null && mOpenId != null && !mAccessToken.equals("") && !mOpenId.equals("");
	}
	
	/**
	 * Clears both the in-memory values and the stored ones, so satisfyConditions returns false
	 * until auth succeeds again.
	 */
	public void logout() {
		mAccessToken = null;
		mOpenId = null;
		SharePersistent.getInstance().deletePerference(activity, "qzone_access_token");
		SharePersistent.getInstance().deletePerference(activity, "qzone_open_id");
	}

	public void getUserInfo(TencentOpenAPICallBack callback) {
		TencentOpenAPI.userInfo(mAccessToken, APP_ID, mOpenId, callback);
	}

	public void share(String title, String url, String comment, String summary,String imgUrl) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("url", url);
		bundle.putString("comment", comment);
		bundle.putString("summary", summary);
		bundle.putString("images",imgUrl);
		bundle.putString("type", "4");
		TencentOpenAPI.addShare(mAccessToken, APP_ID, mOpenId, bundle, new Callback() {
			@Override
			public void onSuccess(Object obj) {
				// Results are posted with runOnUiThread so the toast and analytics event always
				// run on the main thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Common.showToast(activity, "\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT);
						// The analytics event records "0" on success; the failure path records "1"
						// under the same event name.
						MobclickAgent.onEvent(activity.getApplicationContext(),
								"share_qzone", "0");
					}
				});
			}

			@Override
			public void onFail(int ret, String msg) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Common.showToast(activity, "\u5206\u4eab\u5931\u8d25\uff1a"+msg, Toast.LENGTH_SHORT);
						MobclickAgent.onEvent(activity.getApplicationContext(),
								"share_qzone", "1");
					}
				});
			}
		});
	}
	
	
	/**
	 * Reads the whole file into memory in 1024-byte chunks. On an IOException it shows a toast and
	 * returns without calling the API. The title gets ".jpg" appended (e.g. "cake" becomes
	 * "cake.jpg"), and lat and lon are sent as decimal strings under x and y (e.g. 31.2 becomes
	 * "31.2").
	 */
	public void uploadPic(String filePath,String messsage,String imageName,double lat,double lon){
		Bundle bundle = new Bundle();
		byte[] buff = null;
		try {
			
			InputStream is = new FileInputStream(new File(filePath));
			ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while( (len=is.read(buffer))!=-1 ){
			    outSteam.write(buffer, 0, len);
			}
			outSteam.close();
			is.close();
			 buff = outSteam.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			Common.showToast(activity, "\u5206\u4eab\u5931\u8d25\uff1a" + e.getMessage(), Toast.LENGTH_SHORT);
			return;
		}
		bundle.putByteArray("picture", buff);  
		bundle.putString("photodesc", messsage); 
		bundle.putString("title", imageName+".jpg");
		bundle.putString("x", ""+lat);
		bundle.putString("y", ""+lon);
		TencentOpenAPI.uploadPic(mAccessToken, APP_ID, mOpenId,bundle,new Callback() {
			@Override
			public void onSuccess(Object obj) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Common.showToast(activity, "\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT);
					}
				});
			}

			@Override
			public void onFail(int ret, String msg) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Common.showToast(activity, "\u5206\u4eab\u5931\u8d25\uff1a"+msg, Toast.LENGTH_SHORT);
					}
				});
			}
		});
	}
	
	/**
	 * A non-static inner class, so it writes the outer mAccessToken and mOpenId fields and uses
	 * the outer activity for preferences and toasts.
	 */
	public class AuthReceiver extends BroadcastReceiver {
		private OAuthListener listener;
		
		private static final String TAG = "AuthReceiver";

		public void setListener(OAuthListener listener) {
			this.listener = listener;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			String access_token = extras.getString("access_token");
			String expires_in = extras.getString("expires_in");
			String error_ret = extras.getString("error");
			String error_des = extras.getString("error_description");

			Log.i(TAG, String.format(
					"expires_in:%s", expires_in));

			// The token is kept in memory at once, but both values are persisted only after the
			// open id request succeeds. If that request fails, the new token stays in memory while
			// mOpenId keeps its old value.
			if (access_token != null) {
				mAccessToken = access_token;
				TencentOpenAPI.openid(access_token, new Callback() {
					@Override
					public void onSuccess(Object obj) {
						mOpenId = ((OpenId) obj).getOpenId();
						Logger.e("mOpenId: " + mOpenId);
						SharePersistent.getInstance().savePerference(activity, "qzone_open_id", mOpenId);
						SharePersistent.getInstance().savePerference(activity, "qzone_access_token", mAccessToken);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.showToast(activity, "\u6388\u6743\u6210\u529f", Toast.LENGTH_SHORT);
								if(listener != null){
									listener.onCompelete();
								}
								
							}
						});
					}

					@Override
					public void onFail(int ret, String msg) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Common.showToast(activity, "\u6388\u6743\u5931\u8d25", Toast.LENGTH_SHORT);
								if(listener != null){
									listener.onFailed();
								}
								
								TDebug.msg(msg, activity);
							}
						});
					}
				});
			}

			// Checked separately from the token branch, so a broadcast carrying both a token and
			// an error runs both paths.
			if (error_ret != null) {
				TDebug.msg("\u83b7\u53d6access token\u5931\u8d25\n" + "\u9519\u8bef\u7801: "
						+ error_ret + "\n" + "\u9519\u8bef\u4fe1\u606f: " + error_des,
						activity);
				if (listener != null) {
					listener.onFailed();
				}
			}
			// Unregisters through the outer receiver field, so one broadcast ends the
			// registration; any exception from unregistering is ignored.
			try{
				activity.unregisterReceiver(receiver);
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * An empty abstract adapter over Callback, so callers of getUserInfo supply onSuccess and
	 * onFail themselves.
	 */
	public static abstract class TencentOpenAPICallBack implements Callback{}

}
