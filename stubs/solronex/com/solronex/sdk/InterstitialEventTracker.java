// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.sdk;

import java.util.HashMap;
import java.util.Map;

import solronex.com.solronex.CBInterstitialListener;

/** Keeps the listener of each shown interstitial, by ad unit. */
public class InterstitialEventTracker {

    private static final Map<String, CBInterstitialListener> listeners = new HashMap<>();

    public void register(String adUnit, CBInterstitialListener listener) {
        synchronized (listeners) {
            listeners.put(adUnit, listener);
        }
    }

    public static CBInterstitialListener get(String adUnit) {
        synchronized (listeners) {
            return listeners.get(adUnit);
        }
    }
}
