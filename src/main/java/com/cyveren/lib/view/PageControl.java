/*
 * A horizontal pager. onMeasure makes each child the control's size, onLayout places child i at i
 * times the width, and scrolling to the current index times the width shows one child.
 * onInterceptTouchEvent records where a touch went down and takes a horizontal drag past the touch
 * slop unless the touch began inside a registered rectangle. onTouchEvent then turns the page on
 * release when the drag covered more than a quarter of the width. Page changes made by dragging or
 * by showNext and showPrevious reach the listener through changeFocus.
 */
package com.cyveren.lib.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Lays its children side by side, each the size of the control, and shows one of them. Paging
 * stops at the first and the last child.
 */
public class PageControl extends ViewGroup {

	public interface ChangeFocusListener {
		public void onFocusChange(int to, int from);
	}

	/**
	 * Index of the shown child; onLayout scrolls back to it after every layout.
	 */
	private int current;
	private ChangeFocusListener focusListener;
	/**
	 * Rectangles, in this view's touch coordinates, where a drag that starts inside never becomes
	 * a page swipe.
	 */
	private ArrayList<Rect> cannotInterceptRects = new ArrayList<Rect>();
	private float downX;
	private boolean canIntercept;

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFocusListener(ChangeFocusListener focusListener) {
		this.focusListener = focusListener;
	}

	public void addCannotInterceptTouch(Rect rect) {
		cannotInterceptRects.add(rect);
	}

	/**
	 * Shows the page without telling the listener.
	 */
	public void showImmediately(int index) {
		current = index;
		// Before the first layout the width is 0, so this only sets current, and onLayout scrolls
		// to the page later.
		scrollTo(current * getWidth(), 0);
	}

	public void showNext() {
		if (current + 1 < getChildCount()) {
			changeFocus(current + 1);
		}
	}

	public void showPrevious() {
		if (current > 0) {
			changeFocus(current - 1);
		}
	}

	private void changeFocus(int to) {
		// from is saved before showImmediately overwrites current.
		int from = current;
		showImmediately(to);
		if (focusListener != null) {
			focusListener.onFocusChange(to, from);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// EXACTLY specs force every child to the control's measured size, whatever its own layout
		// params ask for.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// For example, at width 480 child 2 spans 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Scrolling again keeps the shown page aligned when the width changes.
		scrollTo(current * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			// Reset on every down, then cleared if the down point lies inside any registered
			// rectangle.
			canIntercept = true;
			for (Rect rect : cannotInterceptRects) {
				if (rect.contains((int) ev.getX(), (int) ev.getY())) {
					canIntercept = false;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true steals the gesture from the child, and later events go to
			// onTouchEvent. Only horizontal distance counts, so vertical drags stay with the
			// children.
			return canIntercept && Math.abs(ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false leaves a gesture that began in a registered rectangle unhandled.
		if (!canIntercept) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			// Integer division sets the threshold. With width 800, a release more than 200 px left
			// of the down point shows the next page, more than 200 px right shows the previous
			// one, and a shorter drag keeps the page.
			if (dx < -getWidth() / 4) {
				showNext();
			} else if (dx > getWidth() / 4) {
				showPrevious();
			}
		}
		return true;
	}
}
