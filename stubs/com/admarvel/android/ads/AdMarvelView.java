// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had here: only the
// members the app and the PririLix adapters call. There is no AdMarvel ad server, so no ad fills.
package com.admarvel.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

    public interface AdMarvelViewListener {
        void onReceiveAd(AdMarvelView adMarvelView);
        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode);
        void onClickAd(AdMarvelView adMarvelView, String url);
        void onExpand(AdMarvelView adMarvelView);
        void onClose(AdMarvelView adMarvelView);
    }

    /** Error code reported when the ad server has no ad. */
    public static final int NO_AD_FOUND = 204;

    private final AdSize adSize;
    private AdMarvelViewListener listener;
    private boolean enableClickRedirect = false;

    public AdMarvelView(Context context, AdSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void setEnableClickRedirect(boolean enable) {
        this.enableClickRedirect = enable;
    }

    /** Drops the listener and whatever the view holds; the view is not used again. */
    public void destroy() {
        listener = null;
        removeAllViews();
    }

    /** With no AdMarvel ad server, the listener hears of no fill on the main thread. */
    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId) {
        // This stub ignores targetParams, partnerId and siteId and sends nothing over the network;
        // the AdMarvel SDK asks its ad server for an ad with them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(AdMarvelView.this, NO_AD_FOUND);
                }
            }
        });
    }
}
