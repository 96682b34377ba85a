/*
 * Detects a downward pull at the top of the list. startY records where a pull began, with -1
 * meaning no pull; ACTION_DOWN sets it only at the top, and a move that reaches the top later
 * starts it there. Once the finger is more than 80 dp below startY while the list is still at the
 * top, the listener fires, and refreshing stays true until onRefreshComplete, which blocks further
 * refreshes.
 */
package com.calnovex.driver;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

// A ListView that calls onRefresh when pulled down from its top, once until onRefreshComplete.
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float PULL_DP = 80;

	private OnRefreshListener onRefreshListener;
	private boolean lockScrollWhileRefreshing;
	private boolean refreshing;
	private float startY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setLockScrollWhileRefreshing(boolean lock) {
		lockScrollWhileRefreshing = lock;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// With the lock on, moves during a refresh are consumed before they reach ListView, so
			// the list does not scroll.
			if (refreshing && lockScrollWhileRefreshing) return true;
			if (startY < 0 && isAtTop()) startY = ev.getY();
			if (startY >= 0 && !refreshing && isAtTop()
					&& ev.getY() - startY > PULL_DP * getResources().getDisplayMetrics().density) {
				// Resetting startY makes one gesture trigger at most one refresh; with no listener
				// set, refreshing stays false.
				startY = -1;
				if (onRefreshListener != null) {
					refreshing = true;
					onRefreshListener.onRefresh();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
