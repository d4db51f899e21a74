package com.garrotor.advert;

/**
 * Told of the MRAID state changes of an ad.
 */
public interface MRAIDListener {
    void onStateChange(MRAIDState state);

    /**
     * For an InterstitialAd this, not InterstitialAdListener, tells that the ad closed.
     */
    void onClose(MRAIDState state);
}
