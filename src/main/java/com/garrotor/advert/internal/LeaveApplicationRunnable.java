/*
 * Main-thread step behind MRAIDBridge.notifyLeaveApplication: it tells the ad view that the user
 * is leaving the app, and does nothing if the weakly held view has been collected.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.AdView;

class LeaveApplicationRunnable implements Runnable
{
    final MRAIDBridge bridge;
    
    LeaveApplicationRunnable(MRAIDBridge bridge) {
        super();
        
        this.bridge = bridge;
    }

    @Override
    public void run() {
        AdView adView = bridge.adView.get();
        if (adView != null) {
            adView.onLeaveApplication();
        }
    }
}
