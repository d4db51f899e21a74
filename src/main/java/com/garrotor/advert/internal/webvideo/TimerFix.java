package com.garrotor.advert.internal.webvideo;

import android.media.MediaPlayer;

import com.garrotor.advert.AdSdkLogger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

/**
 * A singleton that works around the timer of the default Android video player not being cancelled.
 * 
 * It hooks into the player's prepared and seek complete events, forwards the prepared event to the
 * HTML5VideoView and captures the current timer so it can be cancelled and purged.
 */
public class TimerFix implements MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Created lazily without synchronization, so getInstance is meant to be called from one
	 * thread.
	 */
	private static TimerFix instance;
	
    /**
     * Stays null if reflection failed; the later calls then throw and are caught and logged.
     */
    private Class<?> videoViewClass;
    private Field timerField;
	
	/**
	 * Weak references let the video view and the timer be garbage-collected while this singleton
	 * holds them.
	 */
	private WeakReference<Object> videoViewRef = new WeakReference<Object>(null);
	private WeakReference<Timer> timerRef = new WeakReference<Timer>(null);
	
	private TimerFix() {
		initReflection();
	}

	private void initReflection() {
        try {
            // Load class references...
            videoViewClass = Class.forName("android.webkit.HTML5VideoView");
            
            // Load field
            timerField = videoViewClass.getDeclaredField("mTimer");
            timerField.setAccessible(true);
        } catch (Exception e) {
        	// Do nothing as even if we don't do anything the library will continue working
        }
	}
	
	/**
	 * Returns the singleton instance of this class.
	 */
	public static TimerFix getInstance() {
		if (instance == null)
			instance = new TimerFix();
		return instance;
	}
	
	/**
	 * Sets this object as the prepared and seek complete listener of the current video view's media player.
	 * Called from VideoContext16_18 whenever the WAKE_LOCK permission is checked.
	 */
	public void tryInjectOnPreparedListener() {
		try {
			// Find video view object...
			if (findVideoView()) {
				// Inject listener into the player
				MediaPlayer player = getPlayer();
				if (player != null) {
					// Replacing the player's prepared listener means onPrepared below has to
					// forward the event to the video view, or the view never learns the player is
					// ready.
					player.setOnPreparedListener(this);
					player.setOnSeekCompleteListener(this);
				}
			}
		} catch (Exception e) {
			AdSdkLogger.logDebug("prepared: " + e.getMessage());
		}
	}
	
	/**
	 * This event is called when the video is prepared to be loaded and played.
	 */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Forward the event to the video view
    	Object videoView = videoViewRef.get();
    	if (videoView != null) {
    		try {
    			// The method is looked up again on every call. If it is missing, the video view
    			// never receives the prepared event.
    			Method onPrepared = videoViewClass.getDeclaredMethod("onPrepared", MediaPlayer.class);
    			onPrepared.invoke(videoView, mp);
    		} catch (Exception e) {
    			AdSdkLogger.logDebug("prepend: " + e.getMessage());
    		}
    	}
    }
    
    /**
     * Cancels any active timer.
     */
	public void cancelTimer() {
		// Cancel and purge the captured default android timer
		Timer timer = timerRef.get();
		if (timer != null) {
            timer.cancel();
            timer.purge();
            
            // The reference is cleared so a second call does nothing until a new timer is
            // captured.
            timerRef = new WeakReference<Timer>(null);
        }
	}
	
    /**
     * Capture default Android timer in case it shows up.
     */
	private void captureTimer() {
    	try {
    		// Timer is static so we pass null instead of the videoView object
    		Timer timer = (Timer)timerField.get(null);
            if (timer != null) {
            	timerRef = new WeakReference<Timer>(timer);
            }
        } catch (Exception e) {
        	AdSdkLogger.logDebug("getTime: " + e.getMessage());
        }
	}
	
	/**
	 * Finds the video view that the default Android video player uses to display the video.
	 */
	private boolean findVideoView() throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
    	// Retrieve current video view...
    	Field videoViewField;
    	Class<?> playerClass;
    	
		// Reads a static field of the nested class, so the current video view is shared
		// process-wide.
		playerClass = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
		videoViewField = playerClass.getDeclaredField("mHTML5VideoView");
		videoViewField.setAccessible(true);
		
    	Object videoView = videoViewField.get(null);
    	if (videoView != null) {
    		videoViewRef = new WeakReference<Object>(videoView);
    		return true;
    	}
    	
    	return false;
	}

	/**
	 * Gets the reference to the android.webkit.HTML5VideoView's mPlayer field.
	 */
	private MediaPlayer getPlayer() throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field playerField = videoViewClass.getDeclaredField("mPlayer");
        playerField.setAccessible(true);
        
    	// A null target only works if mPlayer is static; a non-MediaPlayer value gives null.
    	Object player = playerField.get(null);
    	return player instanceof MediaPlayer ? (MediaPlayer)player : null;
	}

	/**
	 * Event called when the player has finished seeking to a new position.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
    	// A new timer may exist after a seek, so it is recaptured for a later cancelTimer call.
    	captureTimer();
	}
}
