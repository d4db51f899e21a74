package com.valsalor.dvsdk.managers;

import android.view.View;

import com.valsalor.dvsdk.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * A view counts as viewable only while its window has focus and it is not hidden; then the
 * visible share of its area is reported.
 */
class ViewabilityManagerImpl implements ViewabilityManager {

    private final ViewUtils viewUtils;

    ViewabilityManagerImpl(ViewUtils viewUtils) {
        this.viewUtils = viewUtils;
    }

    @Override
    public void startViewabilityCheck(WeakReference<View> view, boolean windowFocused, ViewabilityManagerCallback callback) {
        View v = view.get();
        if (v == null) {
            // A collected view gets no callback at all, so callers must not wait for one.
            return;
        }
        // An unfocused window or a hidden view still reports a result, which is 0.
        float viewable = 0.0f;
        if (windowFocused && !viewUtils.isHidden(v)) {
            viewable = viewUtils.getViewabilityPercentage(v);
        }
        callback.viewabilityCheckFinished(v, viewable);
    }
}
