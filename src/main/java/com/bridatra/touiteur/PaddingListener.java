package com.bridatra.touiteur;

/**
 * Told when the bottom padding an activity keeps under its columns changes.
 */
public interface PaddingListener {
	/**
	 * @param padding the new bottom padding, in pixels
	 * @param isLoading whether the activity shows a loading bar in that space
	 */
	void onBottomPaddingChanged(int padding, boolean isLoading);
}
