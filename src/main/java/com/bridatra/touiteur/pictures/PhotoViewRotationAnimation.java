/*
 * Animation that rotates a PhotoView between two angles. It sets the view's rotation on each
 * frame, and setRotation is the reason for the Honeycomb target.
 */
package com.bridatra.touiteur.pictures;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import uk.co.senab.photoview.PhotoView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PhotoViewRotationAnimation extends Animation {
	
	private final float fromDegrees;
	private final float toDegrees;
	private final PhotoView view;
	
	public PhotoViewRotationAnimation(float fromDeg, float toDeg, PhotoView v) {
		this.fromDegrees = fromDeg;
		this.toDegrees = toDeg;
		this.view = v;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in the interpolated time. From 0 to 90 at 0.5 gives 0 + 90 * 0.5 = 45 degrees.
		float v = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		view.setRotation(v);
	}

}
