/*
 * Fills its own fields by reflection from the "Ekan" object nested in "result": title, content and
 * the int ids blog_id, cate_id, next and prev. The key here is "Ekan", while EMagazineBeanList
 * reads "EKan", and JSON key lookup is case-sensitive.
 */
package com.cyveren.pad.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class EMagazineDetailBean extends Bean {

	private static final long serialVersionUID = -399679106915930149L;

	public String content;
	public String title;
	public int next;
	public int blog_id;
	public int cate_id;
	public int prev;

	/**
	 * Prints blog_id, next, prev and title one per line, and leaves content and cate_id out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("blog_id: ");
		sb.append(blog_id);
		sb.append("\n");
		sb.append("next: ");
		sb.append(next);
		sb.append("\n");
		sb.append("prev: ");
		sb.append(prev);
		sb.append("\n");
		sb.append("title: ");
		sb.append(title);
		sb.append("\n");
		return sb.toString();
	}

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject jsonObject = result.getJSONObject("result");
		JSONObject jobj = jsonObject.getJSONObject("Ekan");
		ReflectionFactory.fillProperty(jobj, this);
	}
}
