/*
 * Maps each screen kind to the AdActivityBase subclass that runs it, and createDelegate builds a
 * new instance of that class by reflection on every call.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.internal.webvideo.FullscreenVideoActivity;

/**
 * The screens that {@link com.garrotor.advert.AdActivity} can host, each with its delegate.
 */
public enum Activities {
    EXPANDED_AD_ACTIVITY(ExpandedAdActivity.class),
    FULLSCREEN_VIDEO_ACTIVITY(FullscreenVideoActivity.class),
    INTERSTITIAL_AD_ACTIVITY(InterstitialAdActivity.class);

    private final Class<? extends AdActivityBase> delegateClass;

    Activities(Class<? extends AdActivityBase> delegateClass) {
        this.delegateClass = delegateClass;
    }

    public AdActivityBase createDelegate() {
        try {
            // newInstance needs an accessible no-argument constructor; any failure, including one
            // thrown by the constructor itself, becomes an unchecked IllegalStateException that
            // names the class.
            return delegateClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + delegateClass.getName(), e);
        }
    }
}
