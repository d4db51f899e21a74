// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.sdk;

import android.os.Handler;
import android.os.Looper;

/** Hands iBeacon scan results to the listener on the given looper. */
public class IBeaconScanHandler extends Handler {

    private IBeaconScanListener listener;

    public IBeaconScanHandler(IBeaconScanListener listener, Looper looper) {
        super(looper != null ? looper : Looper.getMainLooper());
        this.listener = listener;
    }

    public void release() {
        listener = null;
        removeCallbacksAndMessages(null);
    }
}
