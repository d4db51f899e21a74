package com.valvonex.sdk.customevent;

import android.content.Context;

import java.util.Map;

/**
 * Custom event for interstitials. It is loaded first, then shown full screen.
 */
public interface CustomEventInterstitial extends CustomEvent {

    /**
     * The result reaches the caller only through loadListener. showInterstitialAd follows once the
     * ad has loaded.
     */
    void loadInterstitialAd(Context context,
                            CustomEventLoadListener loadListener,
                            String customEventData,
                            Map<String, Object> extras,
                            String adUnitId);

    /**
     * Takes no container, since the ad is shown full screen.
     */
    void showInterstitialAd(CustomEventShowListener showListener);
}
