/*
 * Stand-in for the OM SDK's (partner build, not served by the registry) ad session: only the members the
 * valvonex OM facades call, kept plain; there is no measurement script behind it.
 */
package com.iab.omid.library.vrtcal.adsession;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class AdSession {

    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private final List<WeakReference<View>> friendlyObstructions = new ArrayList<>();
    private WeakReference<View> adView = new WeakReference<>(null);
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    /**
     * Skips the real OM SDK's check, which throws IllegalStateException if Omid was not activated
     * first.
     */
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        if (!finished) {
            adView = new WeakReference<>(view);
        }
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (!finished) {
            friendlyObstructions.add(new WeakReference<>(view));
        }
    }

    public void removeFriendlyObstruction(View view) {
        for (int i = friendlyObstructions.size() - 1; i >= 0; i--) {
            if (friendlyObstructions.get(i).get() == view) {
                friendlyObstructions.remove(i);
            }
        }
    }

    /**
     * Only sets a flag, while the real start begins measuring.
     */
    public void start() {
        if (!finished) {
            started = true;
        }
    }

    public void finish() {
        finished = true;
        adView.clear();
        friendlyObstructions.clear();
    }

    boolean isStarted() {
        return started && !finished;
    }

    AdSessionConfiguration getConfiguration() {
        return configuration;
    }
}
