// Stand-in for the Amazon Publisher Services SDK (com.amazon.device.ads), which cannot be had here:
// only the members the app calls. There is no bid server, so every bid request fails.
package com.amazon.device.ads;

public class DTBAdResponse {
    public String getMoPubKeywords() {
        // Always empty in this stub; the SDK gives the winning bid's keywords.
        return "";
    }
}
