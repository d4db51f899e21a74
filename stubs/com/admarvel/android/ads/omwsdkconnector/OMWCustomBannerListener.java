// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had here: only the
// members the app and the PririLix adapters call. There is no AdMarvel ad server, so no ad fills.
package com.admarvel.android.ads.omwsdkconnector;

import android.view.View;

/** Told by a connected ad network what happened to the banner it was asked for. */
public interface OMWCustomBannerListener {
    void onBannerAdReceived(View adView);
    void onBannerAdFailedToLoad(int errorCode);
    void onBannerAdClicked();
    void onBannerAdClosed();
    void onBannerAdExpand();
}
