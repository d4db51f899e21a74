/*
 * Stand-in for the OM SDK's (partner build, not served by the registry) ad events: only the members the
 * valvonex OM facades call, kept plain; there is no measurement script behind it.
 */
package com.iab.omid.library.vrtcal.adsession;

public final class AdEvents {

    private final AdSession adSession;
    private boolean loaded;
    private boolean impressionOccurred;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        return new AdEvents(adSession);
    }

    public void loaded() {
        loaded = true;
    }

    /**
     * Only sets a flag, unlike the OM SDK, which checks the session and owner.
     */
    public void impressionOccurred() {
        impressionOccurred = true;
    }
}
