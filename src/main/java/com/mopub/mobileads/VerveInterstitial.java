/*
 * Serves a Verve interstitial through MoPub's custom interstitial event. loadInterstitial needs
 * only a partner keyword; it picks a tablet or phone fullscreen size, registers this adapter for
 * load, MRAID and leave-app callbacks, and requests an ad. MoPub later calls showInterstitial,
 * which displays the ad only if it is ready. Callbacks forward to the stored listener, which
 * onInvalidate clears so that later events are ignored.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.advert.AdError;
import com.garrotor.advert.Category;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.mediation.VerveExtras;

import java.util.Map;

/**
 * Class used to display Verve interstitial ads.
 *
 */
public class VerveInterstitial extends CustomEventInterstitial implements InterstitialAdListener, MRAIDListener, OnLeaveApplicationListener {
    /**
     * Generic listener used to notify MoPub of events in the ad lifecycle.
     */
    private CustomEventInterstitialListener listener;
    /**
     * Object representing the interstitial that may be loaded.
     */
    private InterstitialAd interstitialAd;

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        Map<String, String> params = Utils.getServerParams(serverExtras);

        VerveExtras extras = getExtras(localExtras);
        String keyword = Utils.getPartnerKeyword(context, "VerveInterstitial", params, extras);

        // Unlike the banner, there is no size parameter to validate and no lifecycle handler
        // required of the context.
        if (TextUtils.isEmpty(keyword)) {
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else {

            // Utils.isTablet selects the tablet or phone fullscreen format from the context.
            FullscreenAdSize adSize = Utils.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;

            // The listener is stored before the request, so the asynchronous onAdReady, onAdFailed
            // or onNoAdReturned can reach it.
            this.listener = listener;
            interstitialAd = new InterstitialAd(context);

            interstitialAd.setAdKeyword(keyword);
            interstitialAd.setInterstitialAdSize(adSize);
            interstitialAd.setInterstitialAdListener(this);
            interstitialAd.setMraidListener(this);
            interstitialAd.setOnLeaveAppListener(this);

            interstitialAd.requestAd (extras.getAdRequest());

        }
    }

    /**
     * This builds the same extras as the banner adapter: an object of the right type under the key
     * is reused, otherwise a new one is made, and a null category becomes UNKNOWN.
     */
    private VerveExtras getExtras (Map<String, Object> localExtras) {

        VerveExtras extras;

        Object localExtra = localExtras.get("Verve Ad Network");

        if (localExtra != null && localExtra instanceof VerveExtras) {
            extras = (VerveExtras)localExtra;
        } else {
            extras = new VerveExtras();
        }

        if (extras.getCategory() == null) {
            extras.setCategory(Category.UNKNOWN);
        }

        return extras;
    }

    @Override
    protected void showInterstitial() {
        // If no ad is loaded, nothing is displayed and MoPub gets no shown event. Otherwise
        // onInterstitialShown is sent right after display is called.
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            interstitialAd.display();
            if (listener != null) {
                listener.onInterstitialShown();
            }
        }
    }

    @Override
    protected void onInvalidate() {
        Logger.log("MoPub mediation: destroy interstitial ad");

        if (interstitialAd != null) {
            // cleanUp runs before the reference is dropped, so the ad can release what it holds.
            interstitialAd.cleanUp();
            interstitialAd = null;
        }
        listener = null;
    }

    // Verve InterstitialAdListener

    @Override
    public void onAdReady() {
        if (listener != null) {
            Logger.log("MoPub mediation: ad ready");
            listener.onInterstitialLoaded();
        }
    }

    @Override
    public void onAdFailed(AdError error) {
        if (listener != null) {
            Logger.log("MoPub mediation: ad failed");
            // Both a failure and an empty response are reported to MoPub as NETWORK_NO_FILL.
            listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onNoAdReturned() {
        if (listener != null) {
            Logger.log("MoPub mediation: No Fill");
            listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    // MRAID Listener

    @Override
    public void onStateChange(MRAIDState oldState) {
    }

    /**
     * Closing the MRAID ad is the only dismissal signal passed on; onStateChange ignores the other
     * state changes.
     */
    @Override
    public void onClose(MRAIDState oldState) {
        if (listener != null) {
            Logger.log("MoPub mediation: interstitial onInterstitialDismissed()");
            listener.onInterstitialDismissed();
        }
    }

    // OnLeaveApplicationListener

    @Override
    public void onLeaveApplication() {
        if (listener != null) {
            Logger.log("MoPub mediation: interstitial onLeaveApplication()");
            listener.onLeaveApplication();
        }
    }
}
