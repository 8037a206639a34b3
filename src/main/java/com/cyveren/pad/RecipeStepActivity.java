/*
 * Shows the steps of one recipe, passed in the "recipe" extra, as a numbered list in which each
 * step has an optional image. onCreate closes the screen when the extra is missing. Otherwise
 * initUI sets up the title bar and a ListView adapter that reads recipe.steps directly.
 */
package com.cyveren.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.pad.bean.RecipeList;
import com.cyveren.pad.widget.TitleBar;

public class RecipeStepActivity extends BaseActivity {

    private RecipeList.Recipe recipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_recipe_step);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("recipe")) {
                    // The recipe arrives as a Serializable extra; if the key is missing, recipe
                    // stays null.
                    recipe = (RecipeList.Recipe) bundle.getSerializable("recipe");
                }
            }
        }

        // Finishing before any UI is built means initUI and the adapter can assume recipe is not
        // null.
        if (recipe == null) {
            finish();
        } else {
            this.initUI();
        }
    }

    private void initUI() {

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.addLeftView(createBackButton(activity));
        titleBar.addCenterView(createTitleView(context, "菜谱"));
        titleBar.addRightView(createSearchButton(activity));

        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // When steps is null the list is simply empty.
                return recipe.steps == null ? 0 : recipe.steps.size();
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
            public View getView(int position, View view, ViewGroup parent) {
                ViewHolder viewHolder;
                // A reused row brings its holder in the tag set when it was inflated, so
                // findViewById runs once per row view.
                if (view != null) {
                    viewHolder = (ViewHolder) view.getTag();
                } else {
                    viewHolder = new ViewHolder();
                    view = View.inflate(context, R.layout.v_recipe_step_item, null);
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.recipe_step_image);
                    viewHolder.stepView = (TextView) view.findViewById(R.id.recipe_step_content);
                    // Each row view keeps one image holder, which is reused for whichever step the
                    // row shows.
                    viewHolder.imageHolder = new ImageViewHolder(viewHolder.imageView, R.drawable.image_default_color);
                    view.setTag(viewHolder);
                }

                RecipeList.RecipeStep step = recipe.steps.get(position);
                // A step with no image hides the image view with GONE so the text takes its space.
                // Because rows are reused, a row with an image must set VISIBLE again.
                if (Tools.isEmptyString(step.image)) {
                    viewHolder.imageView.setVisibility(View.GONE);
                } else {
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                    viewHolder.imageHolder.request(context, step.image, true);
                }
                // Steps are numbered from 1, so position 0 with content "  Boil water " shows as
                // "1.Boil water". content must not be null for trim.
                viewHolder.stepView.setText((position + 1) + "." + step.content.trim());
                return view;
            }
        };

        ListView listView = (ListView) findViewById(R.id.recipe_step_listView);
        listView.setAdapter(adapter);

    }

    /**
     * Views and image holder of one step row, kept in the row's tag.
     */
    private class ViewHolder {
        private ImageView imageView;
        private TextView stepView;
        private ImageViewHolder imageHolder;
    }

}
