/*
 * A Bean holding the strings of the answer's result.tags array, in array order.
 */
package com.cyveren.pad.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CateTagBeans extends Bean {

	private static final long serialVersionUID = 3870519274368250611L;

	public ArrayList<String> tags = new ArrayList<String>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		// getJSONObject and getJSONArray throw if result or tags is missing, which makes the parse
		// fail.
		JSONArray ja = result.getJSONObject("result").getJSONArray("tags");
		for (int i = 0; i < ja.length(); i++) {
			tags.add(ja.getString(i));
		}
	}
}
