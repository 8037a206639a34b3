/*
 * Reaches connectivity, telephony and display information through a context. getInstance makes a
 * new Device on every call, and getNetType uses the context passed to it, not the stored one.
 */
package com.cyveren.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class Device {

	private Context context;

	private Device(Context context) {
		// Keeping the application context means a long-held Device does not hold on to an
		// Activity.
		this.context = context.getApplicationContext();
	}

	public static Device getInstance(Context context) {
		return new Device(context);
	}

	/**
	 * The connected network's type name, or null when there is no network.
	 */
	public String getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected also gives null.
		if (info == null || !info.isConnected()) {
			return null;
		}
		return info.getTypeName();
	}

	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}
}
