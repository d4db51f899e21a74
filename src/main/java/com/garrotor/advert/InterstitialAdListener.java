package com.garrotor.advert;

/**
 * Tells the host what happens to an {@link InterstitialAd}.
 */
public interface InterstitialAdListener {
    void onAdLoaded(AdResponse adResponse);

    void onAdFailed(AdError error);

    void onNoAdReturned(AdResponse adResponse);

    void onAdClosed();
}
