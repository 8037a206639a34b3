/*
 * Recipe list screen driven by a keyword typed into the title bar instead of a fixed category. The
 * search button switches the inherited list state to a keyword search and reloads it through
 * RecipeListActivity's reset and request methods. The search field's width is recomputed from the
 * screen width when the screen is created and on each configuration change.
 */
package com.cyveren.pad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Tools;
import com.cyveren.pad.widget.TitleBar;

public class SearchActivity extends RecipeListActivity{
	private EditText searchEditText;

	@Override
	protected void addTitleBarCenterView(TitleBar titleBar) {
		View center = View.inflate(context, R.layout.v_title_search_edittext, null);
		searchEditText = (EditText) center.findViewById(R.id.search_edit);
		TextView searchButton = (TextView) center.findViewById(R.id.search_button);
		titleBar.addCenterView(center);
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty key only shows a toast. Otherwise the keyboard closes, the current list
				// is cleared, and a new request starts under a progress dialog.
				type = SEARCH_TYPE_KEYWORD;
				searchKey = searchEditText.getEditableText().toString();
				if(Tools.isEmptyString(searchKey)){
					Common.showToast(context, "请输入关键字", Toast.LENGTH_SHORT);
				}else{
					hideSoftInput();
					resetList();
					Common.showProgress(activity, false);
					requestRecipes();
				}
			}
		});
		
	}
	private void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	@Override
	protected void addTitleBarRightView(TitleBar titleBar) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// configOrientation needs searchEditText, which only addTitleBarCenterView assigns, so the
		// title bar must already be built when this runs.
		hideTabBar();
		configOrientation();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configOrientation();
	}

	// Sizes the search field to half the screen width, clamped between 50dp and 293dp
	private void configOrientation() {
		int screenW = Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels;
		// Half the screen width as converted by Common.px2Dp, minus 30. For example, a width that
		// converts to 600 gives 270, which is kept, while 800 gives 370, which is capped at 293.
		float preferedW = Common.px2Dp(activity, screenW) / 2.0f - 30.0f;
		if(preferedW > 293){
			searchEditText.setLayoutParams(new LinearLayout.LayoutParams(Common.dp2Px(activity, 293), LinearLayout.LayoutParams.WRAP_CONTENT));
		}else if(preferedW < 50){
			searchEditText.setLayoutParams(new LinearLayout.LayoutParams(Common.dp2Px(activity, 50), LinearLayout.LayoutParams.WRAP_CONTENT));
		}else{
			searchEditText.setLayoutParams(new LinearLayout.LayoutParams(Common.dp2Px(activity, preferedW), LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
}
