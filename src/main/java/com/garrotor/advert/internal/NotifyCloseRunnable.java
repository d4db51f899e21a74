/*
 * Main-thread step behind MRAIDBridge.notifyCloseListener. It converts the internal state to the
 * public MRAIDState when it runs, then passes it to the listener's onClose.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.internal.MRAIDBridge.InternalState;

class NotifyCloseRunnable implements Runnable
{
    final MRAIDBridge bridge;
    final MRAIDListener listener;
    final InternalState state;
    
    NotifyCloseRunnable(MRAIDBridge bridge, MRAIDListener listener, InternalState state) {
        super();
        
        this.bridge = bridge;
        this.listener = listener;
        this.state = state;
    }

    @Override
    public void run() {
        listener.onClose(bridge.toMraidState(state));
    }
}
