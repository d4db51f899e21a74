package com.garrotor.advert;

/**
 * Sizes of fullscreen (interstitial) ads.
 */
public enum FullscreenAdSize {
    /**
     * PHONE is the size an InterstitialAd uses until setInterstitialAdSize changes it.
     */
    PHONE,
    TABLET
}
