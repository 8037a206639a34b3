/*
 * Turns the "result" array into a three-level tree of Ingredient nodes. Each entry's catalog_group
 * becomes a top node, its catalogs become children, and each catalog's children strings become
 * leaves. Only the name and children of each node are set.
 */
package com.cyveren.pad.bean;

import com.cyveren.pad.bean.RecipeList.Ingredient;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IngredientsBean extends Bean {

	private static final long serialVersionUID = 2213607223703156941L;

	public ArrayList<Ingredient> ingredients = new ArrayList<Ingredient>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		// "result" is read as an array here, so an object under that key would make getJSONArray
		// throw.
		JSONArray ja = result.getJSONArray("result");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jobj = ja.getJSONObject(i);
			String catalog_group = jobj.getString("catalog_group");
			Ingredient ingredient = new Ingredient();
			ingredient.name = catalog_group;

			JSONArray catalogs = jobj.getJSONArray("catalogs");
			for (int j = 0; j < catalogs.length(); j++) {
				Ingredient ingredientChild = new Ingredient();
				JSONObject catalogObject = catalogs.getJSONObject(j);
				String catalog = catalogObject.getString("catalog");
				ingredientChild.name = catalog;

				JSONArray children = catalogObject.getJSONArray("children");
				for (int k = 0; k < children.length(); k++) {
					Ingredient ingredientChildChild = new Ingredient();
					// Leaves are plain strings in the JSON, e.g. ["egg","milk"] yields two leaf
					// nodes with those names and no children.
					String child = children.getString(k);
					ingredientChildChild.name = child;
					ingredientChild.children.add(ingredientChildChild);
				}
				ingredient.children.add(ingredientChild);
			}
			ingredients.add(ingredient);
		}
	}

}
