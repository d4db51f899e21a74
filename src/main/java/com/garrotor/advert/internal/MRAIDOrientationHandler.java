/*
 * Applies MRAID orientation properties to the hosting activity by setting its requested
 * orientation. The constructor registers the handler with the bridge through a weak reference, and
 * the bridge calls back with orientationPropertiesChanges. A forced landscape or portrait wins;
 * otherwise the activity is either left free to rotate or locked to the orientation it currently
 * shows, reverse variants included.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

import com.garrotor.advert.internal.mraidtypes.OrientationProperties;
import com.garrotor.advert.internal.mraidtypes.OrientationProperties.Orientation;
import com.garrotor.advert.internal.mraidtypes.OrientationPropertiesListener;

import java.lang.ref.WeakReference;

/**
 * Handles orientation changes based on mraid orientationProperties parameter
 * 
 */

public class MRAIDOrientationHandler implements OrientationHandlerInterface, OrientationPropertiesListener {

	private final Activity activity;
	private final MRAIDBridge bridge;


	public MRAIDOrientationHandler(Activity activity, MRAIDBridge bridge) {
		this.activity = activity;
		this.bridge = bridge;
		// Through a weak reference the bridge does not keep this handler alive, so the caller has
		// to hold it.
		bridge.setOrientationPropertiesListener(new WeakReference<OrientationPropertiesListener>(this));
	}


	@Override
	public void checkOrientation() {

		// Reads the bridge's current properties, not a passed value; NONE or any other value
		// leaves the requested orientation unchanged.
		final Orientation forceOrientation = bridge.getOrientationPropertiesObj().getForceOrientation();

		switch (forceOrientation) {
			case LANDSCAPE:
				Logger.logDebug("MRAID ExpandedAd force orientation LANDSCAPE");
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case PORTRAIT:
				Logger.logDebug("MRAID ExpandedAd force orientation PORTRAIT");
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				Logger.logDebug("MRAID ExpandedAd force orientation NONE");
				break;
		}
	}


	@Override
	public void orientationPropertiesChanges(OrientationProperties orientationProperties) {
		Logger.logDebug("MRAID ExpandedAd allow orientation: " + orientationProperties.isAllowOrientationChange() + ", force: " + orientationProperties.getForceOrientation());

		if (orientationProperties.getForceOrientation() != Orientation.NONE) {
			checkOrientation();
		}
		else {
			if (orientationProperties.isAllowOrientationChange()) {
				// UNSPECIFIED hands the orientation choice back to the system.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			else {
				/*
				 * If the orientation is locked, enforce it.
				 */
				boolean rotationSupported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
				// Below FROYO the rotation becomes Integer.MAX_VALUE, which is neither 0 nor
				// ROTATION_90, so lockOrientation takes the reverse branch, whose helpers request
				// plain portrait or landscape on those levels.
				int currentRotation = rotationSupported ? activity.getWindowManager().getDefaultDisplay().getRotation() : Integer.MAX_VALUE;
				lockOrientation(currentRotation, Surface.ROTATION_90);
				// And again if the rotation changed meanwhile
				if (rotationSupported && activity.getWindowManager().getDefaultDisplay().getRotation() != currentRotation) {
					// The second attempt treats ROTATION_270 instead of ROTATION_90 as a plain
					// rotation, still passing the rotation read before the first lock.
					lockOrientation(currentRotation, Surface.ROTATION_270);
				}
			}
		}
	}
	
	
	/**
	 * Keeps the orientation type from the configuration and picks plain or reverse from the
	 * rotation: 0 or reverseLandSurface gives plain, any other gives reverse. E.g. in landscape
	 * with rotation ROTATION_270 and reverseLandSurface ROTATION_90, reverse landscape is
	 * requested.
	 */
	private void lockOrientation(int currentRotation, int reverseLandSurface) {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (currentRotation != 0 && currentRotation != reverseLandSurface) lockReversePortrait();
			else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			if (currentRotation != 0 && currentRotation != reverseLandSurface) lockReverseLandscape();
			else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}


	@SuppressLint("InlinedApi")
	private void lockReversePortrait() {
		// Reverse portrait is requested from GINGERBREAD on; older levels get plain portrait.
		activity.setRequestedOrientation(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
																														: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}


	@SuppressLint("InlinedApi")
	private void lockReverseLandscape() {
		// Reverse landscape is requested from GINGERBREAD on; older levels get plain landscape.
		activity.setRequestedOrientation(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
																														: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
}
