package com.valvonex.sdk.customevent;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

/**
 * Custom event for banners. It is loaded first, then shown inside the banner view.
 */
public interface CustomEventBanner extends CustomEvent {

    /**
     * The result reaches the caller only through loadListener. showBannerAd follows once the ad
     * has loaded.
     */
    void loadBannerAd(Context context,
                      CustomEventLoadListener loadListener,
                      String customEventData,
                      Map<String, Object> extras,
                      String adUnitId);

    /**
     * Takes the container the loaded ad is placed in.
     */
    void showBannerAd(ViewGroup container, CustomEventShowListener showListener);
}
