package com.garrotor.advert;

/**
 * Tells the host how the request of an {@link InterstitialAd} ended. That the ad was closed is told
 * through its {@link MRAIDListener}.
 */
public interface InterstitialAdListener {
    /**
     * The ad is loaded: {@link InterstitialAd#display()} shows it.
     */
    void onAdReady();

    /**
     * Told instead of onAdReady when the request fails; display() then does nothing.
     */
    void onAdFailed(AdError error);

    void onNoAdReturned();
}
