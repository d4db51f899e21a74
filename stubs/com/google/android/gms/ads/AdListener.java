// Stand-in for Google Mobile Ads (com.google.android.gms.ads; play-services-ads is not served here):
// only the members the app and the ad SDK adapters call. There is no ad server, so no ad fills.
package com.google.android.gms.ads;

/** Ad events; every callback is empty so listeners override only what they need. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
