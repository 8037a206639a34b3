// Stand-in for the Sina Weibo SDK's WeiboDialogListener: the answer of a sign-in.
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {
	public void onComplete(Bundle values);

	public void onCancel();
}
