/*
 * Builds the catalog filter for a recipe-list request. Callers chain addCatalog calls to collect
 * catalog ids, each with its own list of child ids that holds no duplicates. toJSONObject then
 * turns the map into an object of the form {"catalogs":[{"catalogId":id,"children":[ids]}]}, and
 * toJSONString gives its text. A catalog added without children appears with an empty children
 * array.
 */
package com.cyveren.pad.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRecipeListByCatalogParam implements Serializable{

	private static final long serialVersionUID = 8957540793791478654L;

	/**
	 * Keyed by catalog id. Because this is a HashMap, the JSON lists catalogs in hash order, not
	 * in the order they were added; each child list keeps the order its ids were added.
	 */
	public HashMap<Integer, ArrayList<Integer>> catalogs = new HashMap<Integer, ArrayList<Integer>>();
	
	public GetRecipeListByCatalogParam addCatalog(int catalogId){
		// Creates a list only for a new id, so calling this again for a known id never clears the
		// children already added.
		if(!catalogs.containsKey(catalogId)){
			catalogs.put(catalogId, new ArrayList<Integer>());
		}
		
		return this;
	}
	
	public GetRecipeListByCatalogParam addCatalog(int catalogId, int childId){
		addCatalog(catalogId);
		ArrayList<Integer> childrenId = catalogs.get(catalogId);
		// Example: addCatalog(5, 2), then addCatalog(5, 2), then addCatalog(5, 7) leaves children
		// [2, 7] under catalog 5.
		if(!childrenId.contains(childId)){
			childrenId.add(childId);
		}
		return this;
	}
	
	public String toJSONString(){
		JSONObject obj = toJSONObject();
		
		// Callers get an empty string instead of null when building the object failed.
		return obj == null ? "" : obj.toString();
	}
	
	public JSONObject toJSONObject(){
		JSONObject ret = null;
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray();
			Iterator<Map.Entry<Integer, ArrayList<Integer>>> iterator = catalogs
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, ArrayList<Integer>> entry = iterator.next();
				int catalogId = entry.getKey();
				ArrayList<Integer> childrenId = entry.getValue();
				JSONArray childrenArray = new JSONArray();
				for (int i = 0; i < childrenId.size(); i++) {
					childrenArray.put(childrenId.get(i));
				}
				JSONObject catalogJsonObj = new JSONObject();
				catalogJsonObj.put("catalogId", catalogId);
				catalogJsonObj.put("children", childrenArray);
				jsonArray.put(catalogJsonObj);
			}
			
			// With no catalogs added, the result is still an object holding an empty catalogs
			// array.
			ret = new JSONObject();
			ret.put("catalogs", jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed and the error is turned into a null result, so callers
			// never see the exception.
			ret = null;
		}
		
		return ret;
	}
}
