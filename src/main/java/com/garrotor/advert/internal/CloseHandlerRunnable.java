/*
 * Posted to the main thread by MRAIDBridge.callHandlerClose. When run, it reads the bridge's weak
 * handler and ad view references at that moment and tells each one still reachable that the ad
 * closed, handler first.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.MRAIDBridge.MraidHandler;

class CloseHandlerRunnable implements Runnable
{
    final MRAIDBridge bridge;
    
    CloseHandlerRunnable(MRAIDBridge bridge) {
        super();
        
        this.bridge = bridge;
    }

    @Override
    public void run() {
        MraidHandler mraidHandler = bridge.mraidHandler.get();
        if (mraidHandler != null) {
            mraidHandler.onClose();
        }
        
        AdView adView = bridge.adView.get();
        if (adView != null) {
            adView.onMraidClose();
        }
    }
}
