/*
 * Builds the request parameters for Protocol. The values sit in an insertion-ordered map, which
 * can become NameValuePairs (used for headers), a key=value string for the POST body, or a
 * key-sorted string that Protocol uses in its cache key.
 */
package com.cyveren.lib.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request parameters in the order they were first appended; a later append of a key replaces its
 * value. A null value is sent as "".
 */
public class Param {

	private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public Param append(String key, String value) {
		params.put(key, value == null ? "" : value);
		return this;
	}

	public Param append(Param param) {
		if (param != null) {
			// Keys already present keep their position and take the other Param's value; new keys
			// go at the end in the other Param's order.
			params.putAll(param.params);
		}
		return this;
	}

	public Param remove(String key) {
		params.remove(key);
		return this;
	}

	public ArrayList<NameValuePair> toList() {
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return list;
	}

	public String toAscString() {
		// A TreeMap sorts keys in natural String order, so the same pairs appended in any order
		// give the same text. For example, b=2 then a=1 gives "a=1&b=2".
		return join(new TreeMap<String, String>(params));
	}

	@Override
	public String toString() {
		return join(params);
	}

	/**
	 * Keys and values are joined as they stand, without URL encoding; an empty map gives "".
	 */
	private static String join(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			sb.append(entry.getKey()).append("=").append(entry.getValue());
			if (iterator.hasNext()) {
				sb.append("&");
			}
		}
		return sb.toString();
	}
}
