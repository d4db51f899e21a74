/*
 * Rotates a PhotoView linearly from a start angle to an end angle. Each frame, the framework
 * passes the interpolated time to applyTransformation, which sets the view's rotation directly
 * instead of using the Transformation.
 */
package com.bridatra.touiteur.pictures;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.github.chrisbanes.photoview.PhotoView;

public final class PhotoRotationAnimation extends Animation {

    private final float startRotation;
    private final float endRotation;
    private final PhotoView photoView;

    public PhotoRotationAnimation(float startRotation, float endRotation, PhotoView photoView) {
        this.startRotation = startRotation;
        this.endRotation = endRotation;
        this.photoView = photoView;

    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: start 0, end 90 and interpolatedTime 0.5 give 45 degrees.
        float rotation = startRotation + (endRotation - startRotation) * interpolatedTime;
        photoView.setRotation(rotation);
    }
}
