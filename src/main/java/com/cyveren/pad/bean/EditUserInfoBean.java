/*
 * Reads user_photo from the "result" object of the response; a missing result or user_photo key
 * makes parsing throw.
 */
package com.cyveren.pad.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class EditUserInfoBean extends Bean {

	private static final long serialVersionUID = -6709101216053751952L;

	public String user_photo;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject jsonObject = result.getJSONObject("result");
		user_photo = jsonObject.getString("user_photo");
	}

}
