/*
 * Shows toasts and one shared progress dialog from any thread, and hands out alert dialog
 * builders. UI work goes through runOnMain, which runs it at once on the main thread and posts it
 * there from any other thread. The progressDialog field holds the dialog last opened, and
 * showProgress dismisses the earlier one before storing a new one, so at most one dialog is
 * tracked at a time.
 */
package com.cyveren.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Common extends com.cyveren.lib.util.Common {

	/**
	 * The dialog showProgress last opened; dismissProgress sets it to null before it queues the
	 * actual dismiss.
	 */
	private static ProgressDialog progressDialog;

	public static void showToast(final Context context, final String msg, final int duration) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, duration).show();
			}
		});
	}

	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getString(resId), duration);
	}

	public static void showProgress(Activity activity, boolean cancelable) {
		showProgress(activity, null, "正在加载，请稍候...", cancelable);
	}

	public static void showProgress(Activity activity, String title, String msg) {
		showProgress(activity, title, msg, true);
	}

	public static void showProgress(Activity activity, String title, String msg, boolean cancelable) {
		// Dismissing first keeps an earlier dialog from staying on screen after its reference is
		// overwritten.
		dismissProgress();
		progressDialog = ProgressDialog.show(activity, title, msg, true, cancelable);
	}

	/**
	 * May be called off the UI thread.
	 */
	public static void dismissProgress() {
		// The dialog is copied to a local and the field is cleared first, so the posted runnable
		// dismisses this dialog even if showProgress stores a new one before the runnable runs.
		final ProgressDialog dialog = progressDialog;
		if (dialog == null) {
			return;
		}
		progressDialog = null;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// A dialog that is no longer showing, for example one the user cancelled, is left
				// alone.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	public static AlertDialog.Builder builder(Activity activity) {
		return new AlertDialog.Builder(activity);
	}

	private static void runOnMain(Runnable runnable) {
		// A thread without a looper gets null here, so it takes the posting branch.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
