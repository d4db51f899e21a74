// Stand-in for the MoPub SDK (com.mopub.mobileads), which cannot be had here: only the members the
// app and the mediation adapters call. There is no MoPub ad server, so a MoPubView never fills.
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

/** Base of the interstitial adapters that join other ad networks to MoPub mediation. */
public abstract class CustomEventInterstitial {

    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();
        void onInterstitialFailed(MoPubErrorCode errorCode);
        void onInterstitialShown();
        void onInterstitialClicked();
        void onInterstitialDismissed();
        void onLeaveApplication();
    }

    protected abstract void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener,
                                             Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void showInterstitial();

    protected abstract void onInvalidate();
}
