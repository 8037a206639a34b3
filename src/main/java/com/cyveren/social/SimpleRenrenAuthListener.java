package com.cyveren.social;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.util.Logger;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.view.RenrenAuthListener;

/**
 * Logs the Renren sign-in under the flow's name and tells the user of a cancel; callers override
 * onComplete for what follows the sign-in.
 */
public class SimpleRenrenAuthListener implements RenrenAuthListener {
	private final Activity mActivity;
	private final String flow;

	public SimpleRenrenAuthListener(Activity activity, String flow) {
		this.mActivity = activity;
		this.flow = flow;
	}

	/**
	 * Only logs. Subclasses that override this keep the log line by calling super.
	 */
	public void onComplete(Bundle values) {
		Logger.i(flow + " 授权成功");
	}

	/**
	 * Errors reach only the log. The user is not told.
	 */
	public void onRenrenAuthError(RenrenAuthError renrenAuthError) {
		Logger.e(flow + " 授权失败: " + renrenAuthError.getError());
	}

	/**
	 * Auth callbacks may come from any thread. Common.showToast moves the toast to the main
	 * thread.
	 */
	public void onCancelLogin() {
		Common.showToast(mActivity, "已取消登录", Toast.LENGTH_SHORT);
	}

	public void onCancelAuth(Bundle values) {
		Common.showToast(mActivity, "已取消授权", Toast.LENGTH_SHORT);
	}
}
