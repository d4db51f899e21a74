package com.garrotor.advert.internal;

import com.garrotor.advert.internal.urlhandling.UrlOpener.UrlOpenerListener;

/**
 * Passes leave-application events from URL openers on to the bridge.
 */
class LeaveAppUrlOpenerListener implements UrlOpenerListener
{
    final MraidJavascriptBridge outer;
    
    LeaveAppUrlOpenerListener(MraidJavascriptBridge outer) {
        super();
        
        this.outer = outer;
    }

    @Override
    public void onLeaveApplication() {
        outer.bridge.notifyLeaveApplication();
    }
}
