package com.cyveren.pad.widget;

import android.widget.AbsListView;

/**
 * Asks once for the next page when the last item shows. The flag starts off; the caller turns it
 * on after a full page.
 */
public abstract class AutoLoadListScrollListener implements AbsListView.OnScrollListener {

	private boolean flag;

	public abstract void request();

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list never asks. Clearing the flag first keeps repeated onScroll calls from
		// asking again before setFlag(true).
		if (flag && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			flag = false;
			request();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
