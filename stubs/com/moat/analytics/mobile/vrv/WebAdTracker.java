// Stand-in for the Moat viewability analytics SDK (com.moat.analytics.mobile), which can't be had
// here: a web ad tracker that does not track.
package com.moat.analytics.mobile.vrv;

public class WebAdTracker {

    /**
     * @return false: nothing is tracked
     */
    public boolean track() {
        return false;
    }
}
