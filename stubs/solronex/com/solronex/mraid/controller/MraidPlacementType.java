// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.mraid.controller;

public enum MraidPlacementType {
    INLINE, INTERSTITIAL
}
