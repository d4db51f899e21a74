/*
 * Loads and shows a banner from a JSON custom event payload through a renderer built by AdFactory.
 * loadBannerAd parses adCode, builds an AdListener2 that routes renderer events, creates the
 * renderer and calls load. showBannerAd later stores the container and show listener, then calls
 * show. LOADED and FAILED_TO_LOAD reach the load listener; render and interaction events reach the
 * show listener, which is null until showBannerAd runs. Attaching the view and tearing down in
 * destroy both run on the main looper.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ad.Ad;
import com.valvonex.sdk.ad.AdEvent;
import com.valvonex.sdk.ad.AdFactory;
import com.valvonex.sdk.ad.AdFormat;
import com.valvonex.sdk.ad.AdListener2;
import com.valvonex.sdk.ad.AdMarkupType;
import com.valvonex.sdk.util.Logger2;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders Valvonex custom event markup as a banner. loadBannerAd must run before showBannerAd, and
 * renderer events are forwarded to the load and show listeners.
 */
public class ValvonexCustomEventBanner implements CustomEventBanner {
    private static final String LOG_TAG = "ValvonexCustomEventBanner";

    /**
     * Created in loadBannerAd; stays null if parsing fails or AdFactory returns null, and is
     * cleared by destroy.
     */
    private Ad adRenderer = null;
    /**
     * Container supplied by showBannerAd; the RENDERED runnable adds the renderer's view to it.
     */
    private ViewGroup bannerView = null;
    /**
     * Null until showBannerAd, so show-side events arriving earlier are dropped by the null
     * checks.
     */
    private CustomEventShowListener customEventShowListener = null;
    private String requestId;

    private ValvonexCustomEventBanner() {
        // Private to prevent direct access
    }

    /**
     * classNameAsString is not read; each call returns a fresh instance with no renderer.
     */
    public static ValvonexCustomEventBanner getInstance(String classNameAsString) {
        return new ValvonexCustomEventBanner();
    }

    @Override
    public void loadBannerAd(Context context,
                             CustomEventLoadListener loadListener,
                             String adCode,
                             Map<String, Object> adConfig,
                             String extra) {


        // Null when adConfig has no valvonexRequestId entry; the value goes to AdFactory as is.
        requestId = (String) adConfig.get("valvonexRequestId");

        // Get the JSON object from the string
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(adCode);
        } catch (JSONException e) {
            Logger2.error(LOG_TAG, "Cannot parse custom event data " + adCode);
            loadListener.onAdFailedToLoad(Reason.INTERNAL_SDK);
            return;
        }

        // A zone type that fromValue cannot map fails the load with INTERNAL_SDK, the same reason
        // as unparsable JSON, before any renderer exists.
        AdMarkupType zoneType = AdMarkupType.fromValue(jsonObject.optString("zoneType"));
        if (zoneType == null) {
            Logger2.error(LOG_TAG, "Cannot load custom event because zone type cannot be determined");
            loadListener.onAdFailedToLoad(Reason.INTERNAL_SDK);
            return;
        }

        // loadListener is captured from this call, while customEventShowListener is read when each
        // event arrives.
        AdListener2 listener = new AdListener2() {
            @Override
            public void onEvent(AdEvent event) {
                Logger2.debug(LOG_TAG, "Renderer onEvent() called, with event " + event.type);
                switch(event.type) {
                    case LOADED:
                        loadListener.onAdLoaded();
                        break;

                    case FAILED_TO_LOAD:
                        loadListener.onAdFailedToLoad(event.reason);
                        break;

                    case RENDERED:
                        // Android views may only be changed on the main thread; onAdShown runs in
                        // the same runnable, so it always follows the attach.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (bannerView != null) {
                                    bannerView.addView(adRenderer.getView());
                                }

                                if (customEventShowListener != null) {
                                    customEventShowListener.onAdShown();
                                }
                            }
                        });

                        break;

                    // Unlike RENDERED, this and the cases below call the show listener directly on
                    // whatever thread the renderer reports from.
                    case FAILED_TO_RENDER:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(event.reason);
                        }

                        break;

                    case CLICKED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                        break;

                    case EXPANDED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdExpanded();
                        }
                        break;

                    case COLLAPSED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdCollapsed();
                        }
                        break;

                    case VIDEO_STARTED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdVideoStarted();
                        }
                        break;

                    case VIDEO_COMPLETED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdVideoCompleted();
                        }
                        break;
                }
            }
        };

        // Grab other parameters from json
        String creative = jsonObject.optString("creative", "");
        // Missing size fields fall back to 320 by 320.
        float adWidth = (float) jsonObject.optDouble("adWidth", 320.0);
        float adHeight = (float) jsonObject.optDouble("adHeight", 320.0);
        boolean omEnabled = jsonObject.optBoolean("isOmEnabled", false);
        String omPartnerName = jsonObject.optString("omPartnerName", "");
        String omSdkUrl = jsonObject.optString("omSdkUrl", "");
        long customJsPassbackTimeout = jsonObject.optLong("customJsPassbackTimeout", 0);

        // Create ad renderer
        adRenderer = AdFactory.createAd(context,
                requestId,
                zoneType,
                AdFormat.BANNER,
                creative,
                adWidth,
                adHeight,
                omEnabled,
                omPartnerName,
                omSdkUrl,
                listener,
                customJsPassbackTimeout);

        // A renderer that AdFactory cannot build is reported as INVALID_AD_CONTENT, unlike the
        // parsing failures above.
        if (adRenderer == null) {
            Logger2.error(LOG_TAG, "AdRendererFactory returned null for zone type " + zoneType);
            loadListener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            return;
        }

        // Load the ad
        adRenderer.load();
    }

    @Override
    public void showBannerAd(ViewGroup viewGroup, CustomEventShowListener customEventShowListener) {
        // Both fields are set before show() so that a RENDERED or FAILED_TO_RENDER event raised
        // during show finds them; adRenderer must come from a successful loadBannerAd.
        this.bannerView = viewGroup;
        this.customEventShowListener = customEventShowListener;
        adRenderer.show();
    }

    @Override
    public void destroy() {
        Logger2.debug(LOG_TAG, "Destroying ValvonexCustomEventBanner");
        // Handler posts on one looper run in order, so a RENDERED runnable queued earlier still
        // sees the fields before they are cleared here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bannerView != null) {
                    bannerView.removeAllViews();
                    bannerView = null;
                }
                if (adRenderer != null) {
                    // With the renderer paused and the listener cleared, later show-side events
                    // are dropped by the null checks.
                    adRenderer.pause();
                    adRenderer = null;
                }

                customEventShowListener = null;
            }
        });

    }

}
