// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.system.ble;

import android.content.Context;
import android.content.pm.PackageManager;

public class BleManager {

    private static final BleManager instance = new BleManager();
    private boolean scanning = false;

    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static BleManager getInstance() {
        return instance;
    }

    /** No beacon engine here: scanning is only marked as started. */
    public void startScanning() throws Exception {
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
    }
}
