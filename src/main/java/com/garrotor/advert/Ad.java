package com.garrotor.advert;

/**
 * An ad of the SDK, banner ({@link AdView}) or interstitial ({@link InterstitialAd}).
 */
public interface Ad {
	/**
	 * Asks the ad server for an ad.
	 */
	void requestAd(AdRequest adRequest);

	/**
	 * Cancels a request still running.
	 */
	void cancelAdRequest();
}
