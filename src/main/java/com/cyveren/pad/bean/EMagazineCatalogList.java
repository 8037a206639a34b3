/*
 * Parses the "catalogs" array inside "result" into EMagazineCatalog objects. Each one is created
 * empty and filled by reflection from its JSON object, in the order the array lists them.
 */
package com.cyveren.pad.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EMagazineCatalogList extends Bean {

	private static final long serialVersionUID = -7956335383015242954L;
	public ArrayList<EMagazineCatalog> catalogs = new ArrayList<EMagazineCatalogList.EMagazineCatalog>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		JSONObject r = result.getJSONObject("result");
		JSONArray ja = r.getJSONArray("catalogs");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jobj = ja.getJSONObject(i);
			EMagazineCatalog ce = new EMagazineCatalog();
			ReflectionFactory.fillProperty(jobj, ce);
			catalogs.add(ce);
		}
	}

	/**
	 * Plain holder for id, name and count, with no parse logic of its own; in the code shown it is
	 * filled by the outer class.
	 */
	public static class EMagazineCatalog extends Bean {

		private static final long serialVersionUID = 8580656575666134364L;

		public int id;
		public String name;
		public int count;
	}

}
