/*
 * Receives the vertical swipe outcomes reported by SwipeTouchListener.
 */
package com.bridatra.touiteur.swipe;

public interface SwipeCallbacks {
	void onSwipeUp();
	void onSwipeDown();
	void onSwipeCancel();
}
