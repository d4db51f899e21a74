/*
 * Carries out an MRAID expand request on the main thread. It checks that the ad view is still
 * reachable and that the state allows expansion, then passes the string given to expand, possibly
 * null, to AdView.expand. The bridge moves to EXPANDED only when AdView.expand reports success.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.MRAIDBridge.AdType;
import com.garrotor.advert.internal.MRAIDBridge.InternalState;

class ExpandRunnable implements Runnable
{
    final MraidJavascriptBridge javascriptBridge;
    final String script;
    
    ExpandRunnable(MraidJavascriptBridge javascriptBridge, String script) {
        super();
        
        this.javascriptBridge = javascriptBridge;
        this.script = script;
    }

    @Override
    public void run() {
        if ( (javascriptBridge.bridge.adView == null) || (javascriptBridge.bridge.adView.get() == null) ) {
            return;
        }
        
        AdView adView = javascriptBridge.bridge.adView.get();
        
        // The negated test lets expansion go ahead only for an INLINE ad in DEFAULT, RESIZED or
        // WEBVIEW_DESTROYED state outside listing mode. For example, an interstitial, or an ad
        // already EXPANDED, is ignored without any error sent to the script.
        if (!((javascriptBridge.bridge.state == InternalState.LOADING) 
                || (javascriptBridge.bridge.state == InternalState.EXPANDED_WEBVIEW_LOADING)
                || (javascriptBridge.bridge.state == InternalState.EXPANDED) 
                || (javascriptBridge.bridge.state == InternalState.HIDDEN)
                || (javascriptBridge.bridge.placementType == AdType.INTERSTITIAL || javascriptBridge.bridge.placementType == AdType.SPLASH_AD)
                || adView.isListingMode())) { 
            if (adView.expand(script)) {    
                javascriptBridge.bridge.setStateAndNotify(InternalState.EXPANDED);
            }	
        }
    }
}
