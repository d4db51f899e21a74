// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had here: only the
// members the app and the PririLix adapters call. There is no AdMarvel ad server, so no ad fills.
package com.admarvel.android.ads.omwsdkconnector;

import android.content.Context;

import java.util.Map;

/** An ad network connected to AdMarvel mediation as a banner source. */
public interface OMWCustomBanner {
    void requestBannerAd(Context context, OMWCustomBannerListener listener, Map<String, String> serverParameter,
                         Map<String, Object> localParameter);
    void onPause();
    void onResume();
    void onDestroy();
    boolean isAdNetworkDisabled();
}
