// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vrtcal), which cannot be had here:
// only the members the Valvonex SDK calls; no measurement takes place.
package com.iab.omid.library.vrtcal;

import android.content.Context;

public final class Omid {

    private static boolean active = false;

    public static void activate(Context context) {
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
