package com.valsalor.dvsdk.managers;

import android.view.View;

/**
 * Told the viewable fraction (0 to 1) of a checked view.
 */
public interface ViewabilityManagerCallback {
    void viewabilityCheckFinished(View view, float viewable);
}
