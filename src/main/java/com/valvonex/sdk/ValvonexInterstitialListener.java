package com.valvonex.sdk;

/**
 * Every callback has an empty default, so subclasses override only the events they need.
 */
public abstract class ValvonexInterstitialListener {

    /**
     * Called when the ad has been loaded successfully.
     */
    public void onAdLoaded(ValvonexInterstitial interstitial) { }

    /**
     * Called when the ad could not be loaded.
     */
    public void onAdFailedToLoad(ValvonexInterstitial interstitial,
                                 Reason reason) { }

    /**
     * Called when the interstitial ad is shown onscreen.
     */
    public void onAdShown(ValvonexInterstitial interstitial) { }

    /**
     * Called if the ad failed to show
     */
    public void onAdFailedToShow(ValvonexInterstitial interstitial,
                                 Reason reason) { }

    /**
     * Called when the user clicks the interstitial ad.
     */
    public void onAdClicked(ValvonexInterstitial interstitial) { }

    /**
     * Called when the interstitial ad is closed.
     */
    public void onAdDismissed(ValvonexInterstitial interstitial) { }
}
