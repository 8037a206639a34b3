/*
 * Stores nothing from a delete response; it only logs the raw JSON at warning level.
 */
package com.cyveren.pad.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class DeleteCommentBean extends Bean {

	private static final long serialVersionUID = 663653485035497130L;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		Logger.w(result.toString());
	}

}
