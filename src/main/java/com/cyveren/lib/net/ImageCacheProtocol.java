/*
 * Loads an image for one url on a new thread. If a cache file named by the url's MD5 exists it is
 * read; otherwise the image is fetched over HTTP and written to that file. The bytes are then
 * decoded and handed to a Reciever, and every callback runs on that worker thread. The ImageView
 * overload wraps a Reciever that posts the bitmap to the view.
 */
package com.cyveren.lib.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.cyveren.lib.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image once and keeps it in the cache folder; later requests read the kept file.
 */
public class ImageCacheProtocol {

	private Context context;
	private String url;

	public ImageCacheProtocol(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public String getCachePath(Context context, String url) {
		// The MD5 of the url gives a 32-digit hex name under images/, so any url maps to a valid
		// file name and the same url always maps to the same file.
		return new File(context.getCacheDir(), "images/" + Tools.MD5encode(url)).getAbsolutePath();
	}

	public void startTrans(final ImageView imageView) {
		startTrans(new Reciever() {
			@Override
			public void onProgress(String url, int progress) {
			}

			@Override
			public void onException(String url, Exception e) {
			}

			@Override
			public void onRecieve(String url, final Bitmap bitmap) {
				imageView.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	public void startTrans(final Reciever reciever) {
		new Thread() {
			@Override
			public void run() {
				try {
					File file = new File(getCachePath(context, url));
					byte[] data;
					// A cached file is served however old it is.
					if (file.exists()) {
						data = Protocol.read(new FileInputStream(file));
					} else {
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(20000);
						// Any status other than 200 becomes an error, so the body of an error page
						// is never written to the cache.
						if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
							throw new IOException("HTTP " + conn.getResponseCode());
						}
						data = Protocol.read(conn.getInputStream());
						file.getParentFile().mkdirs();
						// written aside first, so a reader of the same url never sees half a file
						File part = new File(file.getPath() + "." + Thread.currentThread().getId());
						FileOutputStream out = new FileOutputStream(part);
						out.write(data);
						out.close();
						part.renameTo(file);
					}
					// Progress is reported only once, as 100, after all the bytes are in hand.
					reciever.onProgress(url, 100);
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// decodeByteArray returns null for bytes it cannot decode; throwing here sends
					// that case to onException.
					if (bitmap == null) {
						throw new IOException("not an image: " + url);
					}
					reciever.onRecieve(url, bitmap);
				} catch (Exception e) {
					reciever.onException(url, e);
				}
			}
		}.start();
	}

	public interface Reciever {
		void onProgress(String url, int progress);

		void onException(String url, Exception e);

		void onRecieve(String url, Bitmap bitmap);
	}
}
