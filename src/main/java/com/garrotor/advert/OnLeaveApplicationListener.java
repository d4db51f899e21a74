package com.garrotor.advert;

/**
 * Told when an ad opens another application (browser, dialer, store...).
 */
public interface OnLeaveApplicationListener {
    /**
     * InterstitialAd hands this listener to its AdView unchanged.
     */
    void onLeaveApplication();
}
