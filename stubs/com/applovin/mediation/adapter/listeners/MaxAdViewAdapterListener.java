// Stand-in for the AppLovin MAX SDK (com.applovin), which cannot be had here: only the members the
// app and the Valvonex custom events call. MAX's own ads never fill (see MaxAdView).
package com.applovin.mediation.adapter.listeners;

import android.view.View;

import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxAdViewAdapterListener {
    void onAdViewAdLoaded(View adView);
    void onAdViewAdLoadFailed(MaxAdapterError error);
    void onAdViewAdDisplayed();
    void onAdViewAdClicked();
    void onAdViewAdExpanded();
    void onAdViewAdCollapsed();
}
