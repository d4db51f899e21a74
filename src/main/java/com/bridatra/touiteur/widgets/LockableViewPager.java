package com.bridatra.touiteur.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager which supports locking
 */
public class LockableViewPager extends ViewPager {

    private boolean locked = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!locked) {
            // Exceptions from the pager's own interception are logged and treated as not
            // intercepting, so touches go to the children.
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                // This sometimes throws an exception
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While locked, all touches are reported as unhandled, so swiping cannot change the page.
        return !locked && super.onTouchEvent(ev);

    }

    /**
     * Sets the {@link #locked} value to true, if needed and false if it needs to be freed
     */
    public void setLocked(boolean lock) {
        this.locked = lock;
    }
}
