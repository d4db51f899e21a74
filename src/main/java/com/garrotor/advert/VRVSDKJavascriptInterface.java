/*
 * Declares the calls an ad's VRVSDK script makes on the host. Most methods take a callback string
 * as their last argument; onScrollDataEvent and requestNewBounds take none. Sharing runs through
 * three methods: share, handleDownload and runShareIntent. Each takes a service, a text, a URL and
 * an image URL, and runShareIntent takes a local image URL. Listener subscriptions for scroll data
 * and device attributes come in subscribe and unsubscribe pairs.
 */
package com.garrotor.advert;

/**
 * The VRVSDK calls an ad makes from JavaScript (the vrvsdk object of the VRVSDK controller script),
 * and the share steps the bridge runs itself.
 */
public interface VRVSDKJavascriptInterface {
    void canOpen(String scheme, String callback);

    void scheduleLocalNotification(String notificationText, String notificationDateString, String callback);

    void setWindowTransparent(String callback);

    void getMediaPlaybackRequiresUserAction(String callback);

    void setTouchIgnoreZones(String serializedTouchZones, String callback);

    void sendScrollDataEvent(String callback);

    void onScrollDataEvent(String scrollDataEvent);

    void getStyling(String callback);

    /**
     * The current bounds, attributes and GUID all arrive as strings.
     */
    void requestNewBounds(String currentBoundsStr, String currentAttrsStr, String currentGUIDstr);

    void subscribeScrollDataListener(String callback);

    void unsubscribeScrollDataListener(String callback);

    void subscribeDeviceAttributesListener(String callback);

    void unsubscribeDeviceAttributesListener(String callback);

    void getDeviceAttributes(String callback);

    void userLocation(String callback);

    void share(String service, String text, String url, String imageUrl, String callback);

    void handleDownload(String sharingService, String text, String url, String imageUrl, String callback);

    void runShareIntent(String sharingService, String text, String url, String localImageUrl, String callback);
}
