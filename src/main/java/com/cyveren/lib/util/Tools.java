package com.cyveren.lib.util;

import java.security.MessageDigest;

public class Tools {

	/**
	 * Only null and "" are empty; blank text is not.
	 */
	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 32 lowercase hex digits of the MD5 of the UTF-8 bytes.
	 */
	public static String MD5encode(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff makes the byte unsigned, so -1 prints as "ff" and not as a
				// sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// A null s also ends here, as an IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
