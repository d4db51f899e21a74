/*
 * Implements the calls the ad script makes through the interface exposed by MRAIDBridge, reading
 * and changing the shared MRAIDBridge fields. Most methods are synchronized on this object, so
 * script calls do not overlap with one another. Getters return JSON strings. Those that need data
 * computed by onReady return null and post an error event to the script when that data is missing.
 * Actions that touch views, such as expand, resize and state listeners, are posted to the main
 * thread, while failures are reported back through bridge.onError.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDJavascriptInterface;
import com.garrotor.advert.internal.MRAIDBridge.AdType;
import com.garrotor.advert.internal.MRAIDBridge.InternalState;
import com.garrotor.advert.internal.mraidtools.Dialogs;
import com.garrotor.advert.internal.mraidtypes.CalendarEvent;
import com.garrotor.advert.internal.mraidtypes.ExpandProperties;
import com.garrotor.advert.internal.mraidtypes.OrientationPropertiesListener;
import com.garrotor.advert.internal.mraidtypes.Position;
import com.garrotor.advert.internal.mraidtypes.ResizeProperties;
import com.garrotor.advert.internal.urlhandling.BrowserUrlOpener;
import com.garrotor.advert.internal.urlhandling.SMSUrlOpener;
import com.garrotor.advert.internal.urlhandling.TelUrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlHandler;
import com.garrotor.advert.internal.urlhandling.UrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlOpener.UrlOpenerListener;

import org.json.JSONException;

class MraidJavascriptBridge implements MRAIDJavascriptInterface
{
    final MRAIDBridge bridge;
    
    MraidJavascriptBridge(MRAIDBridge bridge) {
        super();
        
        this.bridge = bridge;
    }

    /* JS callable methods */
    @Override
    @JavascriptInterface
    public synchronized String getState() {
        // Uses the script's naming, so EXPANDED_WEBVIEW_LOADING and WEBVIEW_DESTROYED both read as
        // loading.
        String state;
        
        state = bridge.stateToString(bridge.state);
        AdSdkLogger.logDebug("MRAID getState: " + state);
        
        return state;
    }

    @Override
    @JavascriptInterface
    public String getVersion() {
        return "2.0";
    }
    
    @JavascriptInterface
    @Override
    public synchronized String getPlacementType() {		
        // Only INLINE gives "inline"; SPLASH_AD reports "interstitial" along with INTERSTITIAL.
        return bridge.placementType == AdType.INLINE ? "inline" : "interstitial";
    }
    
    @Override
    @JavascriptInterface
    public synchronized void useCustomClose(boolean useCustomClose) {		
        AdSdkLogger.logDebug("MRAID useCustomClose: " + useCustomClose);
        
        // The field is set before the handler runnable is posted, so the handler sees this value,
        // or a later one, when it runs.
        bridge.useCustomClose = useCustomClose;
        bridge.callHandlerUseCustomChanged();
    }
    
    @Override
    @JavascriptInterface
    public synchronized void expand() {
        // An expand without an argument passes null on to AdView.expand.
        expand(null);
    }
    
    @Override
    @JavascriptInterface
    public synchronized void expand(String url) {
        AdSdkLogger.logDebug("MRAID expand()");
        // Every check is deferred to ExpandRunnable on the main thread; this call itself never
        // reports an error.
        bridge.runOnMainThread(new ExpandRunnable(this, url));
    }
    
    @Override
    @JavascriptInterface
    public synchronized void resize() {
        AdSdkLogger.logDebug("MRAID resize()");
        
        if ( (bridge.adView == null) || (bridge.adView.get() == null) ) {
            return;
        }
        
        AdView adView = bridge.adView.get();
        
        // Proceeds only for an inline ad that is not LOADING or HIDDEN and not in listing mode;
        // other cases return silently.
        if (!((bridge.state == InternalState.LOADING) || 
                (bridge.state == InternalState.HIDDEN) ||
                (bridge.placementType == AdType.INTERSTITIAL || bridge.placementType == AdType.SPLASH_AD) ||
                adView.isListingMode())) {
    
            // Missing properties are checked before the expanded state, so an expanded ad without
            // resize properties reports the missing-properties error.
            if (bridge.resizeProperties == null) {
                bridge.onError("resize properties are not set", "resize");
            } else if (bridge.state == InternalState.EXPANDED || bridge.state == InternalState.EXPANDED_WEBVIEW_LOADING) {
                bridge.onError("Ad is in expanded state", "resize");
            } else {
                bridge.runOnMainThread(new ResizeRunnable(this, adView));
            }
        }
    }
    
    @Override
    @JavascriptInterface
    public synchronized void setResizeProperties(String resizePropertiesString) {
        AdSdkLogger.logDebug("MRAID setResizeProperties: " + (resizePropertiesString != null ? resizePropertiesString : ""));
        
        // Parses into a fresh object and assigns it only on success, so a failed parse keeps the
        // previous properties.
        ResizeProperties resizeProperties = new ResizeProperties();
        try {
            resizeProperties.parseFromJson(resizePropertiesString);
            bridge.resizeProperties = resizeProperties;
        } catch (Throwable e) {
            bridge.onError(e.getMessage(), "setResizeProperties");
        }
    }
    
    @Override
    @JavascriptInterface
    public synchronized String getResizeProperties() {
        String json = "";
        
        // Before any successful setResizeProperties, this posts an error and returns an empty
        // string.
        if (bridge.resizeProperties == null)
            bridge.onError("Resize properties has never been setted", "getResizeProperties");
        else {
            try {
                json = bridge.resizeProperties.getJson();
            } catch (JSONException e) {
                bridge.onError("generating json failed", "getExpandProperties");
            }
        }
        
        return json;
    }

    @Override
    @JavascriptInterface
    public synchronized void close() {
        AdSdkLogger.logDebug("MRAID close()");
        
        // Closing is ignored while LOADING or HIDDEN, and always for SPLASH_AD.
        if ( (bridge.state == InternalState.LOADING) || (bridge.state == InternalState.HIDDEN) || (bridge.placementType == AdType.SPLASH_AD)) {
            return;
        }	
        
        if (bridge.placementType == AdType.INTERSTITIAL) {			
            // The interstitial path posts the handler close, sets HIDDEN and sends its events,
            // then posts the listener's close. They run in that order on the main thread.
            bridge.callHandlerClose();
            
            bridge.setStateAndNotify(InternalState.HIDDEN);
            bridge.checkViewable();
            
            bridge.notifyCloseListener(InternalState.HIDDEN);
            
        } else {
            // An inline ad returns to DEFAULT only when it was in another state, such as EXPANDED
            // or RESIZED.
            if (bridge.state != InternalState.DEFAULT) {
                bridge.callHandlerClose();
                
                bridge.setStateAndNotify(InternalState.DEFAULT);

                bridge.notifyCloseListener(InternalState.DEFAULT);
            }
            
            // In every inline case, including one already in DEFAULT, the ad view's size is
            // reported again and viewability is rechecked.
            AdView adView = bridge.adView.get();
            if (adView != null) {
                bridge.onSizeChange(adView.getWidth(), adView.getHeight());		
                bridge.checkViewable();
            }
        }
    }

    @Override
    @JavascriptInterface
    public synchronized boolean isViewable() {
        return bridge.viewable;
    }
    
    @Override
    @JavascriptInterface
    public synchronized void open(String urlString) {
        AdSdkLogger.logDebug("MRAID open: " + urlString);
        // Without a context nothing is opened and no error is sent.
        Context context = bridge.findContext();
        if (context != null) {
            UrlHandler handler = new UrlHandler();		
            UrlOpenerListener listener = new LeaveAppUrlOpenerListener(this);	
    
            UrlOpener urlOpener;

            // The SMS, telephone and browser openers are registered in that order, each sharing a
            // listener that reports leaving the app.
            urlOpener = new SMSUrlOpener(context, listener);
            handler.addUrlOpener(urlOpener);

            urlOpener = new TelUrlOpener(context, listener);
            handler.addUrlOpener(urlOpener);

            urlOpener = new BrowserUrlOpener(context, listener);
            handler.addUrlOpener(urlOpener);	

            handler.handleUrl(urlString);
        }	
    }

    @Override
    @JavascriptInterface
    public synchronized void setExpandProperties(String expandPropertiesString) {
        AdSdkLogger.logDebug("MRAID setExpandProperties: " + (expandPropertiesString != null ? expandPropertiesString : ""));

        ExpandProperties expandProperties;
        try {
            // While LOADING, getExpandPropertiesObject has already posted one error before
            // throwing, so the script gets a second error event here.
            expandProperties = bridge.getExpandPropertiesObject();
        } catch (Exception e) {
            bridge.onError("called while ad is still in loading state",  
                    "setExpandProperties");
            return;
        }

        try {
            expandProperties.setUseCustomClose(null); //reset so that only a value given in this JSON is applied
            expandProperties.parseFromJson(expandPropertiesString);

            // A parsed useCustomClose goes through useCustomClose, so the bridge field and the
            // handler are updated together.
            Boolean bUseCustomClose = expandProperties.isUseCustomClose();
            if (bUseCustomClose != null) {
                useCustomClose(bUseCustomClose); //also notifies the handler
            }
        } catch (JSONException e) {
            bridge.onError("parsing properties failed",  
                    "setExpandProperties");
        }
    }

    @Override
    @JavascriptInterface
    public synchronized String getExpandProperties() {
        String json = "";

        AdSdkLogger.logDebug("MRAID getExpandProperties()");

        ExpandProperties expandProperties;
        try {
            // As with setExpandProperties, the LOADING case posts two error events.
            expandProperties = bridge.getExpandPropertiesObject();
        } catch (Exception e) {
            bridge.onError("called while ad is still in loading state",  
                    "getExpandProperties");
            return json;
        }

        try {
            json = expandProperties.getJson();
        } catch (JSONException e) {
            bridge.onError("parsing properties failed",  
                    "getExpandProperties");
        }

        return json;
    }

    @Override
    @JavascriptInterface
    public synchronized void setOrientationProperties(String orientationPropertiesString) {
        try {
            AdSdkLogger.logDebug("MRAID setOrientationProperties: " + (orientationPropertiesString != null ? orientationPropertiesString : ""));
            
            bridge.orientationProperties.resetToDefault(); //keep default values if new properties does not contains update for them
            
            bridge.orientationProperties.parseFromJson(orientationPropertiesString);
            
            // The listener is read when this is called and held by the runnable; the runnable
            // reads the properties when it runs.
            OrientationPropertiesListener orientationListener = bridge.orientationListener.get();
    
            if (orientationListener != null) {
                bridge.runOnMainThread(new OrientationChangeRunnable(this, orientationListener));
            }
        } catch (JSONException e) {
            bridge.onError("parsing properties failed",  
                    "setOrientationProperties");
        }
    }

    @Override
    @JavascriptInterface
    public synchronized String getOrientationProperties() {
        String json = "";

        try {
            json = bridge.orientationProperties.getJson();
        } catch (JSONException e) {
            bridge.onError("parsing properties failed",  
                    "getOrientationProperties");
        }

        return json;
    }
    
    @Override
    @JavascriptInterface
    public synchronized String getMaxSize() {
        // maxSize and screenSize are null until updateScreenSizes runs, and then the script gets
        // null plus an error event.
        if (bridge.maxSize == null) {
            bridge.onError("called before mraid is ready", "getMaxSize");
            return null;
        }
        
        AdSdkLogger.logDebug("MRAID getMaxSize(), return " + bridge.maxSize.getWidth() + "x" + bridge.maxSize.getHeight());
        
        String valueString = "";
        // A JSON failure is not reported and leaves an empty string.
        try {
            valueString = bridge.maxSize.toJson();
        } catch (JSONException e) {
        }
        
        return valueString;
    }
    
    @Override
    @JavascriptInterface
    public synchronized String getScreenSize() {
        if (bridge.screenSize == null) {
            bridge.onError("called before mraid is ready", "getScreenSize");
            return null;
        }
        
        AdSdkLogger.logDebug("MRAID getScreenSize(), return " + bridge.screenSize.getWidth() + "x" + bridge.screenSize.getHeight());
    
        String valueString = "";
        try {
            valueString = bridge.screenSize.toJson();
        } catch (JSONException e) {
        }
        
        return valueString;
    }
    
    @Override
    @JavascriptInterface
    public synchronized String getCurrentPosition() {
        String valueString = "";
        try {
            // Any JSON failure likewise leaves an empty string.
            Position position = bridge.getCurrentPositionObj();
            valueString = position != null ? position.getJson() : ""; //is null when the ad view is gone
        } catch (JSONException e) {
        }
            
        return valueString;
    }
    
    @Override
    @JavascriptInterface
    public synchronized String getDefaultPosition() {
        // defaultPosition stays null until DefaultPositionRunnable has run after onReady.
        if (bridge.defaultPosition == null) {
            bridge.onError("called before mraid is ready", "getDefaultPosition");
            return null;
        }
        
        String valueString = "";
        try {
            valueString = bridge.defaultPosition.getJson();
        } catch (JSONException e) {
        }
        
        return valueString;
    }

    /**
     * Adding and removing script event listeners needs no native work.
     */
    @Override
    @JavascriptInterface
    public void onAddEventListener() {
    }

    @Override
    @JavascriptInterface
    public void onRemoveEventListener() {
    }
    
    @Override
    @JavascriptInterface
    public synchronized boolean supports(String feature) {
        AdSdkLogger.logDebug("MRAID supports(" + (feature != null ? feature : "null") + ")");
        
        boolean result = false;
        // A null feature is reported as unsupported without asking DeviceSupport.
        if (feature != null) {		
            result = bridge.deviceSupport.isSupported(feature);
        }

        return result;
    }
    
    @Override
    @JavascriptInterface
    public synchronized void storePicture(String uri) {
        if (uri == null) {
            bridge.onError("URI is not defined", "storePicture");
            return;
        }
        
        Context context = bridge.findContext();
        if (context == null) {
            bridge.onError("ad view is not attached to window", "storePicture");
            return;
        }
        
        AdSdkLogger.logDebug("MRAID storePicture: " + uri);
        
        // Nothing is downloaded until the user confirms; StoragePictureListener then handles the
        // permission and the download.
        Dialogs.showConfirmationDialog(context, new StoragePictureListener(this, context, uri), "Add picture to gallery?", "Yes", "No");
    }
    
    @Override
    @JavascriptInterface
    public synchronized void createCalendarEvent(String json) {
        AdSdkLogger.logDebug("MRAID createCalendarEvent: " + (json != null ? json : "null"));
        
        // Checked before parsing, so a device without calendar support never parses the event.
        if (!bridge.deviceSupport.isCalendarSupported()) {
            this.bridge.onError("Calendar is not supported", "createCalendarEvent");
            return;
        }
        
        CalendarEvent calendarEvent = new CalendarEvent();
        
        try {
            calendarEvent.parseFromJson(json);
            Intent intent = calendarEvent.createCalendarIntent();
            
            // A missing context, a parse failure or a failed activity start is caught below and
            // reported with its message.
            bridge.findContext().startActivity(intent);
            bridge.notifyLeaveApplication();
        } catch (Throwable e) {
            bridge.onError(e.getMessage(), "createCalendarEvent");
        }
    }
    
    @Override
    @JavascriptInterface
    public synchronized void playVideo(String uri) {
        if (uri == null) {
            bridge.onError("URI is undefined", "playVideo");
            return;
        }
        
        AdSdkLogger.logDebug("MRAID playVideo: " + uri);
        
        try {
            // Asks any app that can view video to play the URI; if no context is found or the
            // activity cannot start, the generic video error is reported.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(uri), "video/*");
            
            bridge.findContext().startActivity(intent);	
            bridge.notifyLeaveApplication();
        } catch (Exception e) {
            bridge.onError("Video cannot be played", "playVideo");
        }
    }
}
