/*
 * Holds the current ad click listener, which update can replace after construction; readers always
 * get the listener set last.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.AdClickedListener;

public class ExpandedAdClickListenerObserver implements AdViewAdClickListenerObserver {

	private AdClickedListener clickedListener;

	public ExpandedAdClickListenerObserver(AdClickedListener clickedListener) {
		this.clickedListener = clickedListener;
	}

	@Override
	public void update(AdClickedListener listener) {
		clickedListener = listener;
	}

	public AdClickedListener getAdClickedListener() {
		return clickedListener;
	}
}
