/*
 * Abstract tab screen built on the a_main layout. onCreate fills the title bar through the center,
 * left and right hooks and wires the tab bar buttons to their screens. It focuses the tab named in
 * the starting Intent, then adds the subclass content view to the main container. Subclasses must
 * supply getViewTitle and getMainScreenContentView, and both are called during super.onCreate.
 */
package com.cyveren.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.cyveren.common.Keys;
import com.cyveren.pad.user.UserInfo;
import com.cyveren.pad.widget.TabBar;
import com.cyveren.pad.widget.TitleBar;

public abstract class BaseTabActivity extends BaseActivity {

    private TabBar tabBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain title_bar, main_tab_bar and main_container, which are looked up
        // by id below.
        setContentView(R.layout.a_main);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        // The default center view calls getViewTitle here, so a subclass must be able to answer
        // before its own onCreate body runs.
        addTitleBarCenterView(titleBar);
        addTitleBarLeftView(titleBar);
        addTitleBarRightView(titleBar);

        tabBar = (TabBar) findViewById(R.id.main_tab_bar);
        tabBar.setOnTabBarButtonClickListener(new TabBar.OnTabBarButtonClickListener() {

            @Override
            public void onSettingButtonClick() {
                startActivity(new Intent(activity, SettingActivity.class));
            }

            @Override
            public void onRecipeButtonClick() {
                Intent intent = new Intent(context, RecipeTabActivity.class);
                intent.putExtra(Keys.TAB_BAR_INDEX, TabBar.TAB_BAR_RECIPE);
                // REORDER_TO_FRONT brings an existing instance of the target forward instead of
                // stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                // Non-home tab screens close themselves after switching, so HomeActivity stays
                // underneath and other tab screens do not pile up.
                if (!(BaseTabActivity.this instanceof HomeActivity)) {
                    finish();
                }
            }

            @Override
            public void onMagazineButtonClick() {
                Intent intent = new Intent(context, MagazineActivity.class);
                intent.putExtra(Keys.TAB_BAR_INDEX, TabBar.TAB_BAR_MAGAZINE);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                if (!(BaseTabActivity.this instanceof HomeActivity)) {
                    finish();
                }
            }

            @Override
            public void onFavorButtonClick() {
                // Favorites need a session; without one, onLoginClick shows the toast and opens
                // LoginActivity instead.
                if (!UserInfo.getInstance(context).hasLogin()) {
                    onLoginClick("登录后才能查看收藏");
                } else {
                    Intent intent = new Intent(context, FavoritesActivity.class);
                    intent.putExtra(Keys.RECILE_LIST_TYPE, RecipeListActivity.SEARCH_TYPE_USER);
                    intent.putExtra(Keys.TAB_BAR_INDEX, TabBar.TAB_BAR_FAVOR);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);

                    if (!(BaseTabActivity.this instanceof HomeActivity)) {
                        finish();
                    }
                }
            }

            @Override
            public void onDynamicButtonClick() {
                Intent intent = new Intent(context, HomeActivity.class);
                intent.putExtra(Keys.TAB_BAR_INDEX, TabBar.TAB_BAR_DYNAMIC);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                if (!(BaseTabActivity.this instanceof HomeActivity)) {
                    finish();
                }
            }
        });

        Bundle arguments = getIntent().getExtras();
        // With no TAB_BAR_INDEX extra, the tab bar keeps whatever focus it starts with.
        if (arguments != null && arguments.containsKey(Keys.TAB_BAR_INDEX)) {
            tabBar.setFocus(arguments.getInt(Keys.TAB_BAR_INDEX));
        }

        ViewGroup mainContainer = (ViewGroup) findViewById(R.id.main_container);
        View content = getMainScreenContentView();
        // The content fills the container in both directions before it is added.
        content.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
        mainContainer.addView(content);
    }

    protected void addTitleBarLeftView(TitleBar titleBar) {
    }

    protected void addTitleBarRightView(TitleBar titleBar) {
    }

    protected void addTitleBarCenterView(TitleBar titleBar) {
        titleBar.addCenterView(createTitleView(context, getViewTitle()));
    }

    protected void setTabBarFocusIndex(int index) {
        tabBar.setFocus(index);
    }

    /**
     * Copies the current focus into an outgoing Intent, so the next tab screen highlights the same
     * tab in its onCreate.
     */
    public void setTabBarIndex(Intent intent) {
        intent.putExtra(Keys.TAB_BAR_INDEX, getTabBarFocusIndex());
    }

    protected int getTabBarFocusIndex() {
        return tabBar.getFocusIndex();
    }

    protected abstract View getMainScreenContentView();

    protected boolean canBack() {
        return false;
    }

    protected boolean showMessageNotifycation() {
        return true;
    }

    protected abstract String getViewTitle();

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void hideTabBar() {
        // GONE removes the bar from layout, so it takes up no space at all.
        tabBar.setVisibility(View.GONE);
    }

    protected interface OrderChangeListener {
        void orderChange();
    }
}
