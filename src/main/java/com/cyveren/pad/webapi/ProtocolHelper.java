package com.cyveren.pad.webapi;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.util.Tools;

import java.net.URL;
import java.util.Random;

public class ProtocolHelper {

	private static final Random random = new Random();

	/**
	 * Signs a request: code is the MD5 of the URL's path followed by the random sign_ran.
	 */
	public static Param signParam(String url, Param param) {
		// Non-negative and below Integer.MAX_VALUE.
		String signRan = String.valueOf(random.nextInt(Integer.MAX_VALUE));
		String path;
		try {
			// Only the path is signed, so host and query do not change the code. A url that fails
			// to parse is signed whole.
			path = new URL(url).getPath();
		} catch (Exception e) {
			path = url;
		}
		// The given param is changed and returned.
		return param.append("sign_ran", signRan).append("code", Tools.MD5encode(path + signRan));
	}
}
