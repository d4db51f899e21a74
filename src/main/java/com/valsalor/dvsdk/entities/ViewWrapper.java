package com.valsalor.dvsdk.entities;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * An ad view found on screen, and whether it was found as a native ad (by content description).
 */
public class ViewWrapper {
    /**
     * This is held weakly, so the wrapper does not keep the view alive; get() may return null once
     * the view is collected.
     */
    private final WeakReference<View> view;
    private final boolean isNative;

    public ViewWrapper(WeakReference<View> view, boolean isNative) {
        this.view = view;
        this.isNative = isNative;
    }

    public WeakReference<View> getView() {
        return view;
    }

    public boolean isNative() {
        return isNative;
    }
}
