/*
 * Popup screen that inflates the about-us layout and sets its title to "关于我们".
 */
package com.cyveren.pad;

import android.view.View;
import android.widget.TextView;

public class AboutActivity extends PopupBaseActivity{

	@Override
	protected View onSetContentView() {
		View v = View.inflate(context,R.layout.v_pop_aboutus,null);
		return v;
	}

	@Override
	protected void setTitle(TextView view) {
		view.setText("关于我们");
		
	}

}
