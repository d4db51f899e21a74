// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had here: only the
// members the app and the PririLix adapters call. There is no AdMarvel ad server, so no ad fills.
package com.admarvel.android.ads;

import android.app.Activity;

import java.util.Map;

public class AdMarvelUtils {

    public enum SDKAdNetwork {
        ADMARVEL, MOPUB, GOOGLEPLAY, FACEBOOK, AMAZON, MILLENNIAL, INMOBI, HEYZAP, RHYTHM, PULSE3D, ADCOLONY
    }

    private static boolean initialized = false;

    public static void initialize(Activity activity, Map<SDKAdNetwork, String> networkKeys) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
