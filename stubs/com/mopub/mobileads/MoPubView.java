// Stand-in for the MoPub SDK (com.mopub.mobileads), which cannot be had here: only the members the
// app and the mediation adapters call. There is no MoPub ad server, so a MoPubView never fills.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId;
    private BannerAdListener bannerAdListener;
    private boolean autorefreshEnabled = true;
    private Map<String, Object> localExtras = new HashMap<String, Object>();
    private boolean destroyed = false;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.bannerAdListener = listener;
    }

    /**
     * Only stored; nothing reloads here, unlike MoPub, which refreshes the banner on a timer.
     */
    public void setAutorefreshEnabled(boolean enabled) {
        this.autorefreshEnabled = enabled;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = localExtras != null ? new HashMap<String, Object>(localExtras) : new HashMap<String, Object>();
    }

    /** Asks for an ad; with no MoPub ad server the listener hears of no fill on the main thread. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && bannerAdListener != null) {
                    bannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        bannerAdListener = null;
        removeAllViews();
    }
}
