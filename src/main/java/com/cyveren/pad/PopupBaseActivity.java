/*
 * Base for screens shown as a sized popup. It sets up a bar with a back button and a title, places
 * the subclass's view from onSetContentView into the popup area, and sizes the container from the
 * screen's size in dp. The three protected set hooks receive the bar views during onCreate, after
 * the back button is wired, and do nothing unless overridden. The size is chosen again on each
 * configuration change delivered to the activity.
 */
package com.cyveren.pad;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyveren.lib.util.Common;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;

public abstract class PopupBaseActivity extends BaseActivity{

	/**
	 * Called once in onCreate; the returned view is added to popup_container.
	 */
	protected abstract View onSetContentView();
	
	public static final int MIN_POPUP_WIDTH = 400;
	public static final int MIN_POPUP_HEIGHT = 400;
	
	private TextView leftButton;
	private TextView rightButton;
	private TextView titleTextView;
	
	protected ViewGroup container;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_popup_activity_container);
		
		leftButton = (TextView)findViewById(R.id.left_button);
		rightButton = (TextView)findViewById(R.id.right_button);
		titleTextView = (TextView)findViewById(R.id.title_text);
		container = (ViewGroup)findViewById(R.id.container);
		
		leftButton.setBackgroundResource(R.drawable.btn_back);
		leftButton.setText("返回");
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The back text, background and finish listener are set first, so an overriding hook can
		// restyle the button or replace its behaviour.
		setLeftButton(leftButton);
		setRightButton(rightButton);
		setTitle(titleTextView);
		ViewGroup contentGroup = (ViewGroup)findViewById(R.id.popup_container);
		contentGroup.addView(onSetContentView());
		
        float dimenW = getResources().getDimension(R.dimen.dialog_activity_width);
        
        Logger.e("DimenW = > " + dimenW);
		configOrientation();
		
	}
	
	/**
	 * In landscape the height, and in portrait the width, is compared with 600 dp. At or under it
	 * the container is 267 by 267 dp, and above it 600 by 600 dp. For example, a portrait width of
	 * 800 dp gives 600 by 600, while exactly 600 dp gives 267 by 267. Other orientation values
	 * leave the layout params unchanged.
	 */
	private void configOrientation() {
		int screenW = Device.getInstance(getApplicationContext()).getDisplayMetrics().widthPixels;
		int screenH = Device.getInstance(getApplicationContext()).getDisplayMetrics().heightPixels;
		float dpi = Device.getInstance(activity).getDisplayMetrics().scaledDensity;
		
		// Screen pixels are converted to dp so the 600 dp limit is compared in the same unit as
		// the chosen sizes.
		int dpW = Common.px2Dp(activity, screenW);
		int dpH = Common.px2Dp(activity, screenH);
		
		int minDpW = 267;
		int minDpH = 267;
		
		int destDpW = 600;
		int destDpH = 600;
		
		Logger.e("configOrientation : " + getResources().getConfiguration().orientation
				+ " w: " + dpW + " h: " + dpH
				+ " minw : " + minDpW + " minH : " + minDpH
				+ " destDpw: " + destDpW 
				+ " destDpH : " + destDpH 
				+ " dpi: " + dpi);
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			if (dpH <= destDpH) {
				container.setLayoutParams(new FrameLayout.LayoutParams(Common.dp2Px(activity, minDpW), Common.dp2Px(activity,minDpH)));
			} else {
				container.setLayoutParams(new FrameLayout.LayoutParams(Common.dp2Px(activity, destDpW), Common.dp2Px(activity,destDpH)));
			}
			
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			if (dpW <= destDpW) {
				container.setLayoutParams(new FrameLayout.LayoutParams(Common.dp2Px(activity, minDpW), Common.dp2Px(activity,minDpH)));
			} else {
				container.setLayoutParams(new FrameLayout.LayoutParams(Common.dp2Px(activity, destDpW), Common.dp2Px(activity,destDpH)));
			}
			
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the popup size for the new screen dimensions.
		configOrientation();
		
		if(newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
 			
		} else if(newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
 			// in this condition the keyboard come out
		}
	}

	/**
	 * Empty default hook that receives the left bar button after its back behaviour is set.
	 */
	protected void setLeftButton(TextView left) {
		
	}
	
	protected void setRightButton(TextView right) {
		
	}
	
	protected void setTitle(TextView title) {
		
	}
	
}
