// Stand-in for the QQ Connect SDK's TDebug: debug messages go to the log.
package com.tencent.tauth.http;

import android.content.Context;
import android.util.Log;

public class TDebug {

	public static void msg(String msg, Context context) {
		Log.i("TDebug", msg);
	}
}
