/*
 * Extends an expandable list with a pull-to-refresh row held in a RefreshHeader, added as a header
 * at the top or a footer at the bottom. Scroll callbacks record whether the row is on screen and
 * move the display state from IDLE through PULL_TO_REFRESH and RELEASE_TO_REFRESH. Touch moves
 * stretch the row's padding, and a touch release either notifies the OnRefreshListener or snaps
 * the list back. The caller calls showRefreshing while it works and onRefreshComplete afterwards
 * to return to IDLE. The scrollbar and the fading edge on the pull side are hidden while the row
 * shows.
 */
package com.bridatra.widgets.scroll;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;

/** An ExpandableListView with a pull to refresh feature
 */
public class PullToRefreshExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefreshRequested();
	}

	public enum PullPosition {
		NOWHERE,
		AT_TOP,
		AT_BOTTOM
	}

	/**
	 * Which edge carries the refresh row; NOWHERE means no row exists and mRefreshHeader is null.
	 */
	private PullPosition mPullPosition = PullPosition.NOWHERE;

	private enum PullDisplay {
		IDLE,
		PULL_TO_REFRESH,
		RELEASE_TO_REFRESH,
		REFRESHING
	}
	/**
	 * Decides which label the row shows; onScroll advances it only during a finger drag and never
	 * while REFRESHING.
	 */
	private PullDisplay mRefreshDisplayMode = PullDisplay.IDLE;

	private RefreshHeader mRefreshHeader;

	/** Index of the first displayed item */
	private int mFirstDisplayed = -1;
	/** Index of the last displayed item */
	private int mLastDisplayed = -1;

	/** Current scroll state: 0:None 1:Touch scrolling 2:Fling */
	private int mCurrentScrollState;

	private OnRefreshListener mOnRefreshListener;
	/**
	 * Tapping the refresh row asks for a refresh, the same as a full pull.
	 */
	private View.OnClickListener clickRefreshListener = new View.OnClickListener() {
		public void onClick(View v) {
			requestRefresh();
		}
	};

	/** True if the scrollbar is currently hidden */
	private boolean mFadingDisabled;

	/** Whether or not we want a scroll bar */
	private boolean mShowScrollbar;

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PullToRefreshExpandableListView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// mPullPosition starts as NOWHERE, so this call passes the same-position check and builds
		// the first row.
		setPullPosition(PullPosition.AT_TOP);
		mShowScrollbar = true;
		setVerticalFadingEdgeEnabled(true);
		setOnScrollListener(this);
	}

	public void setPullPosition(PullPosition pos) {
		if (mPullPosition == pos)
			return;

		// The old row is removed from whichever end it was added to; failures while removing are
		// ignored, so the new position is still applied.
		if (mRefreshHeader!=null) {
			try {
				if (mPullPosition == PullPosition.AT_TOP) {
					if (getHeaderViewsCount()>0)
						removeHeaderView(mRefreshHeader.getView());
				} else if (mPullPosition == PullPosition.AT_BOTTOM) {
					if (getFooterViewsCount()>0)
						removeFooterView(mRefreshHeader.getView());
				}
			} catch (Exception e) {
			}
		}
		mPullPosition = pos;
		if (mPullPosition != PullPosition.NOWHERE) {
			try {
				LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new RefreshHeader is built on every position change, so its padding, pull
				// start and visibility start over.
				mRefreshHeader = new RefreshHeader(mInflater, mPullPosition == PullPosition.AT_TOP);
				mRefreshHeader.getView().setOnClickListener(clickRefreshListener);
				if (mPullPosition == PullPosition.AT_TOP) {
					addHeaderView(mRefreshHeader.getView());
				} else {
					addFooterView(mRefreshHeader.getView());
				}
			} catch (Exception e) {
			}
		} else {
			mRefreshHeader = null;
		}
		invalidateViews();
	}

	public void showLoadingAnimation(boolean show) {
		if (mRefreshHeader != null) {
			mRefreshHeader.showLoadingAnimation(show);
		}
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The list handles the event first, so scrolling and onScroll run before the pull logic;
		// its result is returned unchanged.
		boolean rv = super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			applyHeaderPadding(event);
			break;

		case MotionEvent.ACTION_UP:
			if (mRefreshHeader != null) {
				if (mRefreshHeader.isVisible()) {
					disableScrollbar();
				} else {
					restoreScrollbar();
				}
				// A release over a visible row in any state except REFRESHING does one of two
				// things: it requests a refresh if the padding passed the trigger threshold,
				// otherwise it resets the labels and scrolls the row out of view.
				if (mRefreshDisplayMode != PullDisplay.REFRESHING)
					if (mRefreshHeader.isVisible()) {
						if (mRefreshHeader.canTriggerRefresh())
							requestRefresh();
						else {
							resetHeader();
							jumpToFirstItem(this);
						}
					}
			}
			break;
		}
		return rv;
	}

	private void applyHeaderPadding(MotionEvent ev) {
		// Padding follows the finger only after onScroll has put the display in a pull state, so
		// moves while idle or refreshing leave the row as it is.
		if ((mRefreshDisplayMode == PullDisplay.PULL_TO_REFRESH || mRefreshDisplayMode == PullDisplay.RELEASE_TO_REFRESH)
				&& mRefreshHeader != null) {
			mRefreshHeader.applyPadding(ev);
			if (mRefreshHeader.isVisible()) {
				disableScrollbar();
			} else {
				restoreScrollbar();
			}
		}
	}

	private void resetHeader() {
		// Only leaving another state resets the labels and padding, so repeated calls do nothing.
		if (mRefreshDisplayMode != PullDisplay.IDLE) {
			mRefreshDisplayMode = PullDisplay.IDLE;
			if (mRefreshHeader != null) {
				mRefreshHeader.showDefault();
			}
		}
	}

	public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		mFirstDisplayed = firstVisibleItem;
		// Exclusive end index: first 3 with 5 visible gives 8, which the fading-edge code later
		// compares with row counts.
		mLastDisplayed = firstVisibleItem + visibleItemCount;

		// track whether the refresh header/footer is on screen
		if (mRefreshHeader!=null) {
			// A top row counts as visible while a header position is on screen; a bottom row
			// counts as visible while the last adapter item is.
			if (mPullPosition == PullPosition.AT_TOP)
				mRefreshHeader.setVisible(firstVisibleItem<getHeaderViewsCount()); // header visible
			else if (mPullPosition == PullPosition.AT_BOTTOM)
				mRefreshHeader.setVisible((firstVisibleItem + visibleItemCount) == totalItemCount); // footer visible
		}

		if (mRefreshDisplayMode != PullDisplay.REFRESHING) {
			// Only a finger drag changes the labels: past the threshold the row says release,
			// below it says pull. The arrow flips back only when coming from RELEASE_TO_REFRESH,
			// not from IDLE.
			if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL) {
				if (mRefreshHeader != null && mRefreshHeader.isVisible()) {
					if (mRefreshHeader.canTriggerRefresh()) {
						if (mRefreshDisplayMode != PullDisplay.RELEASE_TO_REFRESH) {
							mRefreshHeader.showReleaseToRefresh();
							mRefreshDisplayMode = PullDisplay.RELEASE_TO_REFRESH;
						}
					} else if (mRefreshDisplayMode != PullDisplay.PULL_TO_REFRESH) {
						mRefreshHeader.showPullToRefresh(mRefreshDisplayMode != PullDisplay.IDLE);
						mRefreshDisplayMode = PullDisplay.PULL_TO_REFRESH;
					}
				} else {
					resetHeader();
				}
			} else if (mCurrentScrollState == SCROLL_STATE_FLING) {
				if (mRefreshHeader != null && mRefreshHeader.isVisible()) {
					jumpToFirstItem(this);
				}
			}
		}

		// handle scrollbar depending on if the header is visible or not
		if (mRefreshHeader!=null && mRefreshHeader.isVisible()) {
			disableScrollbar();
		} else {
			restoreScrollbar();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mCurrentScrollState = scrollState;
	}

	public void showRefreshing() {
		if (mRefreshDisplayMode != PullDisplay.REFRESHING) {
			// The state is set at once on the calling thread, and the label change is posted to
			// the UI thread; the context must be an Activity for the cast to succeed.
			mRefreshDisplayMode = PullDisplay.REFRESHING;
			((Activity)getContext()).runOnUiThread(new Runnable() {
				public void run() {
					if (mRefreshHeader != null) {
						mRefreshHeader.showLoading();
					}
				}
			});
		}
	}

	private void requestRefresh() {
		// Only notifies the listener, and does nothing if none is set; the display reaches
		// REFRESHING only when showRefreshing is called.
		if (mOnRefreshListener != null)
			mOnRefreshListener.onRefreshRequested();
	}

	public void onRefreshComplete() {
		// After the labels reset, the row is scrolled away if it is still on screen.
		resetHeader();
		if (mRefreshHeader!=null && mRefreshHeader.isVisible()) {
			jumpToFirstItem(this);
		}
	}

	@Override
	protected float getTopFadingEdgeStrength() {
		// The top fading edge is dropped while the row shows. It is also dropped when the first
		// group sits exactly at the top: first displayed equals the header count and child 0 has
		// top 0.
		if (mPullPosition == PullPosition.AT_TOP) {
			// if we force display the fading edged, hide it!
			if (mRefreshHeader != null && mRefreshHeader.isVisible())
				return 0.0f;

			// if we're at the top of the list, don't show the fading edged to avoid double display
			if (mFirstDisplayed == getHeaderViewsCount() && getChildAt(0).getTop() == 0)
				return 0.0f;
		}
		return super.getTopFadingEdgeStrength();
	}

	@Override
	protected float getBottomFadingEdgeStrength() {
		// The bottom edge is dropped while the row shows. It is also dropped when the exclusive
		// end index equals headers plus group count and the matching child ends exactly at the
		// view's height.
		if (mPullPosition == PullPosition.AT_BOTTOM) {
			// if we force display the fading edged, hide it!
			if (mRefreshHeader != null && mRefreshHeader.isVisible())
				return 0.0f;

			// if we're at the bottom, don't show the fading edged to avoid double display
			if (mLastDisplayed == getExpandableListAdapter().getGroupCount()+getHeaderViewsCount()) {

				// Child index is the visible count minus footers: first 3, end 8 and one footer
				// give child 4.
				View v = getChildAt(mLastDisplayed-mFirstDisplayed - getFooterViewsCount());
				if (v != null && v.getBottom() == getHeight())
					return 0.0f;
			}
		}
		return super.getBottomFadingEdgeStrength();
	}

	@Override
	public void setVerticalScrollBarEnabled(boolean verticalScrollBarEnabled) {
		// The requested setting is kept so restoreScrollbar can reapply it after the row has
		// hidden the bar.
		mShowScrollbar = verticalScrollBarEnabled;
		super.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
	}

	/** Allow the system to handle the scrollbar display */
	private void restoreScrollbar() {
		// mFadingDisabled is true after this method and false after disableScrollbar. Each calls
		// the superclass only when the flag flips, so the frequent calls from onScroll do not
		// reapply the same setting.
		if (!mFadingDisabled) {
			mFadingDisabled = true;
			super.setVerticalScrollBarEnabled(mShowScrollbar);
		}
	}

	/** Hide the scrollbar even if the user asked for it to be visible */
	private void disableScrollbar() {
		if (mFadingDisabled) {
			mFadingDisabled = false;
			super.setVerticalScrollBarEnabled(false);
		}
	}

	/**
	 * Scrolls the refresh row out of view: above the footer for a bottom row, below the header
	 * otherwise. A plain ExpandableListView just selects position 0.
	 */
	public static void jumpToFirstItem(ExpandableListView listview) {
		if (listview instanceof PullToRefreshExpandableListView) {
			PullToRefreshExpandableListView pullview = (PullToRefreshExpandableListView)listview;
			if (pullview.mPullPosition == PullPosition.AT_BOTTOM) {
				scrollAboveFooter(pullview);
			} else {
				scrollBelowHeader(pullview);

			}
		} else
			listview.setSelection(0);
	}

	/**
	 * Adds the header count only for a top row: idPosition 2 with one header selects position 3.
	 */
	public static void setItemSelectionPos(ExpandableListView listview, int idPosition) {
		if (listview instanceof PullToRefreshExpandableListView) {
			PullToRefreshExpandableListView pullview = (PullToRefreshExpandableListView)listview;
			if (pullview.mPullPosition == PullPosition.AT_TOP)
				listview.setSelection(listview.getHeaderViewsCount() + idPosition);
			else
				listview.setSelection(idPosition);
		} else
			listview.setSelection(idPosition);
	}

	/**
	 * Reverses setItemSelectionPos. For a top row, the header count is subtracted only while the
	 * row is hidden: first visible 4 with one header gives 3, and a visible header yields its own
	 * position 0.
	 */
	public static int getItemSelectedPos(ExpandableListView listview) {
		if (listview instanceof PullToRefreshExpandableListView) {
			PullToRefreshExpandableListView pullview = (PullToRefreshExpandableListView)listview;
			if (pullview.mPullPosition == PullPosition.AT_TOP)
				return listview.getFirstVisiblePosition()
						- (pullview.mRefreshHeader!=null && !pullview.mRefreshHeader.isVisible() ? listview.getHeaderViewsCount() : 0);
		}
		return listview.getFirstVisiblePosition();
	}


	/** make sure your listview is set to scroll to the top of the 1st element
	 *
	 * example : lv.setSelectionFromTop(0, 0) won't work if the first element is the header */
	public static void scrollBelowHeader(ListView listview) {
		listview.setSelectionFromTop(listview.getHeaderViewsCount(), 0);
	}

	public static void scrollAboveFooter(ExpandableListView listview) {
		// The position just after the last group gets its top at the view's height, which pushes
		// the footer just past the bottom edge.
		listview.setSelectionFromTop(listview.getHeaderViewsCount() + listview.getExpandableListAdapter().getGroupCount(), listview.getHeight());
	}

}
