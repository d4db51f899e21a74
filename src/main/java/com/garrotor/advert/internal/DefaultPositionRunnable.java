/*
 * Measures the ad view's position and stores it as the bridge's MRAID default position.
 * MRAIDBridge.updateDefaultPosition posts it through AdView.post, so the measurement runs later on
 * the view's message queue instead of inside the caller.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.mraidtypes.Position;

class DefaultPositionRunnable implements Runnable
{
    final MRAIDBridge bridge;
    final AdView view;
    
    DefaultPositionRunnable(MRAIDBridge bridge, AdView view) {
        super();
        
        this.bridge = bridge;
        this.view = view;
    }

    @Override
    public void run() {
        // getPositionForView may read visibleArea; updateDefaultPosition only posts this runnable
        // once that area is set.
        Position position = bridge.getPositionForView(view);
        
        bridge.setDefaultPosition(position);
        AdSdkLogger.logDebug("MRAID defaultPosition: " + bridge.defaultPosition.getX() + ", " + bridge.defaultPosition.getY() + "  " + bridge.defaultPosition.getWidth() + "x" + bridge.defaultPosition.getHeight());        
    }
}
