// Stand-in for the AppLovin MAX SDK (com.applovin), which cannot be had here: only the members the
// app and the Valvonex custom events call. MAX's own ads never fill (see MaxAdView).
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.adapter.MaxAdapterError;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd {

    private final String adUnitId;
    private final Map<String, Object> localExtras = new HashMap<>();
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtras.put(key, value);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /** No ad network here: every load ends in no fill. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, MaxAdapterError.NO_FILL);
                }
            }
        });
    }

    /**
     * Always false in this stub; MAX gives true once an ad has loaded.
     */
    public boolean isReady() {
        return false;
    }

    public void showAd() {
        if (listener != null) {
            listener.onAdDisplayFailed(null, MaxAdapterError.NO_FILL);
        }
    }

    public void destroy() {
        listener = null;
    }
}
