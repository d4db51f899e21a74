package com.garrotor.advert.internal.webvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * Video context which gets used for video playback.
 * 
 * System services are first requested from the video web view. Activities are started from the
 * host activity context when one is available, otherwise as a new task when the base context is
 * not an activity.
 */
public class VideoContext extends ContextWrapper {
	private VideoWebView videoWebView;
	
	public VideoContext(Context base) {
		super(base);
	}
	
	public void setVideoWebView(VideoWebView videoView) {
		this.videoWebView = videoView;
	}

	@Override
    public Object getSystemService(String name) {
		if (videoWebView == null) {
			// Use the current context for the system service if we don't know what webview this context is for
			return super.getSystemService(name);
		}
		
        // The web view gets first say on every service; a null answer falls back to the host
        // activity for the window manager, then to the base context.
        Object serviceObj = videoWebView.onActivityGetSystemService(name);
        if(serviceObj == null) {
        	// A window manager needs an activity token to add windows, which is why the host
        	// activity is preferred here.
        	if (name.equals(Context.WINDOW_SERVICE)) {
        		Context activityContext = getHostActivityContext();
        		if (activityContext != null) {
        			// Use the host activity's window manager
        			return activityContext.getSystemService(name);
        		}
        	}
        	
        	return super.getSystemService(name);
        }
        else {
            return serviceObj;
        }
    }
	
	/**
	 * Retrieves the context for the currently running activity.
	 */
	private Context getHostActivityContext() {
		if (videoWebView != null) {
			Context activityContext = videoWebView.getActivityContext();
			if (activityContext != null)
				return activityContext;
		}
		
		return null;
	}
	
    /**
     * Starts the activity from the host activity context, or as a new task when there is
     * none and the base context is not an activity.
     */
    @Override
    public void startActivity(Intent intent) {
    	Context context = getHostActivityContext();
    	// Starting from the host activity keeps the new activity in the host's task.
    	if (context != null) {
    		context.startActivity(intent);
    	}
    	else {
        	// The flags are replaced rather than added to, so any flags the caller set on the
        	// intent are lost.
        	if (!(getBaseContext() instanceof Activity)) {
        		// Need this check because of the error "Calling startActivity() from outside of an Activity
        		// context requires the FLAG_ACTIVITY_NEW_TASK flag."
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	}
        	super.startActivity(intent);
    	}
    }

    /**
     * Starts the activity from the host activity context, or as a new task when there is
     * none and the base context is not an activity.
     */
    @SuppressLint("NewApi")
	@Override
    public void startActivity(Intent intent, Bundle options) {
    	Context context = getHostActivityContext();
    	if (context != null) {
    		context.startActivity(intent, options);
    	}
    	else {
        	// As in startActivity(Intent), any flags already set are overwritten.
        	if (!(getBaseContext() instanceof Activity)) {
        		// Need this check because of the error "Calling startActivity() from outside of an Activity
        		// context requires the FLAG_ACTIVITY_NEW_TASK flag."
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	}
            super.startActivity(intent, options);
    	}
    }

    @SuppressLint("NewApi")
	@Override
	public void startActivities(Intent[] intents) {
    	Context context = getHostActivityContext();
    	if (context != null) {
    		context.startActivities(intents);
    	}
    	else {
    		// Every intent in the array gets only the new-task flag, and existing flags are
    		// dropped.
    		if (!(getBaseContext() instanceof Activity)) {
    			// Need this check because of the error "Calling startActivity() from outside of an Activity
    			// context requires the FLAG_ACTIVITY_NEW_TASK flag."
    			for (Intent intent : intents) {
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			}
    		}
    		super.startActivities(intents);
    	}
	}

	@SuppressLint("NewApi")
	@Override
	public void startActivities(Intent[] intents, Bundle options) {
    	Context context = getHostActivityContext();
    	if (context != null) {
    		context.startActivities(intents, options);
    	}
    	else {
    		// Every intent in the array gets only the new-task flag, and existing flags are
    		// dropped.
    		if (!(getBaseContext() instanceof Activity)) {
    			// Need this check because of the error "Calling startActivity() from outside of an Activity
    			// context requires the FLAG_ACTIVITY_NEW_TASK flag."
    			for (Intent intent : intents) {
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			}
    		}
    		super.startActivities(intents, options);
    	}
	}
}
