package com.garrotor.advert.internal;

import com.garrotor.advert.internal.mraidtypes.OrientationPropertiesListener;

/**
 * Sends the bridge's current orientation properties to the listener on the main thread.
 */
class OrientationChangeRunnable implements Runnable
{
    final MraidJavascriptBridge outer;
    final OrientationPropertiesListener listener;
    
    OrientationChangeRunnable(MraidJavascriptBridge outer, OrientationPropertiesListener listener) {
        super();
        
        this.outer = outer;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.orientationPropertiesChanges(outer.bridge.getOrientationPropertiesObj());   
    }
}
