/*
 * Main-thread step behind setOrientationProperties. It hands the listener the bridge's shared
 * orientation properties as they are when it runs, which may include a later update.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.internal.mraidtypes.OrientationPropertiesListener;

class OrientationChangeRunnable implements Runnable
{
    final MraidJavascriptBridge javascriptBridge;
    final OrientationPropertiesListener listener;
    
    OrientationChangeRunnable(MraidJavascriptBridge javascriptBridge, OrientationPropertiesListener listener) {
        super();
        
        this.javascriptBridge = javascriptBridge;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.orientationPropertiesChanges(javascriptBridge.bridge.getOrientationPropertiesObj());   
    }
}
