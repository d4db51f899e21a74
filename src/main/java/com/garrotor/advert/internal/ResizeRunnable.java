package com.garrotor.advert.internal;

import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.MRAIDBridge.InternalState;

/**
 * Moves to RESIZED only when the view reports that the webview was resized.
 */
class ResizeRunnable implements Runnable
{
    final MraidJavascriptBridge outer;
    final AdView view;
    
    ResizeRunnable(MraidJavascriptBridge outer, AdView view) {
        super();
        
        this.outer = outer;
        this.view = view;
    }

    @Override
    public void run() {
        if (view.resizeWebView()) {
            outer.bridge.setStateAndNotify(InternalState.RESIZED);
        }
    }
}
