package com.valsalor.dvsdk.threads;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Told after each viewability check of an ad view.
 */
public interface ViewabilityThreadCallback {
    /**
     * The view is held weakly, so get() may return null here.
     */
    void viewabilityCheckFinished(WeakReference<View> inspectedView);
}
