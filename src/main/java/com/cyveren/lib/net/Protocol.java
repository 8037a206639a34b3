/*
 * Sends parameters as a POST on a new thread and turns the JSON answer into a Bean. startTrans
 * stores the listener. The worker thread then builds the body with getCallbackPostParam, posts it,
 * writes the answer to a cache file when cacheLevel is positive, and on an IOException may read
 * that file instead. An answer whose "state" is not "success" becomes a WebAPIException carrying
 * its "message". Subclasses change the body and its type through getCallbackPostParam and
 * getContentType.
 */
package com.cyveren.lib.net;

import android.content.Context;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * One POST to the web API. The request runs on its own thread and the result comes back on that
 * thread. Answers of reads (cacheLevel above 0) are kept under getCacheKey() and served when the
 * network fails.
 */
public class Protocol {

	private Context context;
	private String url;
	private Param param;
	private Param headerParam;
	private int cacheLevel;
	/**
	 * Set by startTrans, so that onCallbackException can reach the listener while the body is
	 * being built.
	 */
	private OnJsonProtocolResult result;

	public Protocol(Context context, String url, Param param, Param headerParam, boolean isCache, int cacheLevel) {
		this.context = context;
		this.url = url;
		this.param = param == null ? new Param() : param;
		this.headerParam = headerParam;
		this.cacheLevel = cacheLevel;
	}

	public String getUrl() {
		return url;
	}

	public Param getParam() {
		return param;
	}

	public String getCacheKey() {
		// The sorted parameter string makes the key the same whatever order the parameters were
		// appended in; the MD5 turns url plus parameters into a fixed-length file name.
		return Tools.MD5encode(url + param.toAscString());
	}

	protected String getContentType() {
		return "application/x-www-form-urlencoded";
	}

	protected byte[] getCallbackPostParam() {
		try {
			// On failure this reports through onCallbackException itself and returns null, which
			// stops the worker thread.
			return param.toString().getBytes("utf-8");
		} catch (IOException e) {
			onCallbackException(e);
			return null;
		}
	}

	protected void onCallbackException(Exception e) {
		if (result != null) {
			result.onException(e);
		}
	}

	public void startTrans(OnJsonProtocolResult result) {
		startTrans(result, true);
	}

	/**
	 * useCache false asks the network only, without falling back on a kept answer.
	 */
	public void startTrans(final OnJsonProtocolResult result, final boolean useCache) {
		this.result = result;
		new Thread() {
			@Override
			public void run() {
				byte[] body = getCallbackPostParam();
				// Returning without a callback relies on getCallbackPostParam having already
				// reported the error, so the listener is not told twice.
				if (body == null) {
					return;
				}
				File cache = new File(context.getCacheDir(), "protocol/" + getCacheKey());
				String answer;
				try {
					answer = post(body);
					// The answer is written before its state is checked, so an answer whose state
					// is not "success" is kept as well.
					if (cacheLevel > 0) {
						cache.getParentFile().mkdirs();
						OutputStream out = new FileOutputStream(cache);
						out.write(answer.getBytes("utf-8"));
						out.close();
					}
				} catch (IOException e) {
					Logger.w(url + " : " + e);
					// The kept file is used only when useCache is true, cacheLevel is above 0 and
					// the file exists; in every other case the network error goes to the listener.
					if (!useCache || cacheLevel <= 0 || !cache.exists()) {
						result.onException(e);
						return;
					}
					try {
						answer = new String(read(new FileInputStream(cache)), "utf-8");
					} catch (IOException ex) {
						// When the cache read also fails, the listener gets the original network
						// error e, not ex.
						result.onException(e);
						return;
					}
				}
				Bean bean;
				try {
					JSONObject json = new JSONObject(answer);
					// optString gives "" for a missing key, so an answer without a state fails
					// here too.
					if (!"success".equals(json.optString("state"))) {
						throw new WebAPIException(json.optString("message"));
					}
					// The nested class's private clazz is readable here because both classes are
					// in the same top-level class.
					bean = Bean.parse(result.clazz, json);
				} catch (Exception e) {
					result.onException(e);
					return;
				}
				// onResult sits outside the try, so an exception thrown by the listener itself is
				// not passed to onException.
				result.onResult(bean);
			}
		}.start();
	}

	private String post(byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		// Header pairs are set after Content-Type, so a "Content-Type" entry in headerParam
		// replaces it.
		conn.setRequestProperty("Content-Type", getContentType());
		if (headerParam != null) {
			for (NameValuePair pair : headerParam.toList()) {
				conn.setRequestProperty(pair.getName(), pair.getValue());
			}
		}
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		// getResponseCode sends the written body and waits for the status line.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		return new String(read(conn.getInputStream()), "utf-8");
	}

	/**
	 * Reads to the end of the stream in 4096-byte chunks and closes the stream on success. It is
	 * package-private so that ImageCacheProtocol can use it too.
	 */
	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public static abstract class OnJsonProtocolResult {

		/**
		 * The Bean subclass that Bean.parse builds from a successful answer.
		 */
		private Class<? extends Bean> clazz;

		public OnJsonProtocolResult(Class<? extends Bean> clazz) {
			this.clazz = clazz;
		}

		public abstract void onResult(Bean result);

		public abstract void onException(Exception e);
	}
}
