/*
 * Public entry point for one interstitial. The constructor creates an InterstitialAdController
 * tied to a random request ID, and loadAd and showAd forward to it under a lock. setAdListener
 * installs a wrapper as both this object's listener and the controller's, so app callbacks go
 * through SdkEventDispatcher, and a failure to load or show, or a dismissal, ends in cleanup.
 * After cleanup or destroy the controller is null, so later load or show calls report
 * INVALID_STATE. A new instance is needed for another ad.
 */
package com.valvonex.sdk;

import android.content.Context;

import com.valvonex.sdk.ad.InterstitialAdController;
import com.valvonex.sdk.mraid.ListenerRegistry;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkEventDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ValvonexInterstitial {
    private static final String LOG_TAG = "ValvonexInterstitial";

    private InterstitialAdController adController;
    private ValvonexInterstitialListener adListener = null;
    private final Object lock = new Object();
    private Map<String, Object> localExtras = new HashMap<>();
    /**
     * Generated once per instance and passed to the controller, and destroy uses it as the key for
     * ListenerRegistry, so dismissal notices reach listeners registered under this same ID.
     */
    private String requestId = UUID.randomUUID().toString();
    private String requestToken = null;

    // ----------------------------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------------------------

    public ValvonexInterstitial(Context context) {
        adController = new InterstitialAdController(context, this, requestId);
    }

    // ----------------------------------------------------------------------------------------
    // Public
    // ----------------------------------------------------------------------------------------

    public ValvonexInterstitial setAdListener(ValvonexInterstitialListener aAdListener) {
        // Wrap the listener so that we can do whatever we want in response to particular events
        final ValvonexInterstitialListener wrappingListener = new ValvonexInterstitialListener() {
            @Override
            public void onAdLoaded(ValvonexInterstitial valvonexInterstitial) {
                SdkEventDispatcher.notifyInterstitialLoaded(aAdListener, valvonexInterstitial);
            }

            @Override
            public void onAdFailedToLoad(ValvonexInterstitial valvonexInterstitial, Reason reason) {
                SdkEventDispatcher.notifyInterstitialFailedToLoad(aAdListener, valvonexInterstitial, reason);
                // Failure and dismissal are terminal. After forwarding, cleanup destroys the
                // controller and clears the listener, so this instance cannot load again.
                cleanup();
            }

            @Override
            public void onAdShown(ValvonexInterstitial valvonexInterstitial) {
                SdkEventDispatcher.notifyInterstitialShown(aAdListener, valvonexInterstitial);
            }

            @Override
            public void onAdFailedToShow(ValvonexInterstitial valvonexInterstitial, Reason reason) {
                SdkEventDispatcher.notifyInterstitialFailedToShow(aAdListener, valvonexInterstitial, reason);
                cleanup();
            }

            @Override
            public void onAdClicked(ValvonexInterstitial valvonexInterstitial) {
                SdkEventDispatcher.notifyInterstitialClicked(aAdListener, valvonexInterstitial);
            }

            @Override
            public void onAdDismissed(ValvonexInterstitial valvonexInterstitial) {
                SdkEventDispatcher.notifyInterstitialDismissed(aAdListener, valvonexInterstitial);
                cleanup();
            }
        };

        // The wrapper, not the app's listener, is stored, so the INVALID_STATE reports in loadAd
        // and showAd also pass through SdkEventDispatcher.
        adListener  = wrappingListener;
        // After cleanup the controller is null, so only the field above is updated and the new
        // listener only hears INVALID_STATE reports.
        if (adController != null) {
            adController.listener = wrappingListener;
        }
        return this;
    }

    public ValvonexInterstitial setLocalExtras(Map<String, Object> localExtras) {
        // A null map is ignored and the previous extras, initially an empty map, are kept.
        if (localExtras != null) {
            this.localExtras = localExtras;
        }

        return this;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public void loadAd(int zone) {
        Logger2.debug(LOG_TAG, "Loading interstitial with zone ID " + zone);
        synchronized (lock) {
            if (adController != null) {
                // requestToken stays null unless setRequestToken was called first, and the null is
                // passed on as is.
                adController.loadAd(zone, requestToken, localExtras);
            } else {
                Logger2.warn(LOG_TAG, "Cannot load ad because it is already destroyed");
                // Reached after cleanup, which also cleared adListener, so the app is told only if
                // setAdListener was called again since.
                SdkEventDispatcher.notifyInterstitialFailedToLoad(adListener, this, Reason.INVALID_STATE);
            }
        }
    }

    public void showAd() {
        synchronized (lock) {
            if (adController != null) {
                adController.showAd();
            } else {
                Logger2.warn(LOG_TAG, "Cannot show ad because it has already been destroyed");
                SdkEventDispatcher.notifyInterstitialFailedToShow(adListener, this, Reason.INVALID_STATE);
            }
        }
    }

    /**
     * Call this when your listener receives a {@link ValvonexInterstitialListener#onAdDismissed(ValvonexInterstitial)}
     * event. This will dismiss the interstitial. A new interstitial should be instantiated to load another ad.
     */
    public void destroy() {
        // Listeners registered under this request ID are told the app closed the ad before the
        // controller is torn down.
        ListenerRegistry.notifyAdDismissedByApp(requestId);
        cleanup();
    }

    private void cleanup() {
        Logger2.debug(LOG_TAG, "Destroying ad");
        synchronized (lock) {
            // set listener to null so that any future events are never propagated to app
            adListener  = null;

            // The null check makes a second cleanup, such as destroy after onAdDismissed already
            // ran it, skip the controller teardown.
            if (adController != null) {
                adController.destroy();
                adController = null;
            }
        }
    }
}
