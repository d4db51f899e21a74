/*
 * Builds and drives the refresh row's view. The constructor inflates the layout, measures it once
 * for its natural height and remembers its padding on the pull edge. applyPadding enlarges that
 * padding as the finger travels past the row's height, and canTriggerRefresh compares the
 * enlargement with a fraction of that height. The show methods switch which label, arrow or
 * progress bar is visible. setVisible, driven by the list's scroll callbacks, gates the padding
 * and clears the stored pull start when the row leaves the screen.
 */
package com.bridatra.widgets.scroll;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridatra.misc.R;

class RefreshHeader {
	private static final float INVALID_Y_POS = -1f;
	/**
	 * Finger travel is divided by this, so 2.5 px of movement adds 1 px of padding.
	 */
	private static double PADDING_AREA_RESISTANCE = 2.5;
	/**
	 * A refresh triggers once the added padding exceeds 66% of the row's measured height.
	 */
	private static double PADDING_TRIGGER_RATIO_TOP = 0.66;
	private static double PADDING_TRIGGER_RATIO_BOTTOM = 0.66;

	private final ViewGroup mView;
	private final ImageView mImage;
	private final TextView mViewTextPull;
	private final TextView mViewTextTap;
	private final TextView mViewTextRefreshing;
	private final TextView mViewTextRelease;
	private final ProgressBar mLoadingProgress;

	private final int mOriginalHeight;
	private final int mOriginalPadding;
	/**
	 * Y of the first move seen while the row was visible; INVALID_Y_POS means no pull has started.
	 */
	private float mPullStartY = INVALID_Y_POS;
	private int mEnlargedPadding;
	private final boolean isTop;

	private boolean mIsVisible;
	private boolean mHideProgress;

	private final RotateAnimation mFlipAnimation;
	private final RotateAnimation mReverseFlipAnimation;

	protected RefreshHeader(LayoutInflater mInflater, boolean top) {
		isTop = top;

		// Both animations turn the arrow half a turn about its center in 250 ms and keep the end
		// pose; the bottom row uses mirrored angles, so its arrow turns the other way.
		mFlipAnimation = new RotateAnimation(isTop ? 0 : -180, isTop ? -180 : 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);

		mReverseFlipAnimation = new RotateAnimation(isTop ? -180 : 0, isTop ? 0 : -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		mView = (ViewGroup)mInflater.inflate(R.layout.pull_to_refresh_header, null);
		mViewTextPull = (TextView)mView.findViewById(R.id.pull_to_refresh_pull);
		mViewTextTap = (TextView)mView.findViewById(R.id.pull_to_refresh_tap);
		mViewTextRefreshing = (TextView)mView.findViewById(R.id.pull_to_refresh_refreshing);
		mViewTextRelease = (TextView)mView.findViewById(R.id.pull_to_refresh_release);
		mLoadingProgress = (ProgressBar)mView.findViewById(R.id.trobber);
		mImage = (ImageView)mView.findViewById(R.id.pull_to_refresh_image);

		// Measuring before the view is attached gives the natural height that the pull distance
		// and trigger threshold are based on.
		measureView();
		mOriginalHeight = mView.getMeasuredHeight();
		// Only the padding on the pull edge is remembered and later changed: top for a header,
		// bottom for a footer.
		if (isTop)
			mOriginalPadding = mView.getPaddingTop();
		else
			mOriginalPadding = mView.getPaddingBottom();
	}

	protected View getView() {
		return mView;
	}

	/**
	 * A null event or a hidden row resets the enlargement to 0, which puts the padding back to its
	 * original value.
	 */
	protected void applyPadding(MotionEvent ev) {
		// enlarge the padding with the pull distance, reset it when there is no pull
		if (ev != null && mIsVisible) {
			if (mPullStartY == INVALID_Y_POS)
				mPullStartY = ev.getY();

			if (isTop) {
				// Top row example: height 60, start 100, finger at 250 gives (150 − 60) / 2.5 = 36
				// px, short of the 39.6 threshold; at 270 it gives 44 and triggers. Travel shorter
				// than the height adds nothing.
				if (ev.getY() - mPullStartY < mOriginalHeight)
					mEnlargedPadding = 0;
				else
					mEnlargedPadding = (int)((ev.getY() - mPullStartY - mOriginalHeight) / PADDING_AREA_RESISTANCE);
			} else {
				// The bottom row measures upward travel. Below SDK 9 the travel is divided first
				// and then 95% of the height is subtracted: start 500, finger 300 and height 60
				// give 80 − 57 = 23. From SDK 9 on the same pull gives (200 − 60) / 2.5 = 56.
				// Short pulls give negative values, which shrink the padding below its original
				// value.
				if (Integer.valueOf(Build.VERSION.SDK)<9) {
					mEnlargedPadding = (int)((mPullStartY - ev.getY()) / PADDING_AREA_RESISTANCE);
					mEnlargedPadding -= (int)(mOriginalHeight*0.95);
				} else {
					mEnlargedPadding = (int)((mPullStartY - ev.getY() - mOriginalHeight) / PADDING_AREA_RESISTANCE);
				}
			}
		} else
			mEnlargedPadding = 0;

		if (isTop)
			mView.setPadding(mView.getPaddingLeft(), mOriginalPadding + mEnlargedPadding,
					mView.getPaddingRight(), mView.getPaddingBottom());
		else
			mView.setPadding(mView.getPaddingLeft(), mView.getPaddingTop(),
					mView.getPaddingRight(), mOriginalPadding + mEnlargedPadding);
	}

	protected boolean canTriggerRefresh() {
		return isTop ? mEnlargedPadding > mOriginalHeight * PADDING_TRIGGER_RATIO_TOP
				: mEnlargedPadding > mOriginalHeight * PADDING_TRIGGER_RATIO_BOTTOM;
	}

	protected boolean isVisible() {
		return mIsVisible;
	}

	/**
	 * Hiding clears the pull start, so the next pull is measured from its own first touch.
	 */
	protected void setVisible(boolean set) {
		if (mIsVisible != set) {
			mIsVisible = set;
			if (!set)
				mPullStartY = INVALID_Y_POS; // make sure we'll reset the pull down Y position when the header disappears
		}
	}

	protected void showDefault() {
		// Padding returns to its original value, the tap label is the only text shown, and the
		// arrow is reset to its drawable and removed from layout.
		applyPadding(null);

		mViewTextTap.setVisibility(View.VISIBLE);
		mViewTextPull.setVisibility(View.INVISIBLE);
		mViewTextRelease.setVisibility(View.INVISIBLE);
		mViewTextRefreshing.setVisibility(View.INVISIBLE);
		mLoadingProgress.setVisibility(View.INVISIBLE);
		mImage.clearAnimation();
		mImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		mImage.setVisibility(View.GONE);
	}

	protected void showLoading() {
		applyPadding(null);

		mImage.setVisibility(View.INVISIBLE);
		mImage.setImageDrawable(null);
		mViewTextTap.setVisibility(View.INVISIBLE);
		mViewTextPull.setVisibility(View.INVISIBLE);
		mViewTextRelease.setVisibility(View.INVISIBLE);
		mViewTextRefreshing.setVisibility(View.VISIBLE);
		// The progress bar shows only while showLoadingAnimation has not turned it off.
		if (!mHideProgress)
			mLoadingProgress.setVisibility(View.VISIBLE);
	}

	protected void showReleaseToRefresh() {
		mImage.setVisibility(View.VISIBLE);
		mViewTextTap.setVisibility(View.INVISIBLE);
		mViewTextPull.setVisibility(View.INVISIBLE);
		mViewTextRelease.setVisibility(View.VISIBLE);
		mViewTextRefreshing.setVisibility(View.INVISIBLE);
		mLoadingProgress.setVisibility(View.INVISIBLE);

		mImage.clearAnimation();
		mImage.startAnimation(mFlipAnimation);
	}

	protected void showPullToRefresh(boolean restartAnimation) {
		mImage.setVisibility(View.VISIBLE);
		mViewTextTap.setVisibility(View.INVISIBLE);
		mViewTextPull.setVisibility(View.VISIBLE);
		mViewTextRelease.setVisibility(View.INVISIBLE);
		mViewTextRefreshing.setVisibility(View.INVISIBLE);
		mLoadingProgress.setVisibility(View.INVISIBLE);

		// The list asks for a restart only when coming back from the release state, so the arrow
		// flips back once.
		if (restartAnimation) {
			mImage.clearAnimation();
			mImage.startAnimation(mReverseFlipAnimation);
		}
	}

	private void measureView() {
		ViewGroup.LayoutParams p = mView.getLayoutParams();
		if (p == null) {
			// Without layout params, the view is measured as full width with wrapped height.
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A positive fixed height is measured exactly; wrap or fill heights get an unspecified
		// spec, so the content's own height is used.
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		mView.measure(childWidthSpec, childHeightSpec);
	}

	protected void showLoadingAnimation(boolean show) {
		// Acts only on a real change: show true while hidden, or show false while shown. Hiding
		// takes effect at once, while showing affects only the next showLoading call.
		if (mHideProgress == show) {
			mHideProgress = !show;
			if (mHideProgress)
				mLoadingProgress.setVisibility(View.INVISIBLE);
		}
	}
}
