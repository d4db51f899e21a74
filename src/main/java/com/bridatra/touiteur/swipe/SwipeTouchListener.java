/*
 * Turns a touch from down to up into a vertical swipe callback by comparing the y positions of the
 * two events. It asks the parent not to intercept, so the parent does not take over the touch.
 */
package com.bridatra.touiteur.swipe;

import android.view.MotionEvent;
import android.view.View;

public final class SwipeTouchListener implements View.OnTouchListener {
    private SwipeCallbacks listener;
    private float startY;
    private float endY;

    public SwipeTouchListener(SwipeCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = motionEvent.getY();
                // Keeps the parent from intercepting later events; returning false still lets the
                // view handle the touch in its usual way.
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;

            case MotionEvent.ACTION_UP:
                endY = motionEvent.getY();
                float direction = startY - endY;
                // Movements of 100 pixels or less are ignored. With startY 300 and endY 450 the
                // difference is -150, which passes and calls onSwipeUp, while 300 to 380 gives -80
                // and returns false.
                if (Math.abs(direction) <= 100) {
                	return false;
                }
                
                if (direction < 0F) {
                	if (listener != null) {
                		listener.onSwipeUp();
                	}
                } else if (direction > 0F) {
                	if (listener != null) {
                		listener.onSwipeDown();
                	}
                }
        		return true;
                
            default:
            	// any other action (including moves) cancels the swipe
            	if (listener != null) {
            		listener.onSwipeCancel();
            	}
                return false;
        }
    }
}
