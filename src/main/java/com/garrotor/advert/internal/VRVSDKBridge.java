/*
 * Connects an ad's web view to native Android features. A JavascriptBridge object is exposed to
 * page script so the page can ask whether a URL can be opened, schedule notifications, read volume
 * and scroll data, request new bounds or share content. Each answer goes back by loading a
 * javascript: URL that calls a vrvsdk function with the request's callback id. Most handlers post
 * their work to the main thread through runOnMainThread, and each value embedded in those URLs is
 * quoted by toJsString. The bridge keeps state that lasts across calls: a weak reference to the ad
 * view, the last scroll state, the scroll and device-attribute subscriber counts, the location
 * string, a download progress dialog, and a permission receiver that holds a pending share until
 * the storage-permission result arrives.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdView;
import com.garrotor.advert.Size;
import com.garrotor.advert.VRVSDKJavascriptInterface;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.internal.mraidtools.Dialogs;
import com.garrotor.advert.internal.mraidtools.DownloadImageTask;
import com.garrotor.advert.internal.mraidtools.ProgressUpdate;
import com.garrotor.advert.internal.vrvtypes.ResizeAttributes;
import com.garrotor.advert.internal.vrvtypes.ResizeBounds;
import com.garrotor.advert.permissions.Permission;
import com.garrotor.advert.permissions.PermissionHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance belongs to one AdWebView for its lifetime. The web view reference is final, while
 * the ad view is held only weakly so the bridge does not keep it reachable.
 */
public class VRVSDKBridge {

    /**
     * Starts as an empty reference so adViewRef.get() returns null instead of the field being
     * null. Handlers check get() on every use because the referent can be collected at any time.
     */
    WeakReference<AdView> adViewRef = new WeakReference<AdView>(null);
    /**
     * Raised and lowered by the subscribe and unsubscribe calls from the page. onScrollDataEvent
     * forwards scroll data to page listeners only while this is above zero.
     */
    long scrollSubscriberCount = 0;
    /**
     * Counts device-attribute subscriptions. The first subscription, made while the count is 0,
     * starts the volume observer. Volume events are forwarded only while the count is above zero.
     */
    long deviceAttributesSubscriberCount = 0;
    /**
     * JSON built by onScrollData from the latest geometry. sendScrollDataEvent returns it on
     * request and answers with an error while it is still null.
     */
    String lastScrollState = null;
    final AdWebView webView;
    /**
     * Handed unchanged to page script by userLocation; when it is null, the page gets an error
     * response instead.
     */
    String userLocation;
    final AudioVolumeObserverHelper audioVolumeObserver;
    /**
     * Set by handleDownload while an image for sharing downloads. Cleared by runShareIntent and
     * onAdViewDetached, so progress updates that arrive later find null and do nothing.
     */
    ProgressDialog progressDialog;
    /**
     * Non-null only between registerPermissionReceiver and unregisterPermissionReceiver, and only
     * on API 23 and above.
     */
    PendingShareReceiver permissionReceiver;

    /**
     * Name under which initJavascriptInterface exposes the interface object to page script.
     */
    private static final String jsInterfaceName = "inova_android_vrvsdk";
    /**
     * The volume observer and getDeviceAttributes both read this stream, so pushed and pulled
     * volumes agree.
     */
    private static final int audioStreamType = AudioManager.STREAM_MUSIC;
    /**
     * Built by the constructor as a LocationUpdateListener around a JavascriptBridge. The bridge's
     * own code calls onScrollDataEvent, handleDownload and runShareIntent through this field.
     */
    final VRVSDKJavascriptInterface javascriptInterface;


    /**
     * Stores the location string for later userLocation calls. The interface is not attached here:
     * initJavascriptInterface must run before page script can reach it.
     */
    public VRVSDKBridge(AdView adView, AdWebView childWebView, String location){
        adViewRef = new WeakReference<AdView>(adView);
        webView = childWebView;
        userLocation = location;
        audioVolumeObserver = new AudioVolumeObserverHelper();
        // The JavascriptBridge gets this bridge so its handlers can reach the web view, the ad
        // view reference and the shared counters.
        javascriptInterface = new LocationUpdateListener(new JavascriptBridge(this));
    }

    /**
     * Initialize the download permission broadcast receiver for the bridge and register it on the LocalBroadcastManager.
     * The receiver runs the callback code when the user has granted (or denied) the download permission.
     */
    final void registerPermissionReceiver(){
        // Skips registration below API 23. It also skips when a receiver is already registered, so
        // a second share before the result arrives reuses that receiver, and share then overwrites
        // the stored values.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionReceiver == null){
            permissionReceiver = new PendingShareReceiver(this) {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The default of 0 sends broadcasts that carry no request code straight to the
                    // unregister step below.
                    int requestCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);
                    // Only the share request code triggers a follow-up; any other result is
                    // ignored, though the receiver still unregisters afterwards.
                    if(requestCode == VerveSupportService.REQUEST_STORAGE_PERMISSIONS_SHARE_CODE){
                        boolean granted = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);
                        if(granted){
                            // Permission granted: the stored image is downloaded and shared
                            // together with the text and URL.
                            javascriptInterface.handleDownload(service, text, url, imageUrl, callbackId);
                        } else{
                            // Permission denied: text and URL are shared without the image, so the
                            // page still gets a reply for its callback id.
                            javascriptInterface.runShareIntent(service, text, url, null, callbackId);
                        }
                    }
                    // The receiver removes itself after the first broadcast it sees, whatever its
                    // request code, so the pending share is acted on at most once.
                    unregisterPermissionReceiver();
                }
            };
            // Registered on the application context
            Context appContext = getContext().getApplicationContext();
            // Both registration and unregistration use getInstance on the application context, and
            // the filter matches only the permission result action.
            LocalBroadcastManager.getInstance(appContext).registerReceiver(permissionReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
        }
    }

    /**
     * Unregister the reference on the broadcast receiver and set it to null.
     */
    final void unregisterPermissionReceiver(){
        // Uses the same API guard as registration; when no receiver is registered, the call does
        // nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionReceiver != null){
            Context appContext = getContext().getApplicationContext();
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(permissionReceiver);
            // Clearing the field lets the next share that needs permission register a fresh
            // receiver.
            permissionReceiver = null;
        }
    }

    /**
     * Returns the context of the ad view's parent rather than the web view's. It returns null when
     * the ad view has been collected or has no parent. share and handleDownload treat null as "not
     * attached to window", and handleDownload builds its progress dialog with this context.
     */
    final Context getAdViewContext(){
        if(adViewRef != null && adViewRef.get() != null){
            ViewParent parent = adViewRef.get().getParent();
            if(parent != null){
                return ((View)parent).getContext();
            }
        }
        return null;
    }

    /**
     * The web view's context, used for preferences, intents, audio, permission requests and the
     * broadcast manager.
     */
    final Context getContext(){
        return webView.getContext();
    }

    /**
     * Cancels a showing download dialog and drops the reference, so later download progress
     * updates see null and are ignored.
     */
    public void onAdViewDetached(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
        }
        progressDialog = null;
    }

    /**
     * Posted to the main thread because WebView methods must run there. When sizeToJson returns
     * null, fitToBounds is called with no argument.
     */
    public void sendFitToBounds(final Size emptyFitToPathSize){
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final String sizeString = VRVSDKBridgeResponseHelper.sizeToJson(emptyFitToPathSize);
                // Checked inside the runnable, because the web view may be destroyed between
                // posting and running.
                if(!webView.isDestroyed()){
                    if(sizeString == null){
                        webView.loadUrl("javascript:fitToBounds();");
                    } else{
                        webView.loadUrl(String.format("javascript:fitToBounds(%s);", sizeString));
                    }
                }
            }
        });
    }

    /**
     * Sends the outcome of a resize request back to the page, keyed by standardCallback.
     * requestNewBounds uses it for each of its failure replies.
     */
    public void sendBoundsRequestCallback(final boolean success, final String message, final ResizeBounds availableBounds, final String standardCallback){
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String boundsString = null;
                boolean isSuccess = success;
                String messageForReturn = message;
                if(availableBounds != null){
                    try {
                        // If the bounds cannot be serialized, the reply becomes a failure with a
                        // fixed message and no bounds, even when success was passed as true.
                        boundsString = availableBounds.getJson();
                    }
                    catch (JSONException e) {
                        boundsString = null;
                        isSuccess = false;
                        messageForReturn = "Could not parse available bounds.";
                    }
                }
                if(!webView.isDestroyed()){
                    // Message, bounds JSON and callback id each pass through toJsString. The
                    // bounds therefore arrive as a JSON string, not an object, and a null bounds
                    // value arrives as the quoted string "null".
                    webView.loadUrl(String.format("javascript:vrvsdk.executeRequestNewBoundsCallback(%s, %s, %s, %s);", isSuccess, toJsString(messageForReturn), toJsString(boundsString), toJsString(standardCallback)));
                }
            }
        });
    }

    /**
     * Rebuilds the cached scroll state from the ad's position and its scroll, window and screen
     * geometry, plus the keyboard flag. The cache is updated even when no page listener is
     * subscribed, so sendScrollDataEvent always has the newest data.
     */
    public void onScrollData(Point adPosInScroll,
                             Size scrollSize,
                             Size scrollViewSize,
                             Point adPosInWindow,
                             Point windowPosOnScreen,
                             Size windowSize,
                             boolean keyboardOpen){
        lastScrollState = VRVSDKBridgeResponseHelper.buildViewInfo(
                adPosInScroll,
                scrollSize,
                scrollViewSize,
                adPosInWindow,
                windowPosOnScreen,
                windowSize,
                keyboardOpen
        );
        // JavascriptBridge.onScrollDataEvent forwards the data only while scrollSubscriberCount is
        // above zero.
        javascriptInterface.onScrollDataEvent(lastScrollState);
    }

    @SuppressLint("AddJavascriptInterface")
    public void initJavascriptInterface(AdWebView childWebView){
        childWebView.addJavascriptInterface(javascriptInterface, jsInterfaceName);
    }

    /**
     * Expects a JSON array of objects, each with integer x, y, width and height. For example,
     * [{"x":0,"y":10,"width":50,"height":20}] yields one zone at (0,10) sized 50x20. Non-array
     * input or a missing key throws JSONException, which discards any zones parsed so far.
     */
    private List<AdTouchZone> parseTouchZones(String serializedZones) throws JSONException {
        List<AdTouchZone> parsedTouchZones = new ArrayList<AdTouchZone>();
        JSONArray touchZoneArr = new JSONArray(serializedZones);
        for(int i=0; i<touchZoneArr.length(); i++){
            JSONObject touchZoneJSON = touchZoneArr.getJSONObject(i);
            AdTouchZone adTouchZone = new AdTouchZone(
                    new Point(touchZoneJSON.getInt("x"), touchZoneJSON.getInt("y")),
                    new Size(touchZoneJSON.getInt("width"), touchZoneJSON.getInt("height"))
            );
            parsedTouchZones.add(adTouchZone);
        }
        return parsedTouchZones;
    }

    public void destroyAudioVolumeObserver(){
        audioVolumeObserver.stop(getContext());
    }

    /**
     * Keeps scheduled notifications in private preferences under ad_notifications, in the form
     * {"notifications":[{"notifText":...,"notifDate":...}]}. Each call first copies only stored
     * entries whose date is still in the future, then appends the new entry and writes the whole
     * list back.
     */
    final void storeLocalNotification(String notificationText, String notificationDateString) {

        JSONArray newNotificationsArr = new JSONArray();
        Context context = getContext();
        SharedPreferences verSpref = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);

        // get previously stored notification and delete expired notifications
        if(verSpref.contains("ad_notifications")) {
            // The empty default is never used, because the contains check above guarantees a
            // stored value.
            String storedNotifications = verSpref.getString("ad_notifications", "");
            try {
                Date nowDate = new Date();
                // delete expired notifications
                JSONObject storedNotificationsJSON = new JSONObject(storedNotifications);
                JSONArray storedNotificationsArr = storedNotificationsJSON.getJSONArray("notifications");
                for(int i=0; i<storedNotificationsArr.length(); i++){
                    JSONObject storedNotification = storedNotificationsArr.getJSONObject(i);
                    String dateStr = storedNotification.getString("notifDate");
                    Date storedNotifDate = Utils.parseLocalNotificationDate(dateStr);
                    // Entries whose date fails to parse, or is now or earlier, are dropped. For
                    // example, a stored date one minute ahead is kept and one a minute ago is not.
                    if(storedNotifDate!=null && storedNotifDate.getTime() > nowDate.getTime()){
                        // Add notification date still valid
                        newNotificationsArr.put(storedNotification);
                    }
                }
            } catch (Exception e) {
                // Corrupt stored JSON stops the loop here. Entries copied before the error stay in
                // the new list; the rest are not carried over when the list is rewritten below.
                AdSdkLogger.logDebug("VRVSDKBridge - storeLocalNotificationToPref: " + e.getMessage());
            }
        }

        // add new notification and save to shared preferences
        try {
            JSONObject newNotification = new JSONObject();
            newNotification.put("notifText", notificationText);
            // The date is stored as the raw string received, the same form
            // parseLocalNotificationDate reads on the next call.
            newNotification.put("notifDate",notificationDateString);
            newNotificationsArr.put(newNotification);
            JSONObject toStoreJSON = new JSONObject();
            toStoreJSON.put("notifications", newNotificationsArr);
            // apply writes asynchronously, so the method returns before the preferences reach
            // storage.
            verSpref.edit().putString("ad_notifications", toStoreJSON.toString()).apply();
        } catch (JSONException e) {
            AdSdkLogger.logDebug("VRVSDKBridge - storeLocalNotificationToPref: " + e.getMessage());
        }
    }

    /**
     * Runs a Runnable on the main thread.
     * @param action Runnable to be executed.
     */
    private void runOnMainThread(Runnable action){
        // Creates a new Handler on the main looper for each call. The action is queued even when
        // the caller is already on the main thread, so callers return before it runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(action);
    }

    /**
     * Encodes a value as a quoted JavaScript string literal for use in a javascript: URL.
     * @param value Value to encode.
     * @return Quoted string literal.
     */
    private static String toJsString(String value){
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    /**
     * Special BroadcastReceiver for the {@link VRVSDKBridge} that stores the values needed to process a
     *  share request when the user has granted (or denied) the download permission.
     */
    abstract static class PendingShareReceiver extends DownloadPermissionReceiver{

        /**
         * These fields hold the pending share's arguments. share sets them right after registering
         * the receiver, and onReceive reads them.
         */
        protected String service;
        protected String text;
        protected String imageUrl;
        protected String callbackId;

        /**
         * The anonymous receiver in registerPermissionReceiver calls through its enclosing bridge
         * instance, not through this field.
         */
        final VRVSDKBridge bridge;

        PendingShareReceiver(VRVSDKBridge bridge) {
            this.bridge = bridge;
        }

        public void setService(String service) {
            this.service = service;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setCallbackId(String callbackId) {
            this.callbackId = callbackId;
        }
    }

    static class JavascriptBridge implements VRVSDKJavascriptInterface {

        final VRVSDKBridge bridge;

        JavascriptBridge(VRVSDKBridge bridge){
            this.bridge = bridge;
        }

        /**
         * Calls vrvsdk.executeStandardCallback(result, callbackId) in the page, with both values
         * as quoted strings. A destroyed view, an empty callback id or a null result is only
         * logged. Tabs and newlines are replaced by spaces after formatting, and any
         * NullPointerException is logged and swallowed.
         */
        final void runCallbackFunction(String result, String standardCallback){
            try {
                if(!bridge.webView.isDestroyed() && !TextUtils.isEmpty(standardCallback) && result != null){
                    AdSdkLogger.logDebug("VRVSDK executeCallback - result:" + result);
                    bridge.webView.loadUrl(String.format("javascript:vrvsdk.executeStandardCallback(%s,%s);", toJsString(result), toJsString(standardCallback))
                            .replace('\t', ' ').replace('\n', ' '));
                } else{
                    AdSdkLogger.logDebug("VRVSDK executeStandardCallback - container destroyed or callback not set");
                }
            } catch (NullPointerException error) {
                AdSdkLogger.logDebug("VRVSDK executeStandardCallback - prevented crash.");
            }
        }

        /**
         * Same pattern as runCallbackFunction, but calls vrvsdk.executeScrollEventListeners with
         * the scroll JSON as a quoted string and no callback id.
         */
        final void runScrollEventListenerFunction(String result){
            try {
                if(!bridge.webView.isDestroyed() && result != null){
                    AdSdkLogger.logDebug("VRVSDK executeListener - result:" + result);
                    bridge.webView.loadUrl(String.format("javascript:vrvsdk.executeScrollEventListeners(%s);", toJsString(result))
                            .replace('\t', ' ').replace('\n', ' '));
                } else{
                    AdSdkLogger.logDebug("VRVSDK executeListener - container destroyed or callback not set");
                }
            } catch (NullPointerException error) {
                AdSdkLogger.logDebug("VRVSDK executeStandardCallback - prevented crash.");
            }
        }

        /**
         * Same pattern, delivering volume JSON to vrvsdk.executeDeviceAttributesListeners.
         */
        final void runDeviceAttributesListenerFunction(String result){
            try {
                if(!bridge.webView.isDestroyed() && result != null){
                    AdSdkLogger.logDebug("VRVSDK executeListener - result:" + result);
                    bridge.webView.loadUrl(String.format("javascript:vrvsdk.executeDeviceAttributesListeners(%s);", toJsString(result))
                            .replace('\t', ' ').replace('\n', ' '));
                } else{
                    AdSdkLogger.logDebug("VRVSDK executeListener - container destroyed or callback not set");
                }
            } catch (NullPointerException error) {
                AdSdkLogger.logDebug("VRVSDK executeStandardCallback - prevented crash.");
            }
        }

        @Override
        @JavascriptInterface
        public void canOpen(final String scheme, final String callback){
            AdSdkLogger.logDebug("VRVSDK canOpen - url:" + scheme);
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(scheme)) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));

                        boolean canOpen = Utils.isIntentAvailable(bridge.getContext(), intent);
                        runCallbackFunction(VRVSDKBridgeResponseHelper.resultResponse(canOpen), callback);
                    } else {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("Invalid Scheme/URL."), callback);
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void scheduleLocalNotification(final String notificationText, final String notificationDateString, final String callback){
            AdSdkLogger.logDebug("VRVSDK scheduleLocalNotification - text:" + notificationText + ", date:" + notificationDateString);
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(TextUtils.isEmpty(notificationText)){
                        runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("Notification text missing."), callback);
                    } else{
                        Date notificationDate = Utils.parseLocalNotificationDate(notificationDateString);
                        if(notificationDate == null){
                            runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("Notification date missing or invalid."), callback);
                        }else{
                            // Keep the notification in shared preferences
                            bridge.storeLocalNotification(notificationText, notificationDateString);
                            Utils.scheduleLocalNotification(bridge.getContext(), notificationText, notificationDate);
                            runCallbackFunction(VRVSDKBridgeResponseHelper.successResponse(), callback);
                        }
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void setWindowTransparent(final String callback){
            AdSdkLogger.logDebug("VRVSDK setViewTransparent");
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(bridge.adViewRef != null && bridge.adViewRef.get() != null){
                        bridge.adViewRef.get().setBackgroundTransparent();
                        runCallbackFunction(VRVSDKBridgeResponseHelper.successResponse(), callback);
                    } else {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("No instance of adView."), callback);
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void getMediaPlaybackRequiresUserAction(final String callback){
            AdSdkLogger.logDebug("VRVSDK getMediaPlaybackRequiresUserAction");
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(bridge.adViewRef != null && bridge.adViewRef.get() != null){
                        boolean mediaPlaybackRequiresUserAction = bridge.adViewRef.get().getMediaPlaybackRequiresUserAction();
                        runCallbackFunction(VRVSDKBridgeResponseHelper.resultResponse(mediaPlaybackRequiresUserAction), callback);
                    } else{
                        VRVSDKBridgeResponseHelper.errorResponse("No instance of adView");
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void setTouchIgnoreZones(final String serializedTouchZones, final String callback){
            AdSdkLogger.logDebug("VRVSDK setTouchIgnoreZones");
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(bridge.adViewRef != null && bridge.adViewRef.get() != null){
                        try {
                            bridge.adViewRef.get().setTouchIgnoreZones(bridge.parseTouchZones(serializedTouchZones));
                            runCallbackFunction(VRVSDKBridgeResponseHelper.resultResponse(true), callback);
                        } catch (JSONException e) {
                            // On a parse error, the zones are reset to an empty list rather than
                            // kept as before, and the parser's message is returned with result
                            // false.
                            bridge.adViewRef.get().setTouchIgnoreZones(new ArrayList<AdTouchZone>());
                            runCallbackFunction(VRVSDKBridgeResponseHelper.errorResultResponse(e.getMessage(), false), callback);
                        }
                    } else {
                        VRVSDKBridgeResponseHelper.errorResponse("No instance of adView");
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void sendScrollDataEvent(final String callback){
            AdSdkLogger.logDebug("VRVSDK sendScrollDataEvent");
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(bridge.lastScrollState != null){
                        runCallbackFunction(bridge.lastScrollState, callback);
                    } else{
                        runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("No last scroll state."), callback);
                    }
                }
            });
        }

        @Override
        public void onScrollDataEvent(final String scrollDataEvent){
            if(bridge.scrollSubscriberCount > 0){
                bridge.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        runScrollEventListenerFunction(scrollDataEvent);
                    }
                });
            }
        }

        @Override
        @JavascriptInterface
        public void getStyling(final String callback){
            AdSdkLogger.logDebug("VRVSDK getStyling");
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(bridge.adViewRef != null && bridge.adViewRef.get() != null){
                        if(bridge.adViewRef.get().isStylingMetadataSet()){
                            runCallbackFunction(VRVSDKBridgeResponseHelper.stylingResponse(bridge.adViewRef.get().getStylingMetadata()), callback);
                        } else { runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("No style metadata set."), callback);}
                    } else { runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("No instance."), callback); }
                }
            });
        }

        // Parses the requested bounds and attributes and hands them to the ad resize callback
        @Override
        @JavascriptInterface
        public void requestNewBounds(String currentBoundsStr, String currentAttrsStr, String currentGUIDstr){
            // Unlike most handlers, this runs on the calling thread. Only the failure replies sent
            // through sendBoundsRequestCallback are posted to the main thread.
            AdSdkLogger.logDebug("VRVSDK requestNewBounds");
            // With an empty callback id the call ends silently, since every reply is keyed by that
            // id.
            if(!TextUtils.isEmpty(currentGUIDstr)){
                if(bridge.adViewRef != null && bridge.adViewRef.get() != null){
                    if(!(bridge.adViewRef.get().isAdResizeCallbackSet())){
                        bridge.sendBoundsRequestCallback(false, "AdResizeCallback not set.", null, currentGUIDstr);
                    } else{
                        ResizeBounds currentBounds = new ResizeBounds();
                        ResizeAttributes resizeAttributes = new ResizeAttributes();
                        try{
                            currentBounds.parseFromJson(currentBoundsStr);
                            resizeAttributes.parseFromJson(currentAttrsStr);
                        } catch (Throwable jsError){
                            bridge.sendBoundsRequestCallback(false, "Could not parse bounds or attributes.", null, currentGUIDstr);
                            return;
                        }
                        // No reply is sent on this path. The callback id goes to
                        // invokeAdResizeCallback together with the bounds and the animation flag.
                        bridge.adViewRef.get().invokeAdResizeCallback(currentBounds, resizeAttributes.isResizeAnimation(), currentGUIDstr);;
                    }
                }
                else{
                    bridge.sendBoundsRequestCallback(false, "AdView instance lost.", null, currentGUIDstr);
                }
            }
        }

        @Override
        @JavascriptInterface
        public void subscribeScrollDataListener(final String callback){
            AdSdkLogger.logDebug("VRVSDK onSubscribeScrollDataListener");
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    runCallbackFunction(VRVSDKBridgeResponseHelper.successResponse(), callback);
                }
            });
            bridge.scrollSubscriberCount++;
        }

        @Override
        @JavascriptInterface
        public void unsubscribeScrollDataListener(final String callback){
            AdSdkLogger.logDebug("VRVSDK onUnsubscribeScrollDataListener");
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    runCallbackFunction(VRVSDKBridgeResponseHelper.successResponse(), callback);
                }
            });
            bridge.scrollSubscriberCount--;
            // Also stops the volume observer whenever the device-attribute count is zero at this
            // point.
            if(bridge.deviceAttributesSubscriberCount == 0){
                bridge.audioVolumeObserver.stop(bridge.getContext());
            }
        }

        @Override
        @JavascriptInterface
        public void subscribeDeviceAttributesListener(final String callback){
            AdSdkLogger.logDebug("VRVSDK subscribeDeviceAttributesListener");
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    runCallbackFunction(VRVSDKBridgeResponseHelper.successResponse(), callback);
                }
            });
            // Only a subscription made while the count is 0 starts the observer. Later ones just
            // raise the count, so one observer serves all subscribers.
            if(bridge.deviceAttributesSubscriberCount == 0){
                bridge.audioVolumeObserver.start(bridge.getContext(), audioStreamType, new AudioVolumeObserverHelper.onAudioVolumeChanged() {
                    @Override
                    public void onVolumeChanged(int streamType, final float newVolume) {
                        bridge.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread, because the count may have
                                // reached zero between the volume change and this runnable.
                                if(bridge.deviceAttributesSubscriberCount > 0){
                                    runDeviceAttributesListenerFunction(VRVSDKBridgeResponseHelper.volumeResponse(newVolume));
                                }
                            }
                        });
                    }
                });
            }
            bridge.deviceAttributesSubscriberCount++;
        }

        @Override
        @JavascriptInterface
        public void unsubscribeDeviceAttributesListener(final String callback){
            AdSdkLogger.logDebug("VRVSDK unsubscribeDeviceAttributesListener");
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    runCallbackFunction(VRVSDKBridgeResponseHelper.successResponse(), callback);
                }
            });
            // Only lowers the count. Once it reaches zero, volume changes still reach the observer
            // callback but are dropped by its count check.
            bridge.deviceAttributesSubscriberCount--;
        }

        @Override
        @JavascriptInterface
        public void getDeviceAttributes(final String callback){
            AdSdkLogger.logDebug("VRVSDK getDeviceAttributes");
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        float currentVolume = AudioVolumeObserverHelper.getMediaVolume(bridge.getContext(), audioStreamType);
                        runCallbackFunction(VRVSDKBridgeResponseHelper.volumeAttributesResponse(currentVolume), callback);
                    } catch (AudioVolumeObserverHelper.AudioVolumeException e) {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse(e.getErrorString()), callback);
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void userLocation(final String callback){
            AdSdkLogger.logDebug("VRVSDK userLocation");
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(bridge.userLocation != null){
                        runCallbackFunction(bridge.userLocation, callback);
                    } else {
                        runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("No location available."), callback);
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void share(final String service, final String text, final String url, final String imageUrl, final String callback){

            AdSdkLogger.logDebug("VRVSDK share - service:" + service + ", text:" + text + ", url:" + url + ", imageUrl:" + imageUrl);
            bridge.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(TextUtils.isEmpty(text) && TextUtils.isEmpty(url) && TextUtils.isEmpty(imageUrl)){
                        runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("No data to share."), callback);
                        return;
                    }
                    else if(TextUtils.isEmpty(imageUrl)){
                        runShareIntent(service, text, url, null, callback);
                        return;
                    }
                    else{
                        Context adContext = bridge.getAdViewContext();
                        if(adContext == null){
                            runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("AdView is not attached to window."), callback);
                            return;
                        }
                        else{
                            // Defaults to needing permission on API 23 and above.
                            // handleStoragePermission overrides this default when it returns
                            // normally; the catch below restores it if the call throws.
                            boolean permissionNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                            try{
                                permissionNeeded = VerveAdSDK.instance().handleStoragePermission();
                            }
                            catch(Exception error){
                                // keep the default based on the API level
                                permissionNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                            }
                            // Downloads right away when permission is held or not required.
                            // Otherwise the share arguments are parked on the receiver and
                            // permission is requested, and the result arrives as the local
                            // broadcast handled in registerPermissionReceiver.
                            if(PermissionHelper.hasStoragePermission(adContext)
                                    || !permissionNeeded){
                                handleDownload(service, text, url, imageUrl, callback);
                                return;
                            } else{
                                // Must come before the setters, because this call creates the
                                // receiver they write to.
                                bridge.registerPermissionReceiver();
                                bridge.permissionReceiver.setService(service);
                                bridge.permissionReceiver.setText(text);
                                bridge.permissionReceiver.setUrl(url);
                                bridge.permissionReceiver.setImageUrl(imageUrl);
                                bridge.permissionReceiver.setCallbackId(callback);
                                PermissionHelper.requestPermission(bridge.getContext().getApplicationContext(), Permission.WRITE_STORAGE, VerveSupportService.REQUEST_STORAGE_PERMISSIONS_SHARE_CODE);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void handleDownload(final String sharingService, final String text, final String url, String imageUrl, final String callback){
            File downloadFile = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            final DownloadImageTask imageTask = new DownloadImageTask(imageUrl, downloadFile , new DownloadImageTask.DownloadImageTaskListener() {
                @Override
                public void failed(String errorString) {
                    AdSdkLogger.logDebug("VRVSDK share - image download failed.");
                    runShareIntent(sharingService, text, url, null, callback);
                }

                @Override
                public void successful(String imageLocationString) {
                    AdSdkLogger.logDebug("VRVSDK share - image download successful.");
                    runShareIntent(sharingService, text, url, imageLocationString, callback);
                }

                @Override
                public void progressUpdate(ProgressUpdate progressUpdate) {
                    if(bridge.progressDialog != null && bridge.progressDialog.isShowing()){
                        double progress = progressUpdate.getCurrent();
                        double maxProgress = progressUpdate.getTotalLength();
                        // A negative current or total value switches the dialog to indeterminate
                        // mode.
                        if(progress < 0 || maxProgress < 0){
                            bridge.progressDialog.setIndeterminate(true);
                        }
                        else{
                            // Current is capped at total and scaled to 0–100; for example, 300 of
                            // 1200 gives 300/1200*100 = 25. A total of 0 gives 0/0 = NaN, which
                            // the int cast turns into 0.
                            int progressInt = (int)(Math.min(progress, maxProgress)/maxProgress*100);
                            bridge.progressDialog.setIndeterminate(false);
                            bridge.progressDialog.setProgress(progressInt);
                            bridge.progressDialog.setMax(100);
                        }
                    }
                }
            });
            Context context = bridge.getAdViewContext();
            // Checked after the task is built but before it starts, so an unattached ad view gets
            // an error reply and no download runs.
            if(context == null){
                runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("AdView is not attached to window."), callback);
                return;
            }
            bridge.progressDialog = Dialogs.createProgressDialog(context,
                    new Dialogs.ProgressDialogListener() {
                        @Override
                        public void onCancel() {
                            AdSdkLogger.logDebug("VRVSDK share - image download canceled.");
                            imageTask.cancel(false);
                        }
                    },
                    "Preparing content. Please wait...", "Cancel");
            // Shown before execute so that progress updates find the dialog showing; updates that
            // arrive while it is not showing are ignored.
            bridge.progressDialog.show();
            imageTask.execute();
        }

        @Override
        public void runShareIntent(final String sharingService, final String text, final String url, String localImageUrl, final String callback){
            // Clears any download dialog first, since this method is where both download outcomes
            // and the permission-denied path end.
            if(bridge.progressDialog != null && bridge.progressDialog.isShowing()){
                bridge.progressDialog.dismiss();
            }
            bridge.progressDialog = null;
            Intent shareIntent;
            if("text".equalsIgnoreCase(sharingService)){
                shareIntent = ShareIntents.createTextIntent(bridge.getContext(), text, url, localImageUrl);
            } else if("mail".equalsIgnoreCase(sharingService)){
                shareIntent = ShareIntents.createMailIntent(bridge.getContext(), text, url, localImageUrl);
            } else if("twitter".equalsIgnoreCase(sharingService)){
                shareIntent = ShareIntents.createTwitterIntent(bridge.getContext(), text, url, localImageUrl);
            } else if("facebook".equalsIgnoreCase(sharingService)){
                shareIntent = ShareIntents.createFacebookIntent(bridge.getContext(), url, localImageUrl);
            } else if(sharingService != null){
                // Unknown sharing service.
                runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("Service unknown."), callback);
                return;
            } else{
                shareIntent = ShareIntents.createGenericIntent(bridge.getContext(), text, url, localImageUrl);
            }
            try{
                // Started from the web view's context. Any exception, such as no activity able to
                // handle the intent, becomes a "Service unavailable." reply.
                bridge.getContext().startActivity(shareIntent);
                runCallbackFunction(VRVSDKBridgeResponseHelper.successResponse(), callback);
            }catch(Exception error){
                runCallbackFunction(VRVSDKBridgeResponseHelper.errorResponse("Service unavailable."), callback);
            }
        }
    }
}
