/*
 * Declares the two view checks that the viewability manager relies on.
 */
package com.valsalor.dvsdk.utils;

import android.view.View;

/**
 * Viewability helpers.
 */
public interface ViewUtils {
    boolean isHidden(View view);

    float getViewabilityPercentage(View view);
}
