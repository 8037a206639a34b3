/*
 * Checks the home screen's tag grid and the bottom tab bar. cellOfType scans the grid rows for a
 * cell whose tag is a TagItem of a given type. click performs a click and returns the intent
 * recorded by Robolectric, which the test then builds into the next activity itself. Tag type 0
 * opens a recipe detail, and types 1 and 2 open a recipe list. Each tab screen must show its own
 * tab focused in orange. The favourites tab needs a login.
 */
package com.cyveren.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyveren.common.Keys;
import com.cyveren.pad.bean.TagItem;
import com.cyveren.pad.widget.TabBar;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeAndTabsTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	/**
	 * The grid is two levels deep, with rows inside home_container and cells inside rows; cells
	 * without a tag are skipped.
	 */
	static View cellOfType(HomeActivity home, int type) {
		ViewGroup rows = (ViewGroup) home.findViewById(R.id.home_container);
		for (int y = 0; y < rows.getChildCount(); y++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(y);
			for (int x = 0; x < row.getChildCount(); x++) {
				View cell = row.getChildAt(x);
				if (cell.getTag() != null && ((TagItem) cell.getTag()).type == type) {
					return cell;
				}
			}
		}
		throw new AssertionError("no tag of type " + type);
	}

	static Intent click(Activity from, View v) {
		v.performClick();
		return shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void homeTagsOpenARecipeOrARecipeListByIngredientOrTag() throws Exception {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		StubServer.waitFor(() -> !StartActivityTest.gridTexts(home).isEmpty());
		Set<String> tags = new HashSet<String>();
		for (TagItem tag : ((App) home.getApplication()).getTagItemList().tags) {
			tags.add(tag.text);
		}
		// The tag texts are compared as sets, so order and repeats are ignored; the app's list
		// must hold 15 distinct texts, all of them shown.
		assertEquals(15, tags.size());
		assertEquals(tags, new HashSet<String>(StartActivityTest.gridTexts(home)));

		TagItem recipeTag = (TagItem) cellOfType(home, 0).getTag();
		Intent i = click(home, cellOfType(home, 0));
		assertEquals(RecipeDetailActivity.class.getName(), i.getComponent().getClassName());
		// The tag id is a string, so it is parsed before comparing, e.g. "7" must arrive as
		// recipe_id 7.
		assertEquals(Integer.parseInt(recipeTag.id), i.getIntExtra("recipe_id", -1));
		final RecipeDetailActivity detail = Robolectric.buildActivity(RecipeDetailActivity.class, i).setup().get();
		StubServer.waitFor(() -> recipeTag.text.equals(
				((TextView) detail.findViewById(R.id.recipe_title)).getText().toString()));

		for (int type = 1; type <= 2; type++) {
			TagItem tag = (TagItem) cellOfType(home, type).getTag();
			i = click(home, cellOfType(home, type));
			assertEquals(RecipeListActivity.class.getName(), i.getComponent().getClassName());
			// The list type is the tag type minus one: tag type 1 gives list type 0 and type 2
			// gives 1; the tag text is both the search key and the title.
			assertEquals(type - 1, i.getIntExtra(Keys.RECILE_LIST_TYPE, -1));
			assertEquals(tag.text, i.getStringExtra(Keys.RECIPE_LIST_SEARCH_KEY));
			assertEquals(tag.text, i.getStringExtra(Keys.RECIPE_LIST_ACTIVITY_TITLE));
		}
	}

	static void assertTabFocused(BaseTabActivity screen, int index, int textId) {
		TabBar bar = (TabBar) screen.findViewById(R.id.main_tab_bar);
		assertEquals(index, bar.getFocusIndex());
		// A focused tab is shown by the bar's focus index and by its label taking the orange text
		// colour.
		assertEquals(screen.getResources().getColor(R.color.text_orange),
				((TextView) bar.findViewById(textId)).getCurrentTextColor());
	}

	@Test
	public void tabButtonsOpenTheirScreensFocusedAndFavouritesNeedALogin() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra(Keys.TAB_BAR_INDEX, 0))
				.setup().get();
		assertTabFocused(home, 0, R.id.bottom_dynamic_text);

		Intent i = click(home, home.findViewById(R.id.bottom_recipe_cointer));
		RecipeTabActivity recipes = Robolectric.buildActivity(RecipeTabActivity.class, i).setup().get();
		assertTabFocused(recipes, 1, R.id.bottom_recipe_text);

		i = click(recipes, recipes.findViewById(R.id.bottom_magazine_cointer));
		// Moving from the recipe tab to the magazine tab finishes the recipe screen.
		assertTrue(recipes.isFinishing());
		MagazineActivity magazines = Robolectric.buildActivity(MagazineActivity.class, i).setup().get();
		assertTabFocused(magazines, 2, R.id.bottom_magazine_text);

		i = click(magazines, magazines.findViewById(R.id.bottom_dynamic_cointer));
		assertEquals(HomeActivity.class.getName(), i.getComponent().getClassName());
		// The mask checks only the reorder flag, so the home screen is brought forward rather than
		// stacked again.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		assertTabFocused(Robolectric.buildActivity(HomeActivity.class, i).setup().get(), 0, R.id.bottom_dynamic_text);

		i = click(home, home.findViewById(R.id.bottom_setting));
		assertEquals(SettingActivity.class.getName(), i.getComponent().getClassName());

		i = click(home, home.findViewById(R.id.bottom_favor_cointer));
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		// With no login, the favourites tab starts LoginActivity and shows a toast instead of
		// opening favourites.
		assertEquals("登录后才能查看收藏", ShadowToast.getTextOfLatestToast());
	}
}
