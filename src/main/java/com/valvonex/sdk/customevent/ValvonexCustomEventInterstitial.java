/*
 * Runs an interstitial in two calls: loadInterstitialAd parses the JSON data string, builds a
 * renderer for the zone type and starts loading it, then showInterstitialAd hands that renderer to
 * the full-screen activity through ObjectRegistry keys carried in an intent. The context and
 * request id saved while loading are reused when showing, so load must come first. destroy pauses
 * the renderer, cancels the activity registered under this instance's fixed key and clears the
 * references.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexFullScreenActivity;
import com.valvonex.sdk.ad.Ad;
import com.valvonex.sdk.ad.AdEvent;
import com.valvonex.sdk.ad.AdFactory;
import com.valvonex.sdk.ad.AdFormat;
import com.valvonex.sdk.ad.AdListener2;
import com.valvonex.sdk.ad.AdMarkupType;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.ObjectRegistry;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interstitial custom event that loads an ad through a renderer from AdFactory, then shows it in
 * ValvonexFullScreenActivity. Renderer events are forwarded to the load listener and, once showing
 * has begun, to the show listener.
 */
public class ValvonexCustomEventInterstitial implements CustomEventInterstitial {

    private static final String LOG_TAG = "ValvonexCustomEventInterstitial";
    /**
     * Taken from the extras at load time and passed both to the renderer and in the show intent.
     */
    private String requestId;

    // Keep track of the context that initiated the ad load so we can start the interstitial activity
    private Context context = null;

    private Ad adRenderer = null;
    private CustomEventShowListener customEventShowListener = null;

    /**
     * Fixed for the life of this instance and sent in every show intent; destroy looks up and
     * removes the registry entry under this same key.
     */
    private String fullScreenActivityCacheKey = UUID.randomUUID().toString();
    /**
     * Read from the data JSON during load; stays false when the key is absent.
     */
    private boolean suppressCloseButton = false;

    /**
     * Use getInstance to create a new ValvonexCustomEventInterstitial object.
     */
    private ValvonexCustomEventInterstitial() {}

    /**
     * The data argument is ignored, since configuration is read in loadInterstitialAd.
     * CustomEventFactory lands on this one-argument form because this class has no
     * getInstance(AdFormat, String).
     */
    public static ValvonexCustomEventInterstitial getInstance(String customEventData) {
        return new ValvonexCustomEventInterstitial();
    }

    @Override
    public void loadInterstitialAd(final Context context,
                                   final CustomEventLoadListener loadListener,
                                   final String customEventData,
                                   final Map<String, Object> extras,
                                   final String adUnitId) {
        this.context = context;

        // Extras must not be null; a missing key leaves requestId null.
        requestId = (String) extras.get("valvonexRequestId");

        JSONObject dataObject;
        try {
            // Malformed JSON reports INVALID_AD_CONTENT and stops before any renderer is created.
            dataObject = new JSONObject(customEventData);
        } catch (JSONException e) {
            Logger2.warn(LOG_TAG, "Cannot parse custom event data " + customEventData);
            e.printStackTrace();

            loadListener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            return;
        }

        // When fromValue yields null, the load fails with INTERNAL_SDK rather than
        // INVALID_AD_CONTENT.
        AdMarkupType adMarkupType = AdMarkupType.fromValue(dataObject.optString("zoneType"));

        if (adMarkupType == null) {
            Logger2.warn(LOG_TAG, "Cannot load custom event because zone type cannot be determined");

            loadListener.onAdFailedToLoad(Reason.INTERNAL_SDK);
            return;
        }

        // Load results go to loadListener unconditionally; render, click and dismiss events reach
        // the show listener only after showInterstitialAd has set it, and are dropped before that.
        // Event types not listed fall through the switch unhandled.
        AdListener2 rendererListener = new AdListener2() {
            @Override
            public void onEvent(AdEvent e) {
                Logger2.debug(LOG_TAG, "Renderer onEvent() called, with event " + e.type);

                switch (e.type) {
                    case LOADED:
                        loadListener.onAdLoaded();
                        break;

                    case FAILED_TO_LOAD:
                        loadListener.onAdFailedToLoad(e.reason);
                        break;

                    case RENDERED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdShown();
                        }
                        break;

                    case FAILED_TO_RENDER:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(e.reason);
                        }
                        break;

                    case CLICKED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                        break;

                    case DISMISSED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdDismissed();
                        }
                        break;
                }
            }
        };

        // Fallbacks for keys absent from the data: an empty creative, a 320 by 320 size, OM
        // disabled with empty partner name and script URL, and a passback timeout of 0.
        String creative = dataObject.optString("creative", "");
        float adWidth = (float) dataObject.optDouble("adWidth", 320);
        float adHeight = (float) dataObject.optDouble("adHeight", 320);
        boolean isOmEnabled = dataObject.optBoolean("isOmEnabled", false);
        String omPartnerName = dataObject.optString("omPartnerName", "");
        String omSdkUrl = dataObject.optString("omSdkUrl", "");

        long customJsPassbackTimeout = dataObject.optLong("customJsPassbackTimeout", 0);

        suppressCloseButton = dataObject.optBoolean("suppressCloseButton", false);

        // The renderer gets the listener above, so its events flow back through that switch.
        this.adRenderer = AdFactory.createAd(context, requestId, adMarkupType, AdFormat.INTERSTITIAL, creative,
                adWidth, adHeight, isOmEnabled, omPartnerName, omSdkUrl, rendererListener, customJsPassbackTimeout);

        // With no renderer there is nothing to load or show, so the load fails here.
        if (adRenderer == null) {
            Logger2.warn(LOG_TAG, "AdRendererFactory returned null for zone type " + adMarkupType);

            loadListener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            return;
        }

        // Load the ad with the renderer
        adRenderer.load();
    }

    /**
     * Requires a prior load, since context and adRenderer are set only in loadInterstitialAd.
     */
    @Override
    public void showInterstitialAd(final CustomEventShowListener showListener) {
        this.customEventShowListener = showListener;

        // Store our renderer in a cache
        String rendererCacheKey = UUID.randomUUID().toString();
        // A new key on each call, unlike the fixed activity key; the intent carries only the key
        // string.
        ObjectRegistry.put(rendererCacheKey, adRenderer);

        // Reference the ad renderer by a cache key in an intent, and start the full screen activity
        Intent i = new Intent(context, ValvonexFullScreenActivity.class);

        i.putExtra("requestId", requestId);
        i.putExtra("rendererCacheKey", rendererCacheKey);
        i.putExtra("fullScreenActivityCacheKey", fullScreenActivityCacheKey);
        i.putExtra("suppressCloseButton", suppressCloseButton);

        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, such as an application context.
        if ( !(context instanceof Activity) ) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Launch the ad activity
        context.startActivity(i);
    }

    /**
     * Pauses rather than destroying the renderer, then drops the reference so a later call skips
     * that step.
     */
    @Override
    public void destroy() {
        Logger2.debug(LOG_TAG, "Destroying ValvonexCustomEventInterstitial");

        if (adRenderer != null) {
            adRenderer.pause();
            adRenderer = null;
        }

        // The activity is found under the key this instance passed in the intent. It is cancelled
        // only if that entry is really a ValvonexFullScreenActivity.
        if (ObjectRegistry.get(fullScreenActivityCacheKey) != null) {
            if (ObjectRegistry.get(fullScreenActivityCacheKey) instanceof ValvonexFullScreenActivity) {
                ((ValvonexFullScreenActivity)ObjectRegistry.get(fullScreenActivityCacheKey)).cancelActivity();
            }
        }

        // The entry is removed even when it did not hold the full-screen activity.
        ObjectRegistry.remove(fullScreenActivityCacheKey);

        // With the show listener cleared, the renderer listener stops forwarding later render,
        // click or dismiss events.
        customEventShowListener = null;
        context = null;
    }
}
