package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.mraid.MraidAdRenderer;

/**
 * Responsible for creating ad instances
 */
public final class AdFactory {

    /**
     * Creates ad instances based on provided ad markup type (display, vast, daast)
     *
     * @param context Application context
     * @param baseUrl Base url passed to the renderer
     * @param adMarkupType Type of ad markup
     * @param adFormat Format of the ad (banner, interstitial, digital audio)
     * @param adMarkup Markup of the ad
     * @param width Width of the ad
     * @param height Height of the ad
     * @param isMraid Whether the ad supports mraid
     * @param viewabilityTracker Viewability tracker passed to the renderer
     * @param slotHtml Slot html passed to the renderer
     * @param adListener Ad listener to receive ad events
     * @param maxVideoLength Max video length, passed to the display renderer
     * @return Ad instance, or null for an unsupported markup type
     */
    public static Ad createAd(Context context, String baseUrl, AdMarkupType adMarkupType, AdFormat adFormat, String adMarkup, float width, float height,
                              boolean isMraid, String viewabilityTracker, String slotHtml, AdListener2 adListener, long maxVideoLength) {
        // A null adMarkupType throws NullPointerException here rather than reaching the null
        // return.
        switch (adMarkupType) {
            case DISPLAY:
                return new MraidAdRenderer(context, baseUrl, width, height, adFormat, adMarkup, isMraid, viewabilityTracker, slotHtml, adListener, maxVideoLength);
            // VAST and DAAST markup go to the same WebView renderer, which takes no
            // maxVideoLength.
            case VAST:
                return new WebViewVastAdRenderer(context, baseUrl, adMarkup, width, height, adFormat, adListener, isMraid, viewabilityTracker, slotHtml);
            case DAAST:
                return new WebViewVastAdRenderer(context, baseUrl, adMarkup, width, height, adFormat, adListener, isMraid, viewabilityTracker, slotHtml);
            default:
                break;
        }
        // Callers must handle null for any markup type that has no case above.
        return null;
    }
}
