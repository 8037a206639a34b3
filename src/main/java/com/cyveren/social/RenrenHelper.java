/*
 * Static helpers that read Renren credentials from the app manifest meta-data and open the Renren
 * SDK feed dialog. setConfig must run before either dialog method, because both send API_ID, which
 * is empty until then. Both dialog methods build the same parameter bundle and send any failure to
 * the widget listener's onError.
 */
package com.cyveren.social;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cyveren.lib.util.Logger;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.view.RenrenWidgetListener;

public class RenrenHelper {

	
	/**
	 * These stay empty strings if setConfig is never called or fails before assigning them.
	 */
	public static String API_KEY = "";
	public static String API_ID = "";
	public static String API_SECRET = "";
	
	/**
	 * renren_id is read as an int and turned into a string, e.g. 12345 becomes "12345". A missing
	 * key gives "0" for the id and null for the strings. If the app has no meta-data at all, the
	 * NullPointerException is caught and the fields keep their earlier values.
	 */
	public static void setConfig(Context context) {
		PackageManager pm = null;
		try {
			Logger.e("context : " + context.getPackageName());
			pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			API_KEY = bundle.getString("renren_key");
			API_ID = bundle.getInt("renren_id")+"";
			API_SECRET = bundle.getString("renren_secret");
			Logger.e("-------- API_KEY : " + API_KEY);
			Logger.e("-------- API_ID : " + API_ID);
		}catch (PackageManager.NameNotFoundException e){
		}catch (NullPointerException e) {
		}
	}
	
	/**
	 * Any exception from building the bundle or opening the dialog is reported as listener.onError
	 * with an empty Bundle, so the listener must not be null.
	 */
	public static void getUserInfo(Activity context,Renren renren,String url,String actionName,String name,String actionLink,
			String description,String  imageUrl,int dialogId,RenrenWidgetListener listener){
		try {
			Bundle params = new Bundle();
			params.putString("app_id", API_ID);
			params.putString("url", url);
			params.putString("action_name", actionName);
			params.putString("name", name);
			params.putString("action_link", actionLink);
			params.putString("description", description);
			params.putString("image", imageUrl);

			// Opens the SDK widget dialog with the "feed" action; dialogId is passed through to
			// the SDK.
			renren.widgetDialog(context, params , listener,"feed",dialogId);
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(new Bundle());
		}
	
	}
	
	
	/**
	 * Builds the same parameters as getUserInfo, and errors are handled the same way: a failure
	 * calls listener.onError with an empty Bundle.
	 */
	public static void publishFeed(Activity context,Renren renren,String url,String actionName,String name,String actionLink,
			String description,String  imageUrl,int dialogId,RenrenWidgetListener listener){
		try {
			Bundle params = new Bundle();
			params.putString("app_id", API_ID);
			params.putString("url", url);
			params.putString("action_name", actionName);
			params.putString("name", name);
			params.putString("action_link", actionLink);
			params.putString("description", description);
			params.putString("image", imageUrl);
			renren.widgetDialog(context, params , listener,"feed",dialogId);
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(new Bundle());
		} 
	
	
	
}
	
	
}
