/*
 * Measures how much of a View is on screen. isHidden is true when no part of the view has a
 * visible rectangle. getViewabilityPercentage returns visible area divided by drawn area as a
 * fraction, so a 300x250 view with 300x125 visible gives 37500/75000 = 0.5. Any null, non-VISIBLE
 * or detached view scores 0.
 */
package com.valsalor.dvsdk.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

public class ViewUtilsImpl implements ViewUtils {

    @Override
    public boolean isHidden(View view) {
        return !view.getGlobalVisibleRect(new Rect());
    }

    @Override
    @SuppressLint("NewApi")
    public float getViewabilityPercentage(View view) {

        // A view that is null, not VISIBLE, has no parent, or on KitKat and later is not attached
        // to a window scores 0 without measuring.
        if (view == null
                || view.getVisibility() != View.VISIBLE
                || view.getParent() == null
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !view.isAttachedToWindow()) {
            return 0.0f;
        }

        Rect contentArea = new Rect();
        view.getGlobalVisibleRect(contentArea);
        if (view.getGlobalVisibleRect(contentArea)) {
            Rect canvasRect = new Rect();
            view.getDrawingRect(canvasRect);

            int[] loc = new int[2];
            view.getLocationOnScreen(loc);

            int offsetX = loc[0];
            int offsetY = loc[1];
            // The view counts only if its left and top edges are less than one full width or
            // height off screen, so a 300 px wide view at x = -300 scores 0.
            if (offsetX > -canvasRect.width() && offsetY > -canvasRect.height()) {
                // The int products are widened to float before dividing, and a zero-size drawing
                // rect returns 0 instead of dividing.
                float contentRectArea = contentArea.width() * contentArea.height();
                float adRectArea = canvasRect.width() * canvasRect.height();
                return adRectArea <= 0.0F ? 0.0F : contentRectArea / adRectArea;
            } else {
                return 0.0f;
            }
        } else {
            return 0.0f;
        }

    }
}
