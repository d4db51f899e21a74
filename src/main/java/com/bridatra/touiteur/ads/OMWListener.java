/*
 * Gives a banner listener that ignores every ad event, for use wherever an OMWCustomBannerListener
 * is required but no reaction is wanted.
 */
package com.bridatra.touiteur.ads;

import android.view.View;

import com.admarvel.android.ads.omwsdkconnector.OMWCustomBannerListener;

/**
 * Empty implementation of OMWCustomBannerListener; every callback does nothing.
 */
public class OMWListener implements OMWCustomBannerListener {

    public OMWListener() { }

    @Override
    public void onBannerAdReceived(View adView) { }

    /**
     * Discards the failure code, which the MoPub classes always pass as 205.
     */
    @Override
    public void onBannerAdFailedToLoad(int i) { }

    @Override
    public void onBannerAdClicked() { }

    @Override
    public void onBannerAdClosed() { }

    @Override
    public void onBannerAdExpand() { }

}
