// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.sdk.ads;

import solronex.com.solronex.sdk.logging.AdLog;

/** No ClearBid tracking server here: the events are only logged. */
public class AdTracker {

    public static void trackImpression(String adUnit, String requestId, String apiKey, String secretKey) {
        AdLog.log("AdTracker", "impression " + adUnit + " " + requestId);
    }

    public static void trackClick(String adUnit, String requestId, String apiKey, String secretKey) {
        AdLog.log("AdTracker", "click " + adUnit + " " + requestId);
    }
}
