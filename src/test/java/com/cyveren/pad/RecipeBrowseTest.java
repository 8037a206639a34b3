package com.cyveren.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.common.Keys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Covers the recipe side of the app against StubServer: the catalog tab, paged recipe lists,
 * keyword search, and the recipe and step screens. texts collects, depth first, the text of every
 * visible view with a given id. viewWithText finds one view by id and exact text so the test can
 * click it. shownRecipes builds every adapter row and gathers the recipe names in it. rows counts
 * the adapter's rows. openList starts a list screen of any RecipeListActivity subclass with a
 * search type and key.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipeBrowseTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	/** Texts of the visible views with the given id under root, in screen order. */
	static List<String> texts(View root, int id) {
		List<String> out = new ArrayList<String>();
		// An invisible view hides its whole subtree, so nothing below it is collected.
		if (root.getVisibility() != View.VISIBLE) {
			return out;
		}
		// A view with the requested id must be a TextView; its children are not searched.
		if (root.getId() == id) {
			out.add(((TextView) root).getText().toString());
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return out;
	}

	/**
	 * Depth-first search returning the first view with this id and exactly this text, or null if
	 * there is none. Unlike texts, it ignores visibility. Any view carrying the id must be a
	 * TextView, or the cast throws.
	 */
	static View viewWithText(View root, int id, String text) {
		if (root.getId() == id && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = viewWithText(((ViewGroup) root).getChildAt(i), id, text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** The recipe names that the list's rows show. */
	static List<String> shownRecipes(RecipeListActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.recipe_list);
		ListAdapter adapter = list.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView is called with a null convertView, so every row is built fresh whether or
			// not it is laid out on screen. A row may hold several names, so the result can be
			// longer than rows().
			out.addAll(texts(adapter.getView(i, null, list), R.id.recipe_list_item_name));
		}
		return out;
	}

	static int rows(RecipeListActivity screen) {
		return ((ListView) screen.findViewById(R.id.recipe_list)).getAdapter().getCount();
	}

	static RecipeListActivity openList(Class<? extends RecipeListActivity> c, int type, String key) {
		// The key Keys.RECILE_LIST_TYPE is used as it is spelled.
		Intent i = new Intent().putExtra(Keys.RECILE_LIST_TYPE, type).putExtra(Keys.RECIPE_LIST_SEARCH_KEY, key);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void catalogsShowTheFirstCatalogThenGroupedIngredientsAndACellOpensAList() throws Exception {
		final RecipeTabActivity tab = Robolectric.buildActivity(RecipeTabActivity.class,
				new Intent().putExtra(Keys.TAB_BAR_INDEX, 1)).setup().get();
		final View right = tab.findViewById(R.id.recipe_tab_right_container);
		// The right container fills only after the catalogs arrive, so the wait comes before the
		// exact list is compared.
		StubServer.waitFor(() -> !texts(right, R.id.recipe_tab_catalog).isEmpty());
		assertEquals(Arrays.asList("家常菜", "下饭菜", "快手菜", "汤羹", "素菜", "早餐", "甜品"),
				texts(right, R.id.recipe_tab_catalog));

		((ViewGroup) tab.findViewById(R.id.recipe_tab_left_container)).getChildAt(1).performClick();
		StubServer.waitFor(() -> viewWithText(right, R.id.recipe_tab_catalog, "猪肉") != null);
		List<String> shown = new ArrayList<String>();
		// The right side alternates header TextViews and groups of cells. Headers are written in
		// brackets and a group's cells are joined with commas, so one list checks both order and
		// grouping.
		for (int i = 0; i < ((ViewGroup) right).getChildCount(); i++) {
			View child = ((ViewGroup) right).getChildAt(i);
			shown.add(child instanceof TextView ? "[" + ((TextView) child).getText() + "]"
					: String.join(",", texts(child, R.id.recipe_tab_catalog)));
		}
		assertEquals(Arrays.asList("[肉禽蛋]", "猪肉,鸡肉,蛋类", "[蔬菜]", "叶菜,根茎,茄果", "[水产]", "鱼类,虾蟹", "[米面豆制品]",
				"豆制品,米面"), shown);

		viewWithText(right, R.id.recipe_tab_catalog, "猪肉").performClick();
		Intent i = shadowOf(tab).getNextStartedActivity();
		assertEquals(RecipeListActivity.class.getName(), i.getComponent().getClassName());
		RecipeListActivity list = Robolectric.buildActivity(RecipeListActivity.class, i).setup().get();
		StubServer.waitFor(() -> rows(list) > 0);
		assertTrue(shownRecipes(list).containsAll(Arrays.asList("红烧肉", "糖醋排骨")));
	}

	@Test
	public void listShowsPagesOfThirtyLoadsTheNextAtTheEndAndSaysWhenNothingIsFound() throws Exception {
		final RecipeListActivity list = openList(RecipeListActivity.class, RecipeListActivity.SEARCH_TYPE_TAG, "家常菜");
		ListView view = (ListView) list.findViewById(R.id.recipe_list);
		// Runs what is already queued on the main looper before the counts below are compared.
		shadowOf(Looper.getMainLooper()).idle();
		StubServer.waitUnrun(() -> rows(list) > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
		assertEquals(view.getCount(), view.getAdapter().getCount()); // the adapter changes on the main thread only
		StubServer.waitFor(() -> rows(list) > 0);
		// The first page yields 30 recipe names.
		assertEquals(30, shownRecipes(list).size());

		// Selecting the last row asks for the next page. The test expects the "加载下一页" toast and
		// then one more name, 31 in all, along with the not-found toast when that page is
		// answered.
		view.setSelection(view.getCount() - 1);
		StubServer.waitFor(() -> "没有找到相关菜谱".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowToast.showedToast("加载下一页"));
		assertEquals(31, shownRecipes(list).size());

		// Reset so that the wait below sees only a toast from the new screen.
		ShadowToast.reset();
		final RecipeListActivity none = openList(RecipeListActivity.class, RecipeListActivity.SEARCH_TYPE_KEYWORD, "榴莲");
		StubServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("没有找到相关菜谱", ShadowToast.getTextOfLatestToast());
		assertTrue(shownRecipes(none).isEmpty());
	}

	@Test
	public void searchListsTheKeywordsMatchesAndRefusesAnEmptyKeyword() throws Exception {
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText edit = (EditText) search.findViewById(R.id.search_edit);
		View button = search.findViewById(R.id.search_button);

		// With the keyword empty, the click gives a toast and opens no dialog at all.
		button.performClick();
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		edit.setText("排骨");
		button.performClick();
		// rows and shownRecipes accept SearchActivity, so it is a RecipeListActivity subclass and
		// lists its matches in the same recipe_list.
		StubServer.waitFor(() -> rows(search) > 0);
		assertEquals(Arrays.asList("糖醋排骨", "莲藕排骨汤"), shownRecipes(search));
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsTheRecipeByIdOrPassedAndAStepOpensAllStepsNumbered() throws Exception {
		final RecipeDetailActivity byId = Robolectric.buildActivity(RecipeDetailActivity.class,
				new Intent().putExtra(Keys.RECIPE_ID, 1)).setup().get();
		// Opened by RECIPE_ID alone, the screen must fetch the recipe and is checked only once the
		// title matches.
		StubServer.waitFor(() -> text(byId, R.id.recipe_title).equals("红烧肉"));
		assertEquals("厨房里的猫", text(byId, R.id.recipe_author));
		assertEquals("五花肉500克", text(byId, R.id.recipe_detail_major));
		// Minor ingredients are shown joined by " | ".
		assertEquals("冰糖30克 | 生抽2勺 | 老抽1勺 | 姜3片", text(byId, R.id.recipe_detail_minor));
		assertEquals("炒糖色要小火，颜色呈琥珀色即可下肉。", text(byId, R.id.recipe_tips));
		ViewGroup steps = (ViewGroup) byId.findViewById(R.id.recipe_detail_step_container);
		assertEquals(Arrays.asList("1.五花肉切成麻将块，冷水下锅焯水后捞出。", "2.锅中放少许油和冰糖，小火炒出糖色。",
				"3.下肉块翻炒上色，加生抽、老抽、姜片和没过肉的开水。", "4.小火炖一小时，大火收汁即可。"), texts(steps, R.id.recipe_step_content));

		// Clicking the third step opens the step screen. Its list must carry the same numbered
		// texts as the detail's step container, in the same order.
		steps.getChildAt(2).performClick();
		Intent i = shadowOf(byId).getNextStartedActivity();
		RecipeStepActivity stepScreen = Robolectric.buildActivity(RecipeStepActivity.class, i).setup().get();
		ListView stepList = (ListView) stepScreen.findViewById(R.id.recipe_step_listView);
		List<String> numbered = new ArrayList<String>();
		for (int n = 0; n < stepList.getAdapter().getCount(); n++) {
			numbered.addAll(texts(stepList.getAdapter().getView(n, null, stepList), R.id.recipe_step_content));
		}
		assertEquals(texts(steps, R.id.recipe_step_content), numbered);

		RecipeListActivity list = openList(RecipeListActivity.class, RecipeListActivity.SEARCH_TYPE_TAG, "川菜");
		StubServer.waitFor(() -> rows(list) > 0);
		// The first child of the first list row is one recipe cell. Its name is read before the
		// click so it can be compared with the detail it opens.
		View cell = ((ViewGroup) ((ListView) list.findViewById(R.id.recipe_list)).getChildAt(0)).getChildAt(0);
		String title = ((TextView) cell.findViewById(R.id.recipe_list_item_name)).getText().toString();
		cell.performClick();
		RecipeDetailActivity passed = Robolectric.buildActivity(RecipeDetailActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// No wait is needed here: the title and steps are present right after setup, because the
		// recipe comes with the started intent.
		assertEquals(title, text(passed, R.id.recipe_title));
		assertFalse(texts(passed.findViewById(R.id.recipe_detail_step_container), R.id.recipe_step_content).isEmpty());
	}
}
