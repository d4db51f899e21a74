/*
 * Main-thread step behind the resize call. The ad view resizes the web view, and the bridge moves
 * to RESIZED only when that succeeds; on failure the state and script stay unchanged.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.MRAIDBridge.InternalState;

class ResizeRunnable implements Runnable
{
    final MraidJavascriptBridge javascriptBridge;
    final AdView view;
    
    ResizeRunnable(MraidJavascriptBridge javascriptBridge, AdView view) {
        super();
        
        this.javascriptBridge = javascriptBridge;
        this.view = view;
    }

    @Override
    public void run() {
        if (view.resizeWebView()) {
            javascriptBridge.bridge.setStateAndNotify(InternalState.RESIZED);
        }
    }
}
