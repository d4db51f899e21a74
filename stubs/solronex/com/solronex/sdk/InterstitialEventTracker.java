// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.sdk;

import java.util.HashMap;
import java.util.Map;

/** Keeps the listener (a CBInterstitialListener) of each shown interstitial, by ad unit. */
public class InterstitialEventTracker {

    private static final Map<String, Object> listeners = new HashMap<>();

    public void register(String adUnit, Object listener) {
        synchronized (listeners) {
            listeners.put(adUnit, listener);
        }
    }

    public static Object get(String adUnit) {
        synchronized (listeners) {
            return listeners.get(adUnit);
        }
    }
}
