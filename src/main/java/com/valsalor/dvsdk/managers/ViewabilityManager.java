package com.valsalor.dvsdk.managers;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Works out how much of an ad view is on screen.
 */
public interface ViewabilityManager {
    /**
     * The view is passed weakly; the implementation skips the callback once the view is gone.
     */
    void startViewabilityCheck(WeakReference<View> view, boolean windowFocused, ViewabilityManagerCallback callback);
}
