/*
 * Shows a full-screen logo splash, configures the logging, Sina, Renren and web API helpers, and
 * then opens HomeActivity after a delay. While the logo is up, it fetches the main page tags into
 * the App object and, if no activation code is stored, requests one and saves it under active_sn.
 * The handler's message is what ends the splash, so the delay chosen in onCreate sets how long the
 * logo stays.
 */
package com.cyveren.pad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.pad.bean.ActiveBean;
import com.cyveren.pad.bean.TagItemList;
import com.cyveren.pad.webapi.CyverenWebAPI;
import com.cyveren.pad.widget.TabBar;
import com.cyveren.social.RenrenHelper;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.webapi.bean.Bean;

public class StartActivity extends BaseActivity {
	private LinearLayout linear;
	/**
	 * Any message opens HomeActivity on the dynamic tab and finishes the splash so that Back does
	 * not return to it; the message's what value is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent i = new Intent(StartActivity.this, HomeActivity.class);
			i.putExtra("tab_bar_index", TabBar.TAB_BAR_DYNAMIC);
			StartActivity.this.startActivity(i);
			StartActivity.this.finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The helpers are configured with the application context before any web request below is
		// started.
		Logger.setConfig(getApplicationContext());
		WeiboHelper.setConfig(getApplicationContext());
		RenrenHelper.setConfig(getApplicationContext());
		CyverenWebAPI.setConfig(getApplicationContext());

		linear = new LinearLayout(getApplicationContext());
		linear.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		ImageView iv = new ImageView(getApplicationContext());
		iv.setImageResource(R.drawable.logo);
		iv.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// FIT_XY stretches the logo to fill the screen whatever its aspect ratio.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		linear.addView(iv);
		setContentView(linear);

		String typeName = Device.getInstance(context).getNetType(context);
		// A null network type means no connection; the user has to dismiss the notice first, with
		// its button or with back, and HomeActivity opens 1.5 s later.
		if (typeName == null) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("没有检测到可用网络，只能显示您上次浏览过的数据").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.sendEmptyMessageDelayed(0, 1500);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					handler.sendEmptyMessageDelayed(0, 1500);
				}
			}).show();
		} else {
			// With a network type present, no dialog is shown and the splash lasts 3500 ms.
			handler.sendEmptyMessageDelayed(0, 3500);
		}

		// The tags are stored on the App when they arrive and failures are ignored; the splash
		// never waits for either outcome.
		WebAPI.getMainPageTags(getApplicationContext()).startTrans(new Protocol.OnJsonProtocolResult(TagItemList.class) {
			@Override
			public void onResult(Bean result) {
				((App) getApplication()).setMainTags((TagItemList) result);
			}

			@Override
			public void onException(Exception e) {
			}
		});

		// 获取激活码
		try {

			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Example: versionName 2.1.3 gives ver 213, and the OS field is sent as SDK and
			// RELEASE joined by a comma.
			String ver = packageInfo.versionName.replace(".", "");
			String imei = Device.getInstance(this).getTelephonyManager().getDeviceId();

			// Activation is requested only while no active_sn is stored. A success saves sn so
			// later launches skip the request, and a failure is ignored, so the request is tried
			// again on the next launch.
			String sn = SharePersistent.getInstance().getPerference(this, "active_sn");
			if (Tools.isEmptyString(sn))
				WebAPI.getActive(getApplicationContext(), ver, android.os.Build.MODEL, android.os.Build.VERSION.SDK + "," + android.os.Build.VERSION.RELEASE, imei)
				.startTrans(new Protocol.OnJsonProtocolResult(ActiveBean.class) {
					@Override
					public void onResult(Bean result) {
						SharePersistent.getInstance().savePerference(getBaseContext(), "active_sn", ((ActiveBean) result).sn);
					}

					@Override
					public void onException(Exception e) {

					}
				});
		} catch (Exception e) {
			// An exception from the package lookup, the device id read or the request setup skips
			// activation for this launch only.
			e.printStackTrace();
		}
	}

	/**
	 * A splash left with back, or recreated on rotation, does not move on to HomeActivity later.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}
}
