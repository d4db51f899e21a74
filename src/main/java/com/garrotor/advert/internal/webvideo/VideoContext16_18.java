package com.garrotor.advert.internal.webvideo;

import android.content.Context;

import com.garrotor.advert.internal.Logger;

/**
 * Video context which gets used for video playback on the range of API levels 16 to 18.
 * 
 * The WAKE_LOCK permission check is used as a hook to inject the timer fix, and a permission
 * check that throws is treated as denied.
 */
public class VideoContext16_18 extends VideoContext {

	public VideoContext16_18(Context base) {
		super(base);
	}
	
    @Override
    public int checkCallingOrSelfPermission(String permission) {
    	// The WebKit player checks WAKE_LOCK when it sets up playback, so this check is used as
    	// the moment to hook the player.
    	if (permission.equals(android.Manifest.permission.WAKE_LOCK)) {
    		TimerFix.getInstance().tryInjectOnPreparedListener();
    	}
    	
    	// Default to -1 (denied) if the check fails
    	int checkPermission = -1;
    	try {
    		checkPermission = super.checkCallingOrSelfPermission(permission);
    	}
    	catch (Throwable e) {
    		Logger.logWarning("VideoContext16_18, checkCallingOrSelfPermission: " + e.getMessage());
    	}
    	
        return checkPermission;
    }
}
