// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.sdk.location;

public class LocationManager {

    private static final LocationManager instance = new LocationManager();
    private boolean updating = false;

    public static LocationManager getInstance() {
        return instance;
    }

    /** No engine here: updates are only marked as started. */
    public void startUpdatingLocation() {
        updating = true;
    }

    public void stopUpdatingLocation() {
        updating = false;
    }
}
