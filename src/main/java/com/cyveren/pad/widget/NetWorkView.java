/*
 * A list footer that shows one of three child views (load more, progress, no data) or none, and
 * records the matching state constant. onFinishInflate looks up the children by id and wires their
 * clicks, so every show method must be called only after inflation; before that the child fields
 * are null. Only taps on the load-more child reach the registered listener.
 */
package com.cyveren.pad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.pad.R;

public class NetWorkView extends LinearLayout {

	public static final int STATE_MORE_ITEMS = 0;
	/**
	 * 正在刷新
	 */
	public static final int STATE_PROGRESS = 1;
	/**
	 * 已经全部加载完毕
	 */
	public static final int STATE_NO_DATA = 2;

	/**
	 * Set by every show method; the initial 0 equals STATE_MORE_ITEMS.
	 */
	private int state = 0;

	/**
	 * Receives taps on the load-more child only; the clicked child view is passed through.
	 */
	public interface NetWorkViewClickListener {
		public void onClick(View view);
	}

	private View moreItemView;
	private View progressView;
	private View noDataView;

	private NetWorkViewClickListener listener;

	public void setNetWorkViewClickListener(NetWorkViewClickListener listener) {
		this.listener = listener;
	}

	public NetWorkView(Context context) {
		super(context);
	}

	public NetWorkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// These ids must exist in the inflated layout; a missing one returns null and the
		// following setOnClickListener throws.
		moreItemView = findViewById(R.id.more_items);
		moreItemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});

		progressView = findViewById(R.id.progress);
		// Setting a listener makes the view clickable, so taps on the progress and no-data
		// children are consumed here with no effect instead of reaching anything behind them.
		progressView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		noDataView = findViewById(R.id.no_data);
		noDataView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

	}

	public void showProgress() {
		state = STATE_PROGRESS;
		moreItemView.setVisibility(GONE);
		progressView.setVisibility(View.VISIBLE);
		noDataView.setVisibility(GONE);
	}

	public void showMoreItem() {
		state = STATE_MORE_ITEMS;
		moreItemView.setVisibility(View.VISIBLE);
		progressView.setVisibility(GONE);
		noDataView.setVisibility(GONE);
	}

	
	
	public void showMoreItem(String msg) {
		state = STATE_MORE_ITEMS;
		moreItemView.setVisibility(View.VISIBLE);
		// The text view is looked up inside the load-more child on each call, so the layout must
		// contain more_items_text there.
		TextView tx = ((TextView) moreItemView.findViewById(R.id.more_items_text));
		tx.setText(msg);
		progressView.setVisibility(GONE);
		noDataView.setVisibility(GONE);
	}
	
	public void showProgress(String msg) {
		state = STATE_PROGRESS;
		moreItemView.setVisibility(GONE);
		progressView.setVisibility(View.VISIBLE);
		noDataView.setVisibility(GONE);

		TextView tx = ((TextView) progressView
				.findViewById(R.id.progress_message));
		tx.setText(msg);
	}

	public void showNoData(String msg) {
		state = STATE_NO_DATA;
		moreItemView.setVisibility(GONE);
		progressView.setVisibility(GONE);
		noDataView.setVisibility(View.VISIBLE);

		TextView tx = ((TextView) noDataView
				.findViewById(R.id.no_data_text));
		tx.setText(msg);
	}

	/**
	 * Hides all three children but records STATE_NO_DATA, the same state as showNoData.
	 */
	public void showEnding() {
		state = STATE_NO_DATA;
		moreItemView.setVisibility(GONE);
		progressView.setVisibility(GONE);
		noDataView.setVisibility(GONE);
	}

	public View getMoreItemView() {
		return moreItemView;
	}
	
	public View getNoDataView() {
		return noDataView;
	}

}
