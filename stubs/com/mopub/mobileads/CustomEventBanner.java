// Stand-in for the MoPub SDK (com.mopub.mobileads), which cannot be had here: only the members the
// app and the mediation adapters call. There is no MoPub ad server, so a MoPubView never fills.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

/** Base of the banner adapters that join other ad networks to MoPub mediation. */
public abstract class CustomEventBanner {

    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);
        void onBannerFailed(MoPubErrorCode errorCode);
        void onBannerClicked();
        void onBannerExpanded();
        void onBannerCollapsed();
        void onLeaveApplication();
    }

    protected abstract void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
                                       Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void onInvalidate();
}
