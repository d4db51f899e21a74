/*
 * Stand-in for the OM SDK's (partner build, not served by the registry) activation: only the members the
 * valvonex OM facades call, kept plain; there is no measurement script behind it.
 */
package com.iab.omid.library.vrtcal;

import android.content.Context;

public final class Omid {

    private static volatile boolean active;

    private Omid() {
    }

    public static boolean activate(Context context) {
        active = context != null;
        return active;
    }

    public static boolean isActive() {
        return active;
    }
}
