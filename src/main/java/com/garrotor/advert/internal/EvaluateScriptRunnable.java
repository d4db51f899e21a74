/*
 * Runs one MRAID script in the ad web view on the main thread by loading it as a javascript: URL.
 * It is skipped once the container reports that it is destroyed.
 */
package com.garrotor.advert.internal;

class EvaluateScriptRunnable implements Runnable
{
    final MRAIDBridge bridge;
    final String script;
    
    EvaluateScriptRunnable(MRAIDBridge bridge, String script) {
        super();
        
        this.bridge = bridge;
        this.script = script;
    }

    @Override
    public void run() {
        // The container field is read when this runs, so a web view swapped in through
        // setContainer after posting is the one used.
        if (!bridge.container.isDestroyed()) {
            bridge.container.loadUrl("javascript:" + script);
        }
    }
}
