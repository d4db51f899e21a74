/*
 * Abstract base with empty default callbacks, so each subclass overrides only the events it needs;
 * instances are registered per ad ID in ListenerRegistry, whose notify methods invoke them on the
 * caller's thread.
 */
package com.valvonex.sdk.mraid;

import android.app.Activity;
import android.graphics.Rect;

/**
 * A listener for ad events, registered by ad ID with ListenerRegistry.
 */
public abstract class AdEventListener {
    public void onOrientationRulesChanged(boolean allowOrientationChange, String forceOrientation) {}
    public void onActivityStackPush(Activity activity) {}
    public void onActivityStackPop(Activity activity) {}
    public void onExpandedAdCollapsedByUser() {}
    public void onExpandedAdCollapsedByAd() {}
    public void onAdDismissedByAd() {}
    public void onAdDismissedByApp() {}
    public void onAdViewVisibilityUpdated(final Rect rect) {}
    public void onHelperActivityFinished() {}
    public void onShouldPauseBannerRefresh() {}
    public void onShouldResumeBannerRefresh() {}
}
