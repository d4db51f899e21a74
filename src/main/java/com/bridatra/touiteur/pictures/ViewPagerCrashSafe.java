package com.bridatra.touiteur.pictures;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The picture pager: a zoomable picture inside a ViewPager can hand it touch events with a pointer
 * the pager no longer knows, which throws; such an event is dropped instead of crashing.
 */
public class ViewPagerCrashSafe extends ViewPager {

	public ViewPagerCrashSafe(Context context) {
		super(context);
	}

	public ViewPagerCrashSafe(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// The event is left to the child, so the picture keeps handling the gesture.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// False reports the event as not handled by the pager.
			return false;
		}
	}
}
