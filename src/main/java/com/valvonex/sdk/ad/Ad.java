package com.valvonex.sdk.ad;

import android.view.View;

/**
 * Interface implemented by ad instances.
 *
 */
public interface Ad {
    /**
     * Provides instance of View belonging to the ad.
     *
     * @return The view which will be displayed onscreen.
     */
    View getView();

    /**
     * Called by SDK to kick off loading of an ad.
     */
    void load();

    /**
     * Called by SDK to show the ad.
     */
    void show();

    /**
     * Called by SDK to destroy the ad.
     */
    void destroy();

    /**
     * Add a listener to the ad instance.
     *
     * @param adListener Listener to be added
     */
    void addListener(AdListener2 adListener);

    /**
     * Will be called to notify of app lifecycle events.
     */
    void pause();

    /**
     * Ad has been removed from view hierarchy and should be dismissed.
     */
    void dismiss();
}
