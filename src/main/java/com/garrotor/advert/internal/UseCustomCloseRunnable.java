/*
 * Main-thread step behind MRAIDBridge.callHandlerUseCustomChanged. It passes the handler the
 * bridge's useCustomClose value read when it runs, not the value at posting time.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.internal.MRAIDBridge.MraidHandler;

class UseCustomCloseRunnable implements Runnable
{
    final MRAIDBridge bridge;
    final MraidHandler handler;
    
    UseCustomCloseRunnable(MRAIDBridge bridge, MraidHandler handler) {
        super();
        
        this.bridge = bridge;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.onUseCustomCloseChanged(bridge.useCustomClose);    
    }
}
