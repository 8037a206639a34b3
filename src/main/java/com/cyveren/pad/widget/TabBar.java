/*
 * A bottom tab bar with four tabs and a setting button; each tap calls the matching method of the
 * registered listener. setFocus(index) repaints the bar: the chosen tab gets its focus icon,
 * orange text, the focus background and is disabled, while the others are reset to normal and
 * enabled. RES_ID rows and the TAB_BAR_* constants share the same index, which links the two steps
 * of setFocus. The container fields are set only in onFinishInflate, so setFocus must not be
 * called before inflation.
 */
package com.cyveren.pad.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyveren.pad.R;

public class TabBar extends RelativeLayout {

	public static final int TAB_BAR_DYNAMIC = 0;
	public static final int TAB_BAR_RECIPE = 1;
	public static final int TAB_BAR_MAGAZINE = 2;
	public static final int TAB_BAR_FAVOR = 3;

	/**
	 * Rows are indexed by the TAB_BAR_* constants; columns are 0 image view id, 1 normal icon, 2
	 * focus icon, 3 text view id. For example, setFocus(2) gives row 2's image view its column-2
	 * icon, and every other row its column-1 icon.
	 */
	private final static int RES_ID[][] = {
			{ R.id.bottom_dynamic_image, R.drawable.bar_dynamic_normal,
					R.drawable.bar_dynamic_focus, R.id.bottom_dynamic_text },
			{ R.id.bottom_recipe_image, R.drawable.bar_recipe_normal,
					R.drawable.bar_recipe_focus, R.id.bottom_recipe_text },
			{ R.id.bottom_magazine_image, R.drawable.bar_magazine_normal,
					R.drawable.bar_magazine_focus, R.id.bottom_magazine_text },
			{ R.id.bottom_favor_image, R.drawable.bar_favor_normal,
					R.drawable.bar_favor_focus, R.id.bottom_favor_text } };

	private LinearLayout dynamic;
	private LinearLayout recipe;
	private LinearLayout magazine;
	private LinearLayout favor;

	/**
	 * Field initializers run during construction right after super(), so getResources is already
	 * usable; each drawable is loaded once per bar and reused by every setFocus call.
	 */
	private Drawable focusDrawable = getResources().getDrawable(
			R.drawable.bar_bottom_btn_focus);
	private Drawable normalDrawable = getResources().getDrawable(
			R.drawable.transparent);
	private OnTabBarButtonClickListener clickListener;

	/**
	 * The setting button has a callback but no index, so setFocus never changes its look.
	 */
	public interface OnTabBarButtonClickListener {
		public void onDynamicButtonClick();

		public void onRecipeButtonClick();

		public void onMagazineButtonClick();

		public void onFavorButtonClick();

		public void onSettingButtonClick();
	}

	public TabBar(Context context) {
		super(context);
	}

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Holds the last index passed to setFocus; the tabs show no focus until setFocus is first
	 * called.
	 */
	private int focusIndex = 0;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		dynamic = (LinearLayout) findViewById(R.id.bottom_dynamic_cointer);
		recipe = (LinearLayout) findViewById(R.id.bottom_recipe_cointer);
		magazine = (LinearLayout) findViewById(R.id.bottom_magazine_cointer);
		favor = (LinearLayout) findViewById(R.id.bottom_favor_cointer);

		dynamic.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {
				if (clickListener != null) {
					clickListener.onDynamicButtonClick();
				}
			}
		});

		recipe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clickListener != null) {
					clickListener.onRecipeButtonClick();
				}
			}
		});

		magazine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clickListener != null) {
					clickListener.onMagazineButtonClick();
				}
			}
		});

		favor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clickListener != null) {
					clickListener.onFavorButtonClick();
				}
			}
		});
		// Looked up without a cast and given only a click handler, because the setting button is
		// not part of RES_ID.
		findViewById(R.id.bottom_setting)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (clickListener != null) {
							clickListener.onSettingButtonClick();
						}
					}
				});
	}

	/**
	 * A null listener is allowed; every click handler checks for null and then does nothing.
	 */
	public void setOnTabBarButtonClickListener(
			OnTabBarButtonClickListener listener) {
		clickListener = listener;
	}

	/**
	 * Works in two passes: the loop sets icons and text colors from RES_ID, then the branch chain
	 * sets backgrounds and enabled flags. For example, setFocus(1) gives recipe the focus icon,
	 * orange text and focus background and disables it, while the other three get normal icons,
	 * gray text, a transparent background and are enabled. An index outside 0 to 3 gives every tab
	 * the normal icon and gray text, but no branch matches, so backgrounds and enabled flags keep
	 * their earlier values.
	 */
	@SuppressWarnings("deprecation")
	public void setFocus(int index) {
		focusIndex = index;
		for (int i = 0; i < RES_ID.length; i++) {
			if (i == focusIndex) {
				((ImageView) findViewById(RES_ID[i][0]))
						.setImageResource(RES_ID[i][2]);
				((TextView) findViewById(RES_ID[i][3])).setTextColor(getResources().getColor(R.color.text_orange));
			} else {
				((ImageView) findViewById(RES_ID[i][0]))
						.setImageResource(RES_ID[i][1]);
				((TextView) findViewById(RES_ID[i][3])).setTextColor(getResources().getColor(R.color.text_gray));
			}
		}
		

		if (focusIndex == TAB_BAR_DYNAMIC) {
			dynamic.setBackgroundDrawable(focusDrawable);
			// A disabled view does not dispatch clicks, so tapping the tab that is already focused
			// fires no callback.
			dynamic.setEnabled(false);
			magazine.setBackgroundDrawable(normalDrawable);
			recipe.setBackgroundDrawable(normalDrawable);
			favor.setBackgroundDrawable(normalDrawable);
			favor.setEnabled(true);
			magazine.setEnabled(true);
			recipe.setEnabled(true);
		} else if (focusIndex == TAB_BAR_RECIPE) {
			recipe.setBackgroundDrawable(focusDrawable);
			recipe.setEnabled(false);
			dynamic.setBackgroundDrawable(normalDrawable);
			magazine.setBackgroundDrawable(normalDrawable);
			favor.setBackgroundDrawable(normalDrawable);
			favor.setEnabled(true);
			dynamic.setEnabled(true);
			magazine.setEnabled(true);
		} else if (focusIndex == TAB_BAR_MAGAZINE) {
			magazine.setBackgroundDrawable(focusDrawable);
			magazine.setEnabled(false);
			dynamic.setBackgroundDrawable(normalDrawable);
			recipe.setBackgroundDrawable(normalDrawable);
			favor.setBackgroundDrawable(normalDrawable);
			favor.setEnabled(true);
			dynamic.setEnabled(true);
			recipe.setEnabled(true);
		} else if (focusIndex == TAB_BAR_FAVOR) {
			favor.setBackgroundDrawable(focusDrawable);
			favor.setEnabled(false);
			dynamic.setBackgroundDrawable(normalDrawable);
			recipe.setBackgroundDrawable(normalDrawable);
			magazine.setBackgroundDrawable(normalDrawable);
			magazine.setEnabled(true);
			dynamic.setEnabled(true);
			recipe.setEnabled(true);
		}
	}

	/**
	 * Returns the stored index as given, even if it lies outside 0 to 3.
	 */
	public int getFocusIndex() {
		return focusIndex;
	}

}
