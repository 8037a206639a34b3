/*
 * A title bar that inflates v_title_bar into itself and keeps its left, center and right
 * containers, so callers can add views to each slot.
 */
package com.cyveren.pad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cyveren.pad.R;

public class TitleBar extends LinearLayout {

	private LinearLayout leftContainer;
	private LinearLayout centerContainer;
	private LinearLayout rightContainer;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with this as the root attaches the layout's views as children; the
		// findViewById calls below only find the containers after this.
		View.inflate(context, R.layout.v_title_bar, this);
		leftContainer = (LinearLayout) findViewById(R.id.title_bar_left_container);
		centerContainer = (LinearLayout) findViewById(R.id.title_bar_center_container);
		rightContainer = (LinearLayout) findViewById(R.id.title_bar_right_container);
	}

	public void addLeftView(View view) {
		leftContainer.addView(view);
	}

	public void addCenterView(View view) {
		centerContainer.addView(view);
	}

	public void addRightView(View view) {
		rightContainer.addView(view);
	}
}
