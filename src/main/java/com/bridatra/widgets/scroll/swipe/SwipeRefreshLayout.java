package com.bridatra.widgets.scroll.swipe;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The columns' pull to refresh: androidx's layout with a side (0: refresh from the top, 1: from the
 * end of the list), a bottom padding for the progress circle, and a refresh state that can tell the
 * listener when set from code.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

	/** diameter of the progress circle, in dp */
	private static final int CIRCLE_DIAMETER = 40;

	private int swipeDirection;
	private int progressBottomPadding;
	private OnRefreshListener refreshListener;

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener listener) {
		super.setOnRefreshListener(listener);
		// The listener is kept here so setRefreshing(boolean, boolean) can call it.
		this.refreshListener = listener;
	}

	public int getSwipeDirection() {
		return swipeDirection;
	}

	public void setSwipeDirection(int direction) {
		this.swipeDirection = direction;
	}

	public void setProgressViewBottomPadding(int padding) {
		this.progressBottomPadding = padding;
		// Only a bottom-side layout moves its circle. The current height is used: with 1000px,
		// padding 50 and a 160px circle area, the circle sits at 790.
		if (swipeDirection != 0) {
			int end = getHeight() - padding;
			setProgressViewOffset(false, end - getCircleAreaHeight(), end - getCircleAreaHeight());
		}
	}

	public int getProgressViewBottomPadding() {
		return progressBottomPadding;
	}

	/** height taken by the progress circle with its margin */
	public int getCircleAreaHeight() {
		// This is twice the 40dp diameter. At density 2 it is 160px.
		return (int) (CIRCLE_DIAMETER * 2 * getResources().getDisplayMetrics().density);
	}

	/**
	 * @param notify tell the refresh listener when the refresh starts
	 */
	public void setRefreshing(boolean refreshing, boolean notify) {
		// Computed before the call, since isRefreshing() is already true afterward.
		boolean started = refreshing && !isRefreshing();
		setRefreshing(refreshing);
		if (started && notify && refreshListener != null)
			refreshListener.onRefresh();
	}
}
