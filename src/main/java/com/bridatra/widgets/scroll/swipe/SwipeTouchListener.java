/*
 * Swipe-to-dismiss listener that lets every touch start a swipe and, once the view is swiped out
 * and folded, reports the view to the single callback; the token is always null.
 */
package com.bridatra.widgets.scroll.swipe;

import android.view.View;

/**
 * Lets the user swipe a view away, and tells when it was.
 */
public class SwipeTouchListener extends SwipeDismissTouchListener {

    public interface SwipeCallback {
        void onSwiped(View view);
    }

    public SwipeTouchListener(View view, final SwipeCallback callback) {
        super(view, null, new DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                callback.onSwiped(view);
            }
        });
    }
}
