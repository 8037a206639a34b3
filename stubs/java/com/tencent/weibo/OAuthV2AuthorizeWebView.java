// Stand-in for the Tencent Weibo SDK's sign-in screen: answers at once (setResult) with a token for the stand-in's own account.
package com.tencent.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OAuthV2AuthorizeWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("access_token", "tencent_token_" + WeiboAPI.OPEN_ID)
				.putExtra("expires_in", "604800").putExtra("openid", WeiboAPI.OPEN_ID));
		finish();
	}
}
