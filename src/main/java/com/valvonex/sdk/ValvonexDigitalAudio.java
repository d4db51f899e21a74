package com.valvonex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valvonex.sdk.ad.DigitalAudioAdController;
import com.valvonex.sdk.ad.DigitalAudioLoadAdListener;
import com.valvonex.sdk.ad.DigitalAudioLoadAdTask;
import com.valvonex.sdk.ad.DigitalAudioShowAdAction;
import com.valvonex.sdk.ad.DigitalAudioShowAdListener;
import com.valvonex.sdk.ad.DigitalAudioShowAdTask;
import com.valvonex.sdk.customevent.CustomEventRegistry;
import com.valvonex.sdk.task.Task;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkConfig;
import com.valvonex.sdk.util.SdkEventDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * To display a 320x50 digital audio mraid ad, first add a container to your layout,
 * specifying the width and height:
 * 
 <pre>
 {@code
 <FrameLayout
            android:id="@+id/digitalaudio_container"
            android:layout_width="320dp"
            android:layout_height="50dp"
            android:layout_gravity="center_horizontal">
 </FrameLayout>
 }
 </pre>
 * 
 * From the activity where you want to display the ad, do the following:
 * 
 <pre>
 {@code
 final ValvonexDigitalAudio digitalAudio = new ValvonexDigitalAudio(this);
 
 digitalAudio.setAdListener(new ValvonexDigitalAudioListener() {
     public void onAdLoaded(ValvonexDigitalAudio digitalAudio) {}
     public void onAdFailedToLoad(ValvonexDigitalAudio digitalAudio, Reason error) {}
     public void onAdStarted(ValvonexDigitalAudio digitalAudio) {}
     public void onAdFailedToStart(ValvonexDigitalAudio digitalAudio, Reason error) {}
     public void onAdClicked(ValvonexDigitalAudio digitalAudio) {}
     public void onAdAudioStarted(ValvonexDigitalAudio digitalAudio) {}
     public void onAdAudioCompleted(ValvonexDigitalAudio digitalAudio) {}
     public void onAdDismissed(ValvonexDigitalAudio digitalAudio) {}
 });
 
 ((FrameLayout)findViewById(R.id.digitalaudio_container)).addView(digitalAudio);
 
 final int digitalAudioZoneId = ZONE_ID;
 
 digitalAudio.loadAd(digitalAudioZoneId);
 }
 </pre>
 * 
 */
public class ValvonexDigitalAudio extends RelativeLayout {
	
	private static final String LOG_TAG = "ValvonexDigitalAudio";
	
	private DigitalAudioAdController adController;
	private ValvonexDigitalAudioListener adListener = null;
	private final Object lock = new Object();
	private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
	private Map<String, Object> localExtras = new HashMap<String, Object>();
	private String requestId = null;
    
	public ValvonexDigitalAudio(Context context) {
		super(context);
		
		// The requestId is created once per object; init only builds the controller, and nothing
		// shown here calls it again.
		requestId = UUID.randomUUID().toString();
		init();
	}
	
	public ValvonexDigitalAudio(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		requestId = UUID.randomUUID().toString();
		init();
	}
	
	private void init() {
		adController = new DigitalAudioAdController(this, requestId);
		setVerticalScrollBarEnabled(false);
	}
	
	/**
	 * Sets the listener for callbacks on ad events.
	 * 
	 * @param aAdListener the listener to notify
	 */
	public ValvonexDigitalAudio setAdListener(ValvonexDigitalAudioListener aAdListener) {
	    // Wraps the app's listener so that a load failure, start failure or dismissal destroys
	    // this object after notifying; after any of them the object cannot be loaded again.
	    this.adListener = new ValvonexDigitalAudioListener() {

            @Override
            public void onAdLoaded(ValvonexDigitalAudio digitalAudio) {
                SdkEventDispatcher.notifyDigitalAudioLoaded(aAdListener, digitalAudio);
            }

            @Override
            public void onAdFailedToLoad(ValvonexDigitalAudio digitalAudio, Reason error) {
                SdkEventDispatcher.notifyDigitalAudioFailedToLoad(aAdListener, digitalAudio, error);
                destroy();
            }

            @Override
            public void onAdStarted(ValvonexDigitalAudio digitalAudio) {
                SdkEventDispatcher.notifyDigitalAudioStarted(aAdListener, digitalAudio);
            }
            
            @Override
            public void onAdFailedToStart(ValvonexDigitalAudio digitalAudio, Reason error) {
                SdkEventDispatcher.notifyDigitalAudioFailedToStart(aAdListener, digitalAudio, error);
                destroy();
            }

            @Override
            public void onAdClicked(ValvonexDigitalAudio digitalAudio) {
                SdkEventDispatcher.notifyDigitalAudioClicked(aAdListener, digitalAudio);
            }
            
            @Override
            public void onAdAudioStarted(ValvonexDigitalAudio digitalAudio) {
                SdkEventDispatcher.notifyDigitalAudioPlaybackStarted(aAdListener, digitalAudio);
            }
            
            @Override
            public void onAdAudioCompleted(ValvonexDigitalAudio digitalAudio) {
                SdkEventDispatcher.notifyDigitalAudioPlaybackCompleted(aAdListener, digitalAudio);
            }
            
            @Override
            public void onAdDismissed(ValvonexDigitalAudio digitalAudio) {
                SdkEventDispatcher.notifyDigitalAudioDismissed(aAdListener, digitalAudio);
                destroy();
            }
	        
	    };
	    
	    // The controller holds the wrapper, not the app's listener; after destroy there is no
	    // controller, so a new listener is not passed on.
	    if(adController != null) {
    	    adController.adListener = adListener;
	    }
	    
		return this;
	}
	
	/**
	 * Sets localExtra parameters.  A null map is ignored.
	 * 
	 * @param localExtras the extras to send with the ad request
	 */
	public ValvonexDigitalAudio setLocalExtras(Map<String, Object> localExtras) {
		if(localExtras != null) {
			this.localExtras = localExtras;
		}
		return this;
	}
	
	/**
     * Loads an Ad for the specified zone into the digital audio object.
     */
	public void loadAd(int zoneId) {
		
	    Logger2.debug(LOG_TAG, "Loading digital audio with zone ID " + zoneId);

		if (isDestroyed.get()) {
			Logger2.error(LOG_TAG, "Cannot load because it has already been destroyed");
			// If adListener is still the wrapper, this failure calls destroy() again; repeats are
			// tolerated because the teardown null-checks the controller.
			SdkEventDispatcher.notifyDigitalAudioFailedToLoad(adListener, this, Reason.INVALID_STATE);
			return;
		}
		
		synchronized(lock) {
		
			if (adController != null) {
				
			    Task loadAdTask = new DigitalAudioLoadAdTask(adController, "DigitalAudioAdController_loadAd", zoneId, localExtras);
				// The load listener receives the task itself as well as the controller.
				DigitalAudioLoadAdListener loadAdListener = new DigitalAudioLoadAdListener(adController, loadAdTask);
				loadAdTask
    				.withTimeout(SdkConfig.getLoadAdTimeout())
    				.withListener(loadAdListener)
    				.run();
				
			}
			else {
				Logger2.error(LOG_TAG, "Cannot load ad because it is already destroyed");
				SdkEventDispatcher.notifyDigitalAudioFailedToLoad(adListener, this, Reason.INVALID_STATE);
			}
		
		}
		
	}
	
	/**
	 * Starts a loaded ad.
	 */
	public void startAd() {
	    synchronized(lock) {
	        
	        if(adController != null) {
	            DigitalAudioAdController controller = adController;
	            // Locks are taken as this.lock then controller.lock, the same order destroy uses,
	            // so these two paths cannot deadlock each other.
	            synchronized(controller.lock) {
	                DigitalAudioShowAdAction showAdAction = new DigitalAudioShowAdAction(controller);
	                controller.showAdTask = new DigitalAudioShowAdTask(controller, "DigitalAudioAdController_showAdTask", showAdAction);
	                controller.showAdTask.withListener(new DigitalAudioShowAdListener(controller));
	                controller.showAdTask.withTimeout(SdkConfig.getShowAdTimeout());
	                controller.showAdTask.run();
	            }
	        }
	        else {
                Logger2.error(LOG_TAG, "Cannot show ad because it has already been destroyed");
                SdkEventDispatcher.notifyDigitalAudioFailedToStart(adListener, this, Reason.INVALID_STATE);
            }
	        
	    }
	}
	
	/**
     * Clean up ad controller and related resources.  This method is thread-safe and can be called from any thread.
     * <br/>
     * Applications should call this to illustrate the intention of destroying the object.
     * <br/>
     * Once detroyed, no Ad can be loaded again in this object.
     */
    public void destroy() {
        // Set at once so loadAd rejects immediately, while the controller is only cleared when the
        // posted runnable runs; startAd in that gap still finds the controller.
        isDestroyed.set(true);
        
        Logger2.debug(LOG_TAG, "Destroying ad");

        // view cleanup runs on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                removeAllViews();
                synchronized(lock) {
                	// Cleared under lock, so later failure notifications from loadAd or startAd
                	// receive a null listener.
                	adListener = null;
                	if(adController != null) {
                		DigitalAudioAdController controller = adController;
                		synchronized(controller.lock) {
                			// Teardown order: reset the ad state, release the custom event,
                			// destroy the show task, then drop the content and the reference back
                			// to this view.
                			controller.adState.reset();
                			if(controller.customEvent != null) {
                				try {
                					Logger2.debug("DigitalAudioAdController",
                					        "Unreserving custom event for " + controller.requestId
                					        + " because ad controller is being destroyed");
                					// Unregistered before destroy so the registry does not keep
                					// the custom event reserved for this request.
                					CustomEventRegistry.unregister(controller.customEvent);
                					controller.customEvent.destroy();
                				}
                				catch(Exception ex) {
                					// A throwing custom event is logged and teardown continues, so
                					// the controller is still cleared below.
                					Logger2.error("DigitalAudioAdController",
                					        "Exception calling destroy() on custom event: " + ex.toString());
                				}
                				controller.customEvent = null;
                			}
                			if(controller.showAdTask != null) {
                				controller.showAdTask.destroy();
                				controller.showAdTask = null;
                			}
                			controller.adContent = null;
                			controller.digitalAudio = null;
                		}
                		adController = null;
                	}
                }
            	
                if(getParent() != null && getParent() instanceof ViewGroup) {
                    ((ViewGroup)getParent()).removeView(ValvonexDigitalAudio.this);
                }
            }
            
        });
    }
}
