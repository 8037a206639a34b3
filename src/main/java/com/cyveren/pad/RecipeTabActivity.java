/*
 * Shows a recipe catalog screen with a left column of seven fixed categories and a right-hand grid
 * of entries for the selected one. Tapping a category fetches its entries from the web API once,
 * caches them in catalogs by position, and redraws the grid. The network callbacks hand results
 * back through handler, so the drawing runs on the handler's thread. The number of grid columns
 * comes from the screen width, so a configuration change redraws the grid. Tapping a grid entry
 * opens RecipeListActivity with either an ingredient search or a tag search for that entry's name.
 */
package com.cyveren.pad;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.Protocol.OnJsonProtocolResult;
import com.cyveren.lib.util.Device;
import com.cyveren.pad.bean.CateTagBeans;
import com.cyveren.pad.bean.IngredientsBean;
import com.cyveren.pad.bean.RecipeList.Ingredient;
import com.cyveren.pad.widget.TabBar;
import com.cyveren.pad.widget.TitleBar;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;
import java.util.HashMap;

public class RecipeTabActivity extends BaseTabActivity {

	/**
	 * Icon pairs for each left category as [normal, focused], indexed by list position. It needs
	 * at least as many rows as leftCatelogs has entries.
	 */
	private static final int[][] RES_ID = new int[][] {
			{ R.drawable.catalog_icon1_normal, R.drawable.catalog_icon1_focus },
			{ R.drawable.catalog_icon2_normal, R.drawable.catalog_icon2_focus },
			{ R.drawable.catalog_icon3_normal, R.drawable.catalog_icon3_focus },
			{ R.drawable.catalog_icon4_normal, R.drawable.catalog_icon4_focus },
			{ R.drawable.catalog_icon5_normal, R.drawable.catalog_icon5_focus },
			{ R.drawable.catalog_icon6_normal, R.drawable.catalog_icon6_focus },
			{ R.drawable.catalog_icon7_normal, R.drawable.catalog_icon7_focus } };

	private LinearLayout subCatalogContainer;
	/**
	 * Gap in pixels around grid items and rows. The default is replaced by a dimension resource
	 * when the content view is built.
	 */
	private int span = 10;
	private ArrayList<View> catalogViews = new ArrayList<View>();
	/**
	 * Cache of loaded entries keyed by left-category position. A missing key means the entries
	 * have not been fetched yet, and that is what triggers a request.
	 */
	private HashMap<Integer, ArrayList<Ingredient>> catalogs = new HashMap<Integer, ArrayList<Ingredient>>();
	private int currentIndex = 0;

	/**
	 * Receives network results. What 0 is a failed load, and what 1 carries the loaded position in
	 * arg1 and draws that position's grid. In both cases it dismisses the progress dialog that
	 * request shows.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Common.dismissProgress();
				Common.showToast(context,
						"获取菜谱分类失败，请稍后重试", Toast.LENGTH_SHORT);
			} else if (msg.what == 1) {
				showSubCatalog(msg.arg1);
				Common.dismissProgress();
			}
		}
	};
	private ArrayList<Catelog> leftCatelogs = new ArrayList<Catelog>();
	/**
	 * Order matters. A category's position here is also its view tag, its RES_ID row and its cache
	 * key. showSubCatalog treats position 1 as the ingredient catalog, which matches the only
	 * entry with type 1.
	 */
	private void initCates(){
		leftCatelogs.add(new Catelog("精选分类", 0, 5));
		leftCatelogs.add(new Catelog("食材找菜", 1, 0));
		leftCatelogs.add(new Catelog("地域菜系", 0, 1));
		leftCatelogs.add(new Catelog("个性口味", 0, 3));
		leftCatelogs.add(new Catelog("人群功效", 0, 2));
		leftCatelogs.add(new Catelog("烹饪工具", 0, 4));
		leftCatelogs.add(new Catelog("节日食谱", 0, 6));
	}
	@Override
	protected View getMainScreenContentView() {
		View root = View.inflate(context, R.layout.a_recipe_tab, null);
		root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		span = getResources().getDimensionPixelSize(
				R.dimen.recipe_catalog_item_span);
		initCates();
		LinearLayout leftLayout = (LinearLayout) root
				.findViewById(R.id.recipe_tab_left_container);
		for (int i = 0; i < leftCatelogs.size(); i++) {

			View view = View
					.inflate(context, R.layout.v_recipe_tab_left_item, null);

			// The first catalog starts out selected
			if (i == 0) {
				view.setBackgroundResource(R.drawable.bg_catalog_focus);
				((ImageView) view.findViewById(R.id.recipe_tab_catalog_icon))
						.setImageResource(RES_ID[i][1]);
				((TextView) view.findViewById(R.id.recipe_tab_catalog_title))
						.setTextColor(getResources().getColor(R.color.white));
			} else {
				((ImageView) view.findViewById(R.id.recipe_tab_catalog_icon))
						.setImageResource(RES_ID[i][0]);
			}
			((TextView) view.findViewById(R.id.recipe_tab_catalog_title))
					.setText(leftCatelogs.get(i).name);
			// The shared click logic reads this position tag to find which category was pressed.
			view.setTag(i);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					currentIndex = (Integer) v.getTag();
					// A cached category redraws at once; only an uncached one goes to the network.
					if (catalogs.get(currentIndex) == null) {
						request(currentIndex);
					} else {
						showSubCatalog(currentIndex);
					}
					// Restyles every category: the pressed one gets the focus background, the
					// focused icon and white text, and the rest revert to normal.
					for (View view : catalogViews) {
						if (view == v) {
							view.setBackgroundResource(R.drawable.bg_catalog_focus);
							((ImageView) view
									.findViewById(R.id.recipe_tab_catalog_icon))
									.setImageResource(RES_ID[catalogViews
											.indexOf(view)][1]);
							((TextView) view
									.findViewById(R.id.recipe_tab_catalog_title))
									.setTextColor(getResources().getColor(
											R.color.white));
						} else {
							view.setBackgroundResource(R.drawable.bg_catalog);
							((ImageView) view
									.findViewById(R.id.recipe_tab_catalog_icon))
									.setImageResource(RES_ID[catalogViews
											.indexOf(view)][0]);
							((TextView) view
									.findViewById(R.id.recipe_tab_catalog_title))
									.setTextColor(getResources().getColor(
											R.color.deep_gray));
						}
					}
				}
			});
			leftLayout.addView(view);
			catalogViews.add(view);
		}
		subCatalogContainer = (LinearLayout) root
				.findViewById(R.id.recipe_tab_right_container);
		// Loads the first category on start, matching its initially selected look.
		request(currentIndex);
		return root;
	}

	/**
	 * Type 1 fetches the ingredient tree, and any other type fetches the tag list for cateId. Both
	 * store the result under index and post what 1 with index; failures post what 0.
	 */
	private void request(final int index) {
		Common.showProgress(activity, false);
		if (leftCatelogs.get(index).type == 1) {
			Protocol p = WebAPI.getIngredientCatalog(context);
			p.startTrans(new OnJsonProtocolResult(IngredientsBean.class) {
				@Override
				public void onResult(Bean bean) {
					ArrayList<Ingredient> ingredients = ((IngredientsBean) bean).ingredients;
					catalogs.put(index, ingredients);
					handler.sendMessage(Message.obtain(handler, 1, index, 0));
				}

				@Override
				public void onException(Exception e) {
					handler.sendEmptyMessage(0);
				}
			});
		} else {
			Protocol p = WebAPI.getCateTags(context, leftCatelogs.get(index).cateId);
			p.startTrans(new OnJsonProtocolResult(CateTagBeans.class) {
				@Override
				public void onResult(Bean bean) {
					final CateTagBeans cateTags = (CateTagBeans) bean;
					// Each tag string is wrapped in an Ingredient, so both kinds of catalog go
					// through the same grid code.
					ArrayList<String> tags = cateTags.tags;
					ArrayList<Ingredient> ingredients = new ArrayList<Ingredient>();
					for (int i = 0; i < tags.size(); i++) {
						Ingredient item = new Ingredient(tags.get(i));
						ingredients.add(item);
					}
					catalogs.put(index, ingredients);
					handler.sendMessage(Message.obtain(handler, 1, index, 0));
				}

				@Override
				public void onException(Exception e) {
					handler.sendEmptyMessage(0);
				}
			});
		}
	}

	private void showSubCatalog(int index) {
		subCatalogContainer.removeAllViews();
		if (catalogs != null) {
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// The width available for items is the screen width minus the left column and the
			// outer span on both sides, and each item takes its own width plus span on both sides.
			// For example, a 1280 px screen, a 200 px left column, span 10 and 120 px items give
			// 1060 / 140 = 7 items per row.
			int totalWidth = Device.getInstance(context).getDisplayMetrics().widthPixels
					- getResources().getDimensionPixelSize(
							R.dimen.recipe_tab_left_width) - span * 2;
			int width = getResources().getDimensionPixelSize(
					R.dimen.recipe_tab_right_item_width)
					+ span * 2;
			// Number of items that fit in one row
			int lineNumber = totalWidth / width;
			// With zero items per row, only the cleared container remains, and initChildrenView is
			// never called with a zero divisor.
			if (lineNumber != 0) {
				ArrayList<Ingredient> parentCatalogs = catalogs
						.get(index);
				// The ingredient catalog has two levels. Each parent gets a header TextView
				// followed by its own grid of children, with padding set on each row instead of on
				// the container.
				if (index == 1) {
					subCatalogContainer.setPadding(0, 0, 0, 0);
					for (int j = 0; j < parentCatalogs.size(); j++) {
						Ingredient parent = parentCatalogs.get(j);
						ArrayList<Ingredient> childrenCatalogs = parent.children;
						TextView textView = new TextView(context);
						textView.setLayoutParams(lp);
						textView.setPadding(5, 2, 5, 2);
						textView.setBackgroundColor(getResources().getColor(
								R.drawable.bg_gray));
						textView.setText(parent.name);
						textView.setTextSize(12);
						textView.setTextColor(getResources().getColor(
								R.color.deep_gray));
						subCatalogContainer.addView(textView);
						initChildrenView(index, lineNumber, childrenCatalogs);
					}
				} else {
					subCatalogContainer.setPadding(span, span, span, span);
					initChildrenView(index, lineNumber, parentCatalogs);
				}
			}

		}
	}

	private void initChildrenView(int index, int lineNumber,
			ArrayList<Ingredient> ingredients) {
		// Row count rounded up. For example, 15 entries at 7 per row give 2 + 1 = 3 rows, or 21
		// cells, and the last 6 cells are invisible placeholders that keep the columns aligned.
		int count = (ingredients.size() / lineNumber)
				+ (ingredients.size() % lineNumber == 0 ? 0 : 1);
		LinearLayout lineLayout = null;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Rows are filled completely; surplus cells in the last row stay invisible
		for (int i = 0; i < lineNumber * count; i++) {
			View subCatalog = View.inflate(context,
					R.layout.v_recipe_tab_right_item, null);
			// A new row starts at every multiple of lineNumber, so lineLayout is set before the
			// first addView.
			if (i % lineNumber == 0) {
				lineLayout = new LinearLayout(context);
				lineLayout.setLayoutParams(lp);
				if (index == 1) {
					lineLayout.setPadding(span, span, span, span);
				} else {
					lineLayout.setPadding(0, 0, 0, 0);
				}
				lineLayout.setGravity(Gravity.CENTER);
				subCatalogContainer.addView(lineLayout);
			}
			lineLayout.addView(subCatalog);
			if (i >= ingredients.size()) {
				subCatalog.setVisibility(View.INVISIBLE);
			} else {
				final Ingredient item = ingredients.get(i);
				TextView textView = (TextView) subCatalog
						.findViewById(R.id.recipe_tab_catalog);
				textView.setText(item.name);
				// The tag keeps the category position so the click can choose the search type:
				// position 1 means an ingredient search, and any other position means a tag
				// search.
				textView.setTag(new int[] { index, i });
				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int[] id = (int[]) v.getTag();
						Intent intent = new Intent(context,
								RecipeListActivity.class);
						if (id[0] == 1) {
							intent.putExtra("recipe_list_type", RecipeListActivity.SEARCH_TYPE_INGREDIENT);
						} else {
							intent.putExtra("recipe_list_type", RecipeListActivity.SEARCH_TYPE_TAG);
						}
						// The entry's name serves as both the list title and the search key.
						intent.putExtra("recipe_list_title", item.name);
						intent.putExtra("recipe_list_search_key", item.name);
						intent.putExtra("tab_bar_index", TabBar.TAB_BAR_RECIPE);
						startActivity(intent);
					}
				});
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void addTitleBarRightView(TitleBar titleBar) {
		titleBar.addRightView(createSearchButton(activity));
	}
	@Override
	protected String getViewTitle() {
		return "菜谱";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A new screen width changes how many items fit in a row, so the grid is rebuilt, or
		// fetched if the current category has not loaded yet.
		if(catalogs.get(currentIndex) == null){
			request(currentIndex);
		}else{
			showSubCatalog(currentIndex);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the cached entries and the view and category lists held by this activity.
		catalogs.clear();
		catalogViews.clear();
		leftCatelogs.clear();
	}
	
	/**
	 * A left-column category. name is the label, type 1 selects the ingredient request in request,
	 * and cateId is sent with the tag request for other types.
	 */
	public class Catelog{
		public String name;
		public int type;
		public int cateId;
		
		public Catelog(String name, int type, int cateid) {
			super();
			this.name = name;
			this.type = type;
			this.cateId = cateid;
		}
	}
}
