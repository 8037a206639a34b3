/*
 * Static helpers that read the MAC address reported by the Wi-Fi connection info and convert
 * between pixels and dp using the screen density.
 */
package com.cyveren.lib.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class Common {

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	public static int px2Dp(Context context, int px) {
		// Adding 0.5 before the cast rounds positive values to the nearest integer. For example,
		// 100 px at density 1.5 gives 66.67 + 0.5, which becomes 67.
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dp2Px(Context context, int dp) {
		return dp2Px(context, (float) dp);
	}

	public static int dp2Px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
