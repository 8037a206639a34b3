package com.cyveren.pad.bean;

import com.cyveren.pad.bean.RecipeList.Recipe;

import java.util.ArrayList;

/**
 * Splits recipes into rows of rowSize items so they can be shown in a grid.
 */
public class DataRecipes {

	public ArrayList<DataRecipe> dataRecipes = new ArrayList<DataRecipe>();

	public class DataRecipe {
		public ArrayList<Recipe> recipes = new ArrayList<RecipeList.Recipe>();
	}

	/**
	 * The last row is topped up first, then new rows are added. With rowSize 3, a last row of 2
	 * and 5 new recipes, rows end up as 3, 3 and 1. rowSize must be above 0, or the while loop
	 * never ends.
	 */
	public void addRecipes(RecipeList currentBean, int rowSize) {
		ArrayList<Recipe> cr = currentBean.recipes;
		int index = 0;
		if (dataRecipes.size() > 0) {
			// First top up the last, possibly incomplete row
			DataRecipe last = dataRecipes.get(dataRecipes.size() - 1);
			for (index = 0; index < cr.size(); index++) {
				if (last.recipes.size() == rowSize) {
					break;
				}
				last.recipes.add(cr.get(index));
			}
		}

		int len = cr.size();

		while (index < len) {
			DataRecipe dr = new DataRecipe();
			for (int j = 0; j < rowSize; j++) {
				if (index + j < len) {
					dr.recipes.add(cr.get(index + j));
				} else {
					break;
				}
			}
			index += rowSize;
			dataRecipes.add(dr);
		}
	}
}
