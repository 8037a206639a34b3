// Stand-in for the Umeng analytics SDK's MobclickAgent: analytics calls do nothing.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String event, String label) {
	}
}
