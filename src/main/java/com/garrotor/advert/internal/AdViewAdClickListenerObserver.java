package com.garrotor.advert.internal;

import com.garrotor.advert.AdClickedListener;

/**
 * Told when the click listener of an ad view changes, so views showing the same ad (e.g. its
 * expanded view) use the new one.
 */
public interface AdViewAdClickListenerObserver {
	/**
	 * listener is the click listener now set on the ad view.
	 */
	void update(AdClickedListener listener);
}
