package com.garrotor.advert.internal;

import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.MRAIDBridge.AdType;
import com.garrotor.advert.internal.MRAIDBridge.InternalState;

/**
 * Checked on the main thread because the state may change between the JS call and this run.
 */
class ExpandRunnable implements Runnable
{
    final MraidJavascriptBridge outer;
    final String script;
    
    ExpandRunnable(MraidJavascriptBridge outer, String script) {
        super();
        
        this.outer = outer;
        this.script = script;
    }

    @Override
    public void run() {
        if ( (outer.bridge.adView == null) || (outer.bridge.adView.get() == null) ) {
            return;
        }
        
        AdView adView = outer.bridge.adView.get();
        
        // Expansion is refused while loading, already expanded or hidden, for full-screen
        // placements, and in listing mode. It moves to EXPANDED only if the view reports success.
        if (!((outer.bridge.state == InternalState.LOADING) 
                || (outer.bridge.state == InternalState.EXPANDED_WEBVIEW_LOADING)
                || (outer.bridge.state == InternalState.EXPANDED) 
                || (outer.bridge.state == InternalState.HIDDEN)
                || (outer.bridge.placementType == AdType.INTERSTITIAL || outer.bridge.placementType == AdType.SPLASH_AD)
                || adView.isListingMode())) { 
            if (adView.expand(script)) {    
                outer.bridge.setStateAndNotify(InternalState.EXPANDED);
            }	
        }
    }
}
