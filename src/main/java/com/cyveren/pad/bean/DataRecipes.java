package com.cyveren.pad.bean;

import com.cyveren.pad.bean.RecipeList.Recipe;

import java.util.ArrayList;

/**
 * Splits recipes into rows of totalRow items so they can be shown in a grid.
 */
public class DataRecipes {

	public ArrayList<DataRecipe> dataRecipes = new ArrayList<DataRecipe>();

	public class DataRecipe {
		public ArrayList<Recipe> recipes = new ArrayList<RecipeList.Recipe>();
	}

	/**
	 * The last row is topped up first, then new rows are added. With totalRow 3, a last row of 2
	 * and 5 new recipes, rows end up as 3, 3 and 1. totalRow must be above 0, or the while loop
	 * never ends.
	 */
	public void addRecipes(RecipeList currentBean, int totalRow) {
		ArrayList<Recipe> cr = currentBean.recipes;
		int flag = 0;
		if (dataRecipes.size() > 0) {
			// First top up the last, possibly incomplete row
			DataRecipe last = dataRecipes.get(dataRecipes.size() - 1);
			for (flag = 0; flag < cr.size(); flag++) {
				if (last.recipes.size() == totalRow) {
					break;
				}
				last.recipes.add(cr.get(flag));
			}
		}

		int len = cr.size();

		while (flag < len) {
			DataRecipe dr = new DataRecipe();
			for (int j = 0; j < totalRow; j++) {
				if (flag + j < len) {
					dr.recipes.add(cr.get(flag + j));
				} else {
					break;
				}
			}
			flag += totalRow;
			dataRecipes.add(dr);
		}
	}
}
