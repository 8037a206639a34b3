/*
 * Shows a chain of magazine articles, one per page, in a PageControl of 30 WebView pages that
 * starts on the middle page. init builds the pages once and requests the article named by the
 * intent or by restored state. Each answer comes back through JSONResult, is posted to the handler
 * and is rendered there. Turning to a neighbouring page takes that page's article id from the prev
 * or next field of the page just left, and requests it if it has no bean yet. The volatile
 * isRequesting flag is set before a request and cleared by either callback, and it blocks flings
 * while a request is pending.
 */
package com.cyveren.pad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyveren.common.Common;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.view.PageControl;
import com.cyveren.pad.bean.EMagazineDetailBean;
import com.cyveren.pad.widget.TitleBar;
import com.cyveren.webapi.bean.Bean;

import java.io.Serializable;
import java.util.ArrayList;

public class MagazineDetailActivity extends BaseActivity {
	
	private GestureDetector gestureDetector;
	private PageControl page;
	private TextView titleView;
	private RelativeLayout arrow;
	
	private int focus;
	private int id;
	private String title;
	
	/**
	 * Pairs one page view with the article id to fetch for it and the bean once fetched; id is 0
	 * and bean is null until the page is reached.
	 */
	private class MagazineHolder implements Serializable {
		private static final long serialVersionUID = -6079380298551913100L;
		public View magazineView;
		public int id;
		public EMagazineDetailBean bean;
		public MagazineHolder(int id, View v, EMagazineDetailBean b) {
			magazineView = v;
			this.id = id;
			bean = b;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_magazine_detail);
		
		Intent it = getIntent();
		Bundle bun = it.getExtras();
		// Without extras, id stays 0 and title stays null.
		if (bun != null) {
			id = it.getIntExtra("magazine_id", 0);
			title = it.getStringExtra("magazine_title");
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// This runs on every resume, but init builds only once because it checks page for null.
		// Android calls onRestoreInstanceState between onCreate and onResume, so restored id and
		// title replace the intent values before init reads them.
		init();
		
	}
	
	private void init() {
		if (page == null) {
		
			TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
			
			titleBar.addLeftView(createBackButton(activity));
			
			titleView = createTitleView(context, title);
			
			titleBar.addCenterView(titleView);
			titleBar.addRightView(createSearchButton(activity));
			
			arrow = (RelativeLayout) findViewById(R.id.magazine_arrow_container);
			showArrow();

			page = (PageControl) findViewById(R.id.page_control);
			// Each focus change records the new index, which the fling handler and
			// onSaveInstanceState read.
			page.setFocusListener(new PageControl.ChangeFocusListener() {
				
				@Override
				public void onFocusChange(int to, int from) {
					Logger.e("ChangeFocus :  to=" + to + " from=" + from);
					
					focus = to;
					
					MagazineHolder fromMaga = magazinePages.get(from);
					MagazineHolder toMaga = magazinePages.get(to);
					
					// Going to a lower index takes the id from the left page's next field, and
					// going higher takes it from its prev field; e.g. moving from 15 to 16 gives
					// page 16 the prev id of page 15.
					if (from > to) {
						toMaga.id = fromMaga.bean.next;
					} else {
						toMaga.id = fromMaga.bean.prev;
					}
					
					// A page that already has a bean is not fetched again; only the title and
					// arrow are refreshed.
					if (toMaga.bean == null) {
						request(toMaga);
					} else {
						titleView.setText(toMaga.bean.title);
						int visibilty = toMaga.magazineView.getVisibility();
						Logger.e( "visibilty : " + visibilty);
						
						showArrow();
					}
				}
			});
			// Registers a Rect spanning the whole display, sized from the device's pixel metrics.
			page.addCannotInterceptTouch(new Rect(0,0,
					Device.getInstance(this).getDisplayMetrics().widthPixels, 
					Device.getInstance(this).getDisplayMetrics().heightPixels));
			
			gestureDetector = new GestureDetector(getApplicationContext(), new MyGestureDetector());
			// start in the middle so the user can page both ways
			focus = 15;
			// Builds total pages. Only the one at focus gets the starting id and a request; the
			// rest start with id 0 and are filled in as the user reaches them. Every page is first
			// loaded with an empty HTML document.
			for (int i=0; i < total; i++) {
				MagazineHolder holder;
				if (i == focus) {
					holder = new MagazineHolder(id,getPageView(), null);
					request(holder);
				} else {
					holder = new MagazineHolder(0,getPageView(), null);
				}
				
				loadData(holder.magazineView, "<html><body></body></html>");
				magazinePages.add(holder);
				page.addView(holder.magazineView);
			}
			
			// The progress shown here is dismissed by handler message 0 or 1.
			Common.showProgress(this, false);
	    	
			// Message 100, posted with a 500 ms delay, calls showImmediately on the focus page.
			handler.sendEmptyMessageDelayed(100, 500);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the focused article so a recreated screen requests the same one; nothing is saved
		// while that page has no bean.
		EMagazineDetailBean bean = magazinePages.get(focus).bean;
		if (bean != null) {
			outState.putInt("magazine_id", bean.blog_id);
			outState.putString("magazine_title", bean.title);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		try {
			id = savedInstanceState.getInt("magazine_id");
			title = savedInstanceState.getString("magazine_title");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void request(MagazineHolder holder) {
		
		isRequesting = true;
		
		// The holder travels inside JSONResult so the answer is written to the page that asked for
		// it.
		WebAPI.getMagazineDetail(this, holder.id).startTrans(new JSONResult(EMagazineDetailBean.class, holder));
		
	}
	
	private View getPageView() {
		View pageView = View.inflate(activity, R.layout.v_e_magazine_web_detail, null);
		// Each page fills its parent in both directions.
		pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		return pageView;
	}
	
	private void loadData(View pageView, String content) {
		WebView mWebView = (WebView)pageView.findViewById(R.id.ek_article_webview);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// A null base URL loads the HTML string directly, and the transparent background lets the
		// layout behind the page show through.
		mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}
	
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 121;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            
        	// Mostly vertical flings return false, so they are neither handled here nor cancelled
        	// in dispatchTouchEvent.
        	if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {
                return false;
            }
        	
            // The bounds checks use the focused page's bean; e.g. a drag of 150 px leftward at 300
            // px/s passes both thresholds (150 > 121, 300 > 200) and calls showNext when prev is
            // nonzero.
            EMagazineDetailBean bean = magazinePages.get(focus).bean;
            // right to left swipe
            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	// A prev of 0 marks the end of the chain in this direction, so the page does not
            	// move; nor does a page whose request failed and left it without a bean.
            	if (!isRequesting && bean != null && bean.prev != 0) {
            		Logger.e("MMM+++ ===> " + bean.title + " "+bean.prev + " " + bean.next);
            		page.showNext();
            	}
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	if (!isRequesting && bean != null && bean.next != 0) {
            		page.showPrevious();
            	}
            }
            // Any fling that is not mostly vertical is reported as handled, even when the page
            // does not move, so dispatchTouchEvent cancels it.
            return true;
            
        }
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When the detector reports a handled fling, the event becomes ACTION_CANCEL before normal
		// dispatch, so child views receive a cancel instead of the original action.
		if(gestureDetector.onTouchEvent(event)) {
			event.setAction(MotionEvent.ACTION_CANCEL);
        }
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Sets the page count read in init; focus 15 sits in the middle of these 30 pages.
	 */
	private final int total = 30;
	private ArrayList<MagazineHolder> magazinePages = new ArrayList<MagazineDetailActivity.MagazineHolder>();
	
	/**
	 * Written by request and by both JSONResult callbacks and read in onFling; volatile makes each
	 * write visible to later reads on any thread.
	 */
	private volatile boolean isRequesting;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping pending messages keeps delayed arrow, jump or result messages from reaching a
		// destroyed screen.
		handler.removeCallbacksAndMessages(null);
		
		for(MagazineHolder holder: magazinePages) {
			holder.bean = null;
			holder.magazineView = null;
		}
		magazinePages.clear();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// An answer that arrives after the screen is gone has no views left to fill.
			if (isDestroyed()) {
				return;
			}
			// Message codes: 0 is a result, 1 a failure, 2 hides the arrow and 100 jumps to the
			// focus page.
			if (msg.what == 0) {
				
				Common.dismissProgress();

				MagazineHolder pageViewHolder = (MagazineHolder) msg.obj;
				loadData(pageViewHolder.magazineView, pageViewHolder.bean.content);
				
				// indexOf matches by identity, since MagazineHolder does not override equals.
				int currentIndex = magazinePages.indexOf(pageViewHolder);
				
				Logger.e("currentIndex: " + currentIndex+ " pageViewHolder: "+pageViewHolder.bean);
				
				// With no prev, every page after this one is hidden, and with no next, every page
				// before it; e.g. an answer at index 15 with prev 0 hides pages 16 to 29.
				if (pageViewHolder.bean.prev == 0) {
					for (int i = currentIndex + 1; i < magazinePages.size(); i++) {
						magazinePages.get(i).magazineView.setVisibility(View.INVISIBLE);
					}
				}
				
				if (pageViewHolder.bean.next == 0) {
					for (int i = currentIndex - 1; i >= 0; i --) {
						magazinePages.get(i).magazineView.setVisibility(View.INVISIBLE);
					}
				}
				
				titleView.setText(pageViewHolder.bean.title);
				
			} else if (msg.what == 1) {
				Common.dismissProgress();
				// A failure offers only a way back, and its button closes the screen.
				new AlertDialog.Builder(activity)
				.setTitle("提示")
				.setMessage("获取数据失败")
				.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
			} else if (msg.what == 2) {
				// Fades the arrow out and removes it from layout; showArrow schedules this 1.5 s
				// after each fade-in.
				arrow.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
				arrow.setVisibility(View.GONE);
				return;
			} else if (msg.what == 100) {
				page.showImmediately(focus);
				return;
			}
		}

	};
	
	/**
	 * Receives the parsed bean for one holder; both callbacks clear isRequesting so flings work
	 * again.
	 */
	private class JSONResult extends Protocol.OnJsonProtocolResult {

		private MagazineHolder pageViewHolder;
		
		public JSONResult(Class<? extends Bean> jsonBeanClass, MagazineHolder v) {
			super(jsonBeanClass);
			pageViewHolder = v;
		}

		@Override
		public void onResult(Bean o) {
			
			// The callback only stores the bean and posts it. All view work happens in handler
			// message 0. The bean is stored before the flag clears, so a fling that sees the
			// flag clear sees the bean.
			pageViewHolder.bean = (EMagazineDetailBean) o;
			isRequesting = false;
			
			handler.sendMessage(Message.obtain(handler, 0, pageViewHolder));
		}

		@Override
		public void onException(Exception e) {
			e.printStackTrace();
			isRequesting = false;
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Each call queues its own delayed message 2, so calls made close together leave several
	 * pending, and the first one to arrive hides the arrow.
	 */
	private void showArrow() {
		arrow.setVisibility(View.VISIBLE);
		arrow.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
		handler.sendEmptyMessageDelayed(2, 1500);
	}
}
