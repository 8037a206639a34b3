// Stand-in for the QQ Connect SDK's sign-in screen: answers at once with the broadcast com.tencent.auth.BROWSER carrying a token for the stand-in's own account.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class TAuthView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			TencentOpenAPI.host = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("HOST");
		} catch (PackageManager.NameNotFoundException e) {
		}
		Intent intent = new Intent("com.tencent.auth.BROWSER");
		intent.putExtra("access_token", "qzone_token_" + TencentOpenAPI.OPEN_ID);
		intent.putExtra("expires_in", "7776000");
		sendBroadcast(intent);
		finish();
	}
}
