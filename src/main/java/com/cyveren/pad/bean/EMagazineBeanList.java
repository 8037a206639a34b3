/*
 * Holds magazine entries read from the "EKan" array inside "result", each built by
 * ReflectionFactory.create as an EMagazineBean. toString joins the entries one per line, each
 * showing title, id and cover link.
 */
package com.cyveren.pad.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EMagazineBeanList extends Bean {

	private static final long serialVersionUID = 6979951897685481510L;

	public ArrayList<EMagazineBean> beans = new ArrayList<EMagazineBean>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject r = result.getJSONObject("result");
		JSONArray ja = r.getJSONArray("EKan");
		for (int i = 0; i < ja.length(); i++) {
			// create builds each entry from its JSON object, and the cast relies on it returning
			// an instance of the class passed in.
			EMagazineBean e = (EMagazineBean) ReflectionFactory.create(ja.getJSONObject(i), EMagazineBean.class);
			beans.add(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < beans.size(); ++i) {
			EMagazineBean b = beans.get(i);
			sb.append(b.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	public static class EMagazineBean extends Bean {

		private static final long serialVersionUID = -1967364696464147442L;

		public int id;
		/**
		 * 杂志名字
		 */
		public String title;
		/**
		 * 封面链接
		 */
		public String thumb;
		/**
		 * 简介
		 */
		public String excerpt;

		public String publish_time;

		/**
		 * Fields are joined with single spaces, e.g. title "Spring", id 12 and thumb "x" give
		 * "Spring 12 x"; a null title prints as "null".
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(title);
			sb.append(" ");
			sb.append(id);
			sb.append(" ");
			sb.append(thumb);
			return sb.toString();
		}
	}
}
