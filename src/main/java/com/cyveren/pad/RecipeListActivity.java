/*
 * Shows recipes as a grid made from a ListView: each row holds up to lineNumber recipe cells, and
 * pages of 30 are loaded from the web API. The list type and search key come from a search intent
 * or from the extras, and getProtocol picks the request for that type. requestRecipes sends the
 * request with startPositon as the offset. It merges each result on the UI thread into recipeList,
 * which keeps every loaded recipe, and into dataRecipes, which holds the same recipes cut into
 * rows. The scroll listener's flag is cleared before each request and set again only when a full
 * page arrives. On a configuration change the column count is recomputed and the rows are rebuilt
 * from recipeList.
 */
package com.cyveren.pad;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.pad.bean.DataRecipes;
import com.cyveren.pad.bean.RecipeList;
import com.cyveren.pad.user.UserInfo;
import com.cyveren.pad.widget.AutoLoadListScrollListener;
import com.cyveren.pad.widget.TitleBar;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

/**
 * 显示一个菜谱图表列表
 */
public class RecipeListActivity extends BaseTabActivity {

    /**
     * These values go into type, which getMainScreenContentView sets and getProtocol switches on.
     * When no type extra is given, type stays -1 and nothing is requested at start.
     */
    public static final int SEARCH_TYPE_INGREDIENT = 0x00;
    public static final int SEARCH_TYPE_TAG = 0x01;
    public static final int SEARCH_TYPE_USER = 0x02;
    public static final int SEARCH_TYPE_KEYWORD = 0x03;

    /**
     * Query text for the search requests, taken from SearchManager.QUERY or from the
     * "recipe_list_search_key" extra.
     */
    protected String searchKey;
    /**
     * Number of recipes asked for per request. startPositon also moves on by this much, and only a
     * page of exactly this size lets paging continue.
     */
    private final int pageSize = 30;
    /**
     * Offset of the next page. It starts at 0, moves on by pageSize after each result and is set
     * back to 0 by resetList.
     */
    private int startPositon = 0;
    private ListView listView;
    private AutoLoadListScrollListener scrollListener;
    private BaseAdapter baseAdapter;
    /**
     * Every recipe loaded so far, as one flat list, so the rows can be rebuilt when the column
     * count changes. It is created on the first result, success or failure.
     */
    private RecipeList recipeList;
    /**
     * Rows shown by the adapter; each DataRecipe holds the recipes of one row.
     */
    private DataRecipes dataRecipes = new DataRecipes();
    /**
     * Cells per row, derived from the screen width; every row view built here has exactly this
     * many cells.
     */
    private int lineNumber;
    protected int type = -1;

    @Override
    protected View getMainScreenContentView() {
        // A search-intent launch takes precedence over the extras and always uses keyword search.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            searchKey = getIntent().getStringExtra(SearchManager.QUERY);
            type = SEARCH_TYPE_KEYWORD;
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // If this extra is missing, type stays -1.
                if (bundle.containsKey("recipe_list_type")) {
                    type = bundle.getInt("recipe_list_type");
                }

                if (bundle.containsKey("recipe_list_search_key")) {
                    searchKey = bundle.getString("recipe_list_search_key");
                }
            }
        }
        DisplayMetrics dm = Device.getInstance(context).getDisplayMetrics();
        int width = dm.widthPixels;
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.recipe_list_item_width);
        // Integer division drops the remainder: a 1280 px wide screen with 200 px items gives 1280
        // / 210 = 6 cells per row, where the 10 px is each cell's right margin.
        lineNumber = width / (itemWidth + 10 /* margin right */);

        View mainView = View.inflate(context, R.layout.a_recipe_list, null);
        mainView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        listView = (ListView) mainView.findViewById(R.id.recipe_list);

        // The count is of rows, not recipes. getItem and getItemId return placeholders, because
        // clicks take the recipe from each cell's tag instead.
        baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return dataRecipes.dataRecipes.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return initItemView(convertView, dataRecipes.dataRecipes.get(position));
            }
        };

        listView.setAdapter(baseAdapter);

        // When the listener asks for another page, this shows a toast and fetches the page;
        // requestRecipes clears the flag until a full page comes back.
        scrollListener = new AutoLoadListScrollListener() {
            @Override
            public void request() {
                Common.showToast(context, "加载下一页", Toast.LENGTH_SHORT);
                requestRecipes();
            }
        };

        listView.setOnScrollListener(scrollListener);

        // A first load happens only for a known list type; both callbacks of requestRecipes
        // dismiss the progress dialog.
        if (type != -1) {
            Common.showProgress(activity, false);
            requestRecipes();
        }

        return mainView;
    }

    /**
     * Binds one row: it fills up to lineNumber cells with the row's recipes, hides the cells left
     * over, wires each cell's click to the detail screen, and only then starts the image loads.
     */
    private View initItemView(View view, DataRecipes.DataRecipe item) {
        ViewHolder viewHolder;
        // A view is reused only when its cell count equals both lineNumber and this row's recipe
        // count. So a short last row, such as 4 recipes with 6 columns, always gets a new view,
        // and a reused view never has fewer cells than the loop below indexes.
        if (view == null || ((ViewHolder) view.getTag()).items.size() != item.recipes.size() || (
                (ViewHolder) view.getTag()).items.size() != lineNumber) {
            viewHolder = new ViewHolder();
            viewHolder.root = new LinearLayout(context);

            viewHolder.items = new ArrayList<View>();
            viewHolder.imageViewHolders = new ArrayList<ImageViewHolder>();

            for (int i = 0; i < lineNumber; i++) {
                View itemView = View.inflate(context, R.layout.v_recipe_list_item, null);
                // Giving each cell weight 1 shares the row width equally among the lineNumber
                // cells.
                itemView.setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                                , 1));
                viewHolder.root.addView(itemView);
                viewHolder.items.add(itemView);
            }

            // The reuse check above reads the holder back from this tag.
            viewHolder.root.setTag(viewHolder);
            view = viewHolder.root;
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        for (int i = 0; i < lineNumber; i++) {
            View itemView = viewHolder.items.get(i);
            // Unused cells become INVISIBLE rather than GONE, so they still take their weighted
            // width and the cells stay in line with the columns of full rows.
            if (i >= item.recipes.size()) {
                itemView.setVisibility(View.INVISIBLE);
                continue;
            } else {
                itemView.setVisibility(View.VISIBLE);
            }
            RecipeList.Recipe recipe = item.recipes.get(i);
            ((TextView) itemView.findViewById(R.id.recipe_list_item_name)).setText(recipe.title);
            // In the user favourites list the author line is hidden; every other type shows "by "
            // followed by the author.
            if (type == SEARCH_TYPE_USER) {
                itemView.findViewById(R.id.recipe_list_item_author).setVisibility(View.GONE);
            } else {
                ((TextView) itemView.findViewById(R.id.recipe_list_item_author)).setText("by " + recipe.author);
            }
            // The holders list grows only while the row is first bound, so holder i always belongs
            // to cell i.
            ImageView imageView = (ImageView) itemView.findViewById(R.id.recipe_list_item_image);
            // A row gets its holders on its first bind and keeps them when reused; the loop below
            // pairs holders with recipes by index.
            if (viewHolder.imageViewHolders.size() <= i) {
                viewHolder.imageViewHolders.add(new ImageViewHolder(imageView, R.drawable.image_default_color));
            }

            // The bound recipe is stored in the cell's tag, and the click handler reads it from
            // the clicked view rather than from a captured variable.
            itemView.findViewById(R.id.recipe_list_item_root).setTag(recipe);
            itemView.findViewById(R.id.recipe_list_item_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, RecipeDetailActivity.class);
                    // The detail screen receives the recipe under the "recipe" key.
                    intent.putExtra("recipe", (RecipeList.Recipe) v.getTag());
                    startActivity(intent);
                }
            });
        }

        // 绑定完成后再统一请求图片
        for (int i = 0; i < viewHolder.imageViewHolders.size(); i++) {
            // Holders for cells past this row's recipe count are skipped, and so are recipes with
            // an empty thumbnail path; neither gets an image request.
            if (i >= item.recipes.size()) {
                continue;
            }
            String url = item.recipes.get(i).thumb_path;
            if (Tools.isEmptyString(url)) {
                continue;
            }
            ImageViewHolder imageViewHolder = viewHolder.imageViewHolders.get(i);
            imageViewHolder.request(context, url, true);
        }

        return view;
    }

    /**
     * Maps type to the protocol that builds its request; for -1 or any other value it returns
     * null.
     */
    private Protocol getProtocol() {
        Protocol protocol = null;
        switch (type) {
            case SEARCH_TYPE_INGREDIENT:
                protocol = getIngredientProtocol();
                break;
            case SEARCH_TYPE_TAG:
                protocol = getTagProtocol();
                break;
            case SEARCH_TYPE_USER:
                protocol = getFavosProtocol();
                break;
            case SEARCH_TYPE_KEYWORD:
                protocol = getKeywordProtocol();
                break;
        }

        return protocol;
    }

    protected Protocol getIngredientProtocol() {
        return WebAPI.getKeywordSearchRecipes(context, false, searchKey, startPositon, pageSize);
    }

    protected Protocol getKeywordProtocol() {
        return WebAPI.getSearchRecipes(context, false, searchKey, startPositon, pageSize);
    }

    protected Protocol getTagProtocol() {
        return WebAPI.getTagSearchRecipes(context, false, searchKey, startPositon, pageSize);
    }

    /**
     * Favourites are fetched for the user id held by UserInfo, and searchKey is not used.
     */
    protected Protocol getFavosProtocol() {
        return WebAPI.getUserFavorites(context, UserInfo.getInstance(context).userid, startPositon, pageSize, "");
    }

    /**
     * After this call, the next requestRecipes fetches from offset 0, and the adapter shows no
     * rows until that result arrives.
     */
    protected void resetList() {
        startPositon = 0;
        dataRecipes.dataRecipes.clear();
        dataRecipes = new DataRecipes();
        baseAdapter.notifyDataSetChanged();
    }

    /**
     * Toast text shown when nothing is found or a later page comes back short; subclasses may
     * override it.
     */
    protected String getNoSearchResultText() {
        return "没有找到相关菜谱";
    }

    /**
     * Fetches the page at startPositon. The callback runs off the UI thread, so the data is merged
     * and the views are touched only inside runOnUiThread.
     */
    protected void requestRecipes() {
        Protocol protocol = getProtocol();
        // Paging stays blocked while this request is in flight.
        scrollListener.setFlag(false);
        protocol.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.class) {

            @Override
            public void onResult(Bean bean) {
                final RecipeList list = (RecipeList) bean;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recipeList == null) {
                            recipeList = new RecipeList();
                        }

                        // Both lists are appended to rather than replaced, so each page adds to
                        // those before it.
                        Logger.e("list.recipes.size---------" + list.recipes.size());
                        recipeList.recipes.addAll(list.recipes);
                        // addRecipes is given lineNumber so that the new page is laid out into
                        // rows of that width.
                        dataRecipes.addRecipes(list, lineNumber);

                        if (dataRecipes.dataRecipes.isEmpty()) {
                            Common.showToast(context, getNoSearchResultText(), Toast.LENGTH_SHORT);
                        } else {
                            // With pageSize 30, a page of 30 allows paging again. A short page,
                            // such as 12 recipes at startPositon 30, leaves the flag off and shows
                            // the no-result toast; for the first page no toast is shown.
                            if (list.recipes.size() == pageSize) {
                                scrollListener.setFlag(true); // 请求到了完整的一页允许继续加载
                            } else {
                                if (startPositon != 0) {
                                    Common.showToast(context, getNoSearchResultText(), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                        // The offset moves on by pageSize however many recipes came back.
                        startPositon += pageSize;
                        baseAdapter.notifyDataSetChanged();
                        Common.dismissProgress();
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                // After a failure the offset and the flag stay unchanged, so paging stays blocked.
                // The toast says nothing was found when no rows are loaded, and otherwise that
                // there are no more recipes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recipeList == null) {
                            recipeList = new RecipeList();
                        }
                        if (dataRecipes.dataRecipes.isEmpty()) {
                            Common.showToast(context, getNoSearchResultText(), Toast.LENGTH_SHORT);
                        } else {
                            Common.showToast(context, "没有更多菜谱了", Toast.LENGTH_SHORT);
                        }
                        baseAdapter.notifyDataSetChanged();
                        Common.dismissProgress();
                    }
                });
            }
        });
    }

    /**
     * Row holder made of the root layout, its lineNumber cell views and one image holder per cell
     * index; the image holders are added as each cell is first bound.
     */
    private class ViewHolder {
        private LinearLayout root;
        private ArrayList<View> items;
        private ArrayList<ImageViewHolder> imageViewHolders;
    }

    @Override
    protected void addTitleBarLeftView(TitleBar titleBar) {
        titleBar.addLeftView(createBackButton(activity));
    }

    @Override
    protected void addTitleBarRightView(TitleBar titleBar) {
        titleBar.addRightView(createSearchButton(activity));
    }

    @Override
    protected String getViewTitle() {
        // This default title is replaced when the extras carry "recipe_list_title".
        String title = "菜谱";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("recipe_list_title")) {
                title = bundle.getString("recipe_list_title");
            }
        }
        return title;
    }

    /**
     * The new width can give a different cell count, so lineNumber is recomputed; existing row
     * views then fail initItemView's size check and are rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = Device.getInstance(context).getDisplayMetrics();
        int width = dm.widthPixels;
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.recipe_list_item_width);
        lineNumber = width / (itemWidth + 10 /* margin right */);

        // The rows are rebuilt from recipeList rather than fetched again. If nothing has loaded
        // yet, the rows stay empty and the adapter is not notified.
        dataRecipes.dataRecipes.clear();
        if (recipeList != null) {
            dataRecipes.addRecipes(recipeList, lineNumber);
            baseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loaded data is dropped when the activity is destroyed.
        if (dataRecipes != null) {
            dataRecipes.dataRecipes.clear();
        }
        if (recipeList != null) {
            recipeList.recipes.clear();
        }
    }
}
