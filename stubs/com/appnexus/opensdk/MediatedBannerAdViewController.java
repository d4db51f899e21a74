// Stand-in for the AppNexus SDK (com.appnexus.opensdk), which cannot be had here: only the members
// the Verve AppNexus mediation adapter calls.
package com.appnexus.opensdk;

/** Told by a mediated banner whether it loaded. */
public class MediatedBannerAdViewController {

    private boolean loaded = false;
    private ResultCode failure = null;

    /**
     * Only recorded in this stub; AppNexus passes the result on to the ad view.
     */
    public void onAdLoaded() {
        loaded = true;
    }

    public void onAdFailed(ResultCode code) {
        failure = code;
    }
}
