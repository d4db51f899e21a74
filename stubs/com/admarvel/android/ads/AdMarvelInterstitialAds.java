// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had here: only the
// members the app and the PririLix adapters call. There is no AdMarvel ad server, so no ad fills.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class AdMarvelInterstitialAds {

    public interface AdMarvelInterstitialAdListener {
        void onRequestInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelAd ad);
        void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelAd ad);
        void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, int errorCode);
        void onDisplayedInterstitial();
        void onClickInterstitialAd(String url);
        void onCloseInterstitialAd();
    }

    /** Error code reported when the ad server has no ad. */
    public static final int NO_AD_FOUND = 204;

    private AdMarvelInterstitialAdListener listener;
    private boolean enableClickRedirect = false;

    public AdMarvelInterstitialAds(Context context, int backgroundColor, int textBackgroundColor, int textFontColor,
                                   int textBorderColor) {
    }

    public void setListener(AdMarvelInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setEnableClickRedirect(boolean enable) {
        this.enableClickRedirect = enable;
    }

    /** With no AdMarvel ad server, the listener hears of no fill on the main thread. */
    public void requestNewInterstitialAd(Context context, Map<String, Object> targetParams, String partnerId, String siteId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, NO_AD_FOUND);
                }
            }
        });
    }

    /** Nothing was received, so there is nothing to show. */
    public boolean displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork network, AdMarvelAd ad) {
        return false;
    }
}
