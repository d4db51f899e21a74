package com.bridatra.touiteur.pictures;

import android.graphics.drawable.BitmapDrawable;

/**
 * Receives loading progress and the final bitmap for one image target.
 */
public interface ImageLoadCallback {

    void showPlaceholder(boolean enable);

    void setLoading(boolean loading);

    /**
     * doDisplay tells the target whether the view it is drawing into is still the one the load was
     * made for.
     */
    void onBitmapLoaded(String url, BitmapDrawable bitmap, boolean doDisplay);
}
