/*
 * Given to each URL opener built in MraidJavascriptBridge.open. When an opener reports that the
 * user is leaving the app, the bridge posts the ad view's onLeaveApplication to the main thread.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.internal.urlhandling.UrlOpener.UrlOpenerListener;

class LeaveAppUrlOpenerListener implements UrlOpenerListener
{
    final MraidJavascriptBridge javascriptBridge;
    
    LeaveAppUrlOpenerListener(MraidJavascriptBridge javascriptBridge) {
        super();
        
        this.javascriptBridge = javascriptBridge;
    }

    @Override
    public void onLeaveApplication() {
        javascriptBridge.bridge.notifyLeaveApplication();
    }
}
