/*
 * Specializes the recipe list screen for a user's favorites: it supplies the screen title and the
 * hint shown when the list is empty, leaves the title bar's left side blank and requires login,
 * while onCreate and onConfigurationChanged only delegate to the parent.
 */
package com.cyveren.pad;

import android.content.res.Configuration;
import android.os.Bundle;

import com.cyveren.pad.widget.TitleBar;

public class FavoritesActivity extends RecipeListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getNoSearchResultText() {
        return "将喜欢的菜谱统统收藏起来吧";
    }

    @Override
    protected void addTitleBarLeftView(TitleBar titleBar) {
        // No left view on the favorites title bar
    }

    @Override
    protected String getViewTitle() {
        return "收藏";
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
