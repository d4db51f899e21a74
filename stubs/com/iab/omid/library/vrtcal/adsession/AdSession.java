// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vrtcal), which cannot be had here:
// only the members the Valvonex SDK calls; no measurement takes place.
package com.iab.omid.library.vrtcal.adsession;

import android.view.View;

public final class AdSession {

    private AdSession() {
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession();
    }

    public void registerAdView(View adView) {
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
    }

    public void removeFriendlyObstruction(View view) {
    }

    public void start() {
    }

    public void finish() {
    }
}
