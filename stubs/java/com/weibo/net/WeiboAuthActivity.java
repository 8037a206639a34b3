// Stand-in for the Sina Weibo client's sign-in screen: answers at once with a token for the stand-in's own account.
package com.weibo.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WeiboAuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("access_token", "sina_token_" + Weibo.UID)
				.putExtra("expires_in", "2592000").putExtra("uid", Weibo.UID));
		finish();
	}
}
