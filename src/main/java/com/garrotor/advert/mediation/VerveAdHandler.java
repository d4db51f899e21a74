package com.garrotor.advert.mediation;

/**
 * Implemented by an activity showing mediated Verve ads: it hands its lifecycle to the adapter's
 * listener (null to stop).
 */
public interface VerveAdHandler {
	/**
	 * Passing null stops lifecycle calls to the adapter's listener.
	 */
	void setActivityListener(VerveActivityListener listener);
}
