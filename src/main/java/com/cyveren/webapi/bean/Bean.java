package com.cyveren.webapi.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class Bean implements Serializable {

	private static final long serialVersionUID = -3538126414356370932L;

	/**
	 * Builds the requested bean from a whole answer of the server.
	 */
	public static Bean parse(Class<? extends Bean> clazz, JSONObject json) throws Exception {
		// Each subclass needs an accessible no-argument constructor; otherwise this throws and
		// parse passes the exception on.
		Bean bean = clazz.getDeclaredConstructor().newInstance();
		bean.onParseJson(json);
		return bean;
	}

	protected void onParseJson(JSONObject result) throws Exception {
	}
}
