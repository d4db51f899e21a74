/*
 * Wraps a VRVSDKJavascriptInterface and forwards each call to it with the same arguments, adding
 * no logic of its own. Every method carries @JavascriptInterface except handleDownload and
 * runShareIntent. From Android 4.2 on, a page's script can therefore reach every call except those
 * two, which remain callable only from Java.
 */
package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

import com.garrotor.advert.VRVSDKJavascriptInterface;

/**
 * The object the VRVSDK controller script reaches: it hands each call on to the bridge and marks the calls
 * JavaScript may make (all but the share steps the bridge runs itself).
 */
class LocationUpdateListener implements VRVSDKJavascriptInterface {

    /**
     * Receives every call; nothing is filtered, changed or checked here, so any argument checks
     * belong to the delegate.
     */
    private final VRVSDKJavascriptInterface delegate;

    LocationUpdateListener(VRVSDKJavascriptInterface delegate) {
        this.delegate = delegate;
    }

    /**
     * Methods called from JavaScript run on a WebView background thread, not the main thread, so
     * the delegate receives them on that thread too.
     */
    @Override
    @JavascriptInterface
    public void canOpen(String scheme, String callback) {
        delegate.canOpen(scheme, callback);
    }

    @Override
    @JavascriptInterface
    public void scheduleLocalNotification(String notificationText, String notificationDateString, String callback) {
        delegate.scheduleLocalNotification(notificationText, notificationDateString, callback);
    }

    @Override
    @JavascriptInterface
    public void setWindowTransparent(String callback) {
        delegate.setWindowTransparent(callback);
    }

    @Override
    @JavascriptInterface
    public void getMediaPlaybackRequiresUserAction(String callback) {
        delegate.getMediaPlaybackRequiresUserAction(callback);
    }

    @Override
    @JavascriptInterface
    public void setTouchIgnoreZones(String serializedTouchZones, String callback) {
        delegate.setTouchIgnoreZones(serializedTouchZones, callback);
    }

    @Override
    @JavascriptInterface
    public void sendScrollDataEvent(String callback) {
        delegate.sendScrollDataEvent(callback);
    }

    @Override
    @JavascriptInterface
    public void onScrollDataEvent(String scrollDataEvent) {
        delegate.onScrollDataEvent(scrollDataEvent);
    }

    @Override
    @JavascriptInterface
    public void getStyling(String callback) {
        delegate.getStyling(callback);
    }

    /**
     * The bounds, the attributes and the GUID all arrive from the script as strings and pass
     * through unparsed.
     */
    @Override
    @JavascriptInterface
    public void requestNewBounds(String currentBoundsStr, String currentAttrsStr, String currentGUIDstr) {
        delegate.requestNewBounds(currentBoundsStr, currentAttrsStr, currentGUIDstr);
    }

    @Override
    @JavascriptInterface
    public void subscribeScrollDataListener(String callback) {
        delegate.subscribeScrollDataListener(callback);
    }

    @Override
    @JavascriptInterface
    public void unsubscribeScrollDataListener(String callback) {
        delegate.unsubscribeScrollDataListener(callback);
    }

    @Override
    @JavascriptInterface
    public void subscribeDeviceAttributesListener(String callback) {
        delegate.subscribeDeviceAttributesListener(callback);
    }

    @Override
    @JavascriptInterface
    public void unsubscribeDeviceAttributesListener(String callback) {
        delegate.unsubscribeDeviceAttributesListener(callback);
    }

    @Override
    @JavascriptInterface
    public void getDeviceAttributes(String callback) {
        delegate.getDeviceAttributes(callback);
    }

    @Override
    @JavascriptInterface
    public void userLocation(String callback) {
        delegate.userLocation(callback);
    }

    /**
     * The only share step exposed to script; like every other call here, it only hands its
     * arguments on to the delegate.
     */
    @Override
    @JavascriptInterface
    public void share(String service, String text, String url, String imageUrl, String callback) {
        delegate.share(service, text, url, imageUrl, callback);
    }

    @Override
    public void handleDownload(String sharingService, String text, String url, String imageUrl, String callback) {
        delegate.handleDownload(sharingService, text, url, imageUrl, callback);
    }

    /**
     * Also unannotated, so it is hidden from the page's script in the same way as handleDownload.
     */
    @Override
    public void runShareIntent(String sharingService, String text, String url, String localImageUrl, String callback) {
        delegate.runShareIntent(sharingService, text, url, localImageUrl, callback);
    }
}
