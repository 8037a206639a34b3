package com.cyveren.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.cyveren.lib.net.ImageCacheProtocol;

/**
 * Loads one url into a list row's ImageView. The view's tag keeps the last requested url, so a
 * result for a url the recycled row no longer shows is dropped.
 */
public class ImageViewHolder {

	private ImageView imageView;
	private int defaultResId;

	public ImageViewHolder(ImageView imageView, int defaultResId) {
		this.imageView = imageView;
		this.defaultResId = defaultResId;
	}

	/**
	 * @param showDefault put the default image in the view while the image loads
	 */
	public void request(Context context, final String url, boolean showDefault) {
		// Tagging before the load starts lets show() drop an answer for an earlier url once the
		// row is reused.
		imageView.setTag(url);
		if (showDefault) {
			imageView.setImageResource(defaultResId);
		}
		// Each request starts its own thread, and nothing cancels it. Outdated loads still finish
		// and are dropped in show().
		new ImageCacheProtocol(context, url).startTrans(new ImageCacheProtocol.Reciever() {

			@Override
			public void onProgress(String u, int progress) {
			}

			@Override
			public void onException(String u, Exception e) {
				// A failed load shows the default image, even when showDefault was false.
				show(url, null);
			}

			@Override
			public void onRecieve(String u, Bitmap bitmap) {
				show(url, bitmap);
			}
		});
	}

	private void show(final String url, final Bitmap bitmap) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				// Compared on the main thread, when the result arrives, against the tag set by the
				// latest request.
				if (!url.equals(imageView.getTag())) {
					return;
				}
				if (bitmap == null) {
					imageView.setImageResource(defaultResId);
				} else {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}
}
