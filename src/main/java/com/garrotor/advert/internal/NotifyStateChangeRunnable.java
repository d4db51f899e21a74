/*
 * Main-thread step behind MRAIDBridge.onStateChange. It converts the internal state to MRAIDState
 * when it runs, so EXPANDED_WEBVIEW_LOADING reaches the listener as EXPANDED.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.internal.MRAIDBridge.InternalState;

class NotifyStateChangeRunnable implements Runnable
{
    final MRAIDBridge bridge;
    final MRAIDListener listener;
    final InternalState state;
    
    NotifyStateChangeRunnable(MRAIDBridge bridge, MRAIDListener listener, InternalState state) {
        super();
        
        this.bridge = bridge;
        this.listener = listener;
        this.state = state;
    }

    @Override
    public void run() {
        listener.onStateChange(bridge.toMraidState(state));
    }
}
