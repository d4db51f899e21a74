package com.garrotor.advert.mediation;

/**
 * Told of the lifecycle of the activity showing a mediated Verve ad, so the ad view pauses and
 * resumes with it.
 */
public interface VerveActivityListener {
	/**
	 * Calls follow the lifecycle of the activity showing the ad.
	 */
	void onResume();

	void onPause();
}
