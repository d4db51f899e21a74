/*
 * Hosts a refreshing ad banner. loadAd builds a load task on a BannerAdController keyed by a
 * random request id and relays the results to the app's ValvonexBannerListener through
 * SdkEventDispatcher. Successful loads and temporary failures schedule a timer-driven refresh. The
 * refresh tears down the controller, calls init for a fresh request id, controller and
 * registrations, and loads the same zone again. ListenerRegistry ties the ad's events to this view
 * by request id, and activity lifecycle callbacks pause, resume or destroy the banner along with
 * its host. Once destroyed, a banner rejects further loads.
 */
package com.valvonex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valvonex.sdk.ad.BannerAdController;
import com.valvonex.sdk.ad.BannerLoadAdListener;
import com.valvonex.sdk.ad.BannerLoadAdTask;
import com.valvonex.sdk.mraid.AdEventListener;
import com.valvonex.sdk.mraid.ListenerRegistry;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkConfig;
import com.valvonex.sdk.util.SdkEventDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * To display a 320x50 banner, first add a container to your layout, specifying
 * the width and height as follows:
 * 
 <pre>
 {@code
 <FrameLayout
            android:id="@+id/banner_container"
            android:layout_width="320dp"
            android:layout_height="50dp"
            android:layout_gravity="center_horizontal">
 </FrameLayout>
 }
 </pre>
 * 
 * From the activity where you want to display the banner, do the following:
 * 
 <pre>
 {@code
 final ValvonexBanner banner = new ValvonexBanner(this);
 
 banner.setAdListener(new ValvonexBannerListener() {
     public void onAdLoaded(ValvonexBanner banner) {}
     public void onAdFailed(ValvonexBanner banner, Reason error) {}
     public void onAdClicked(ValvonexBanner banner) {}
     public void onAdExpanded(ValvonexBanner banner) {}
     public void onAdCollapsed(ValvonexBanner banner) {}
 });
 
 ((FrameLayout)findViewById(R.id.banner_container)).addView(banner);
 
 final int bannerZoneId = ZONE_ID;
 
 banner.loadAd(bannerZoneId);
 }
 </pre>
 */
public class ValvonexBanner extends RelativeLayout {
	
	private static final String LOG_TAG = "ValvonexBanner";
	
	private BannerAdController adController;
	private String requestId = null;
	private int zoneId = 0;
	/**
	 * Milliseconds between refreshes; zero or below disables refresh, and values under 15000 are
	 * raised to 15000 when a refresh is scheduled.
	 */
	private long refreshInterval = 30 * 1000L;
	private ValvonexBannerListener adListener = null;
	/**
	 * Guarded by refreshTimerLock because it is touched from the main thread, the timer thread and
	 * lifecycle callbacks.
	 */
	private Timer refreshTimer = null;
	private final Object refreshTimerLock = new Object();
	private final Object adControllerLock = new Object();
	/**
	 * Set by the first accepted loadAd; until then an activity resume does not start a refresh,
	 * since no zone has been chosen.
	 */
	private final AtomicBoolean hasLoaded = new AtomicBoolean(false);
	private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
	private Map<String, Object> localExtras = new HashMap<String, Object>();
	/**
	 * Set only by pause and cleared by resume; while true no refresh is scheduled, and a pending
	 * one returns without loading.
	 */
	private final AtomicBoolean isPaused = new AtomicBoolean(false);
	private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = null;
	private Rect lastVisbleRect = new Rect();
	private String requestToken = null;
	
	/**
	 * Receives requests the ad itself makes through ListenerRegistry and maps them onto destroy,
	 * pause and resume of this banner.
	 */
	private AdEventListener mraidEventListener = new AdEventListener() {

        @Override
        public void onAdDismissedByAd() {
            destroy();
        }

        @Override
        public void onShouldPauseBannerRefresh() {
            pause();
        }

        @Override
        public void onShouldResumeBannerRefresh() {
            resume();
        }
	    
	};
    
	public ValvonexBanner(Context context) {
		super(context);
		
		init();
	}
	
	public ValvonexBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	/**
	 * Records this ad view's global visible rectangle on the screen and reports it to the registered listeners.
	 */
	private void detectVisibility()
	{
		// Stays empty when the view or an ancestor is hidden, so listeners get an empty rectangle
		// rather than a stale position.
		Rect r = new Rect();
        if(isShown() && getVisibility() == VISIBLE) {
            getGlobalVisibleRect(r);
        }
        lastVisbleRect = r;
        Logger2.debug(LOG_TAG, "Exposure change detected: " + r); 
        ListenerRegistry.notifyAdViewVisibilityUpdated(requestId, r);
        return;
    }
	
	private void init() {
		// A new id on every call, so each refresh registers under a different id than the ad it
		// replaces.
		requestId = UUID.randomUUID().toString();
		adController = new BannerAdController(this, requestId);
		setVerticalScrollBarEnabled(false);
	    
		if(getContext() instanceof Activity) {
    		    
    		    // lifecycle callbacks are only registered when the banner is hosted by an activity
    		
        		activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        
                    @Override
                    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                        
                    }
        
                    @Override
                    public void onActivityStarted(Activity a) {
                        
                    }
        
                    @Override
                    public void onActivityResumed(Activity a) {
                        // Compared by identity against the hosting activity, because the callbacks
                        // are application-wide and fire for every activity.
                        if(a == getContext() && hasLoaded.get()) {
                            Logger2.debug(LOG_TAG, "Activity resumed.  Resuming banner refresh.");
                            ValvonexBanner.this.scheduleNextRefresh();
                        }
                    }
        
                    @Override
                    public void onActivityPaused(Activity a) {
                        if(a == getContext()) {
                            Logger2.debug(LOG_TAG, "Activity paused.  Pausing banner refresh.");
                            // Only cancels the pending timer; isPaused stays untouched, so the
                            // resume callback can schedule again.
                            destroyRefreshTimer();
                        }
                    }
        
                    @Override
                    public void onActivityStopped(Activity a) {
                        
                    }
        
                    @Override
                    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                        
                    }
        
                    @Override
                    public void onActivityDestroyed(Activity a) {
                        if(a == getContext()) {
                            Logger2.debug(LOG_TAG, "Activity destroyed.  Destroying banner.");
                            destroy();
                        }
                    }
                    
                };
                
                ((Activity)getContext()).getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    		}
		
	    ListenerRegistry.register(requestId, mraidEventListener);
	}
	
	/**
	 * Takes effect at the next scheduleNextRefresh; a timer that is already pending keeps its old
	 * delay.
	 */
	public void updateRefreshIntervalFromServer(long refreshIntervalMillis) {
		this.refreshInterval = refreshIntervalMillis;
	}
	
	/**
	 * Sets the listener for callbacks on ad events.
	 * 
	 * @param listener the listener to notify
	 */
	public ValvonexBanner setAdListener(ValvonexBannerListener listener) {
		this.adListener = listener;
		return this;
	}
	
	/**
	 * Sets localExtra parameters.  A null map is ignored.
	 * 
	 * @param localExtras the extras to send with the ad request
	 */
	public ValvonexBanner setLocalExtras(Map<String, Object> localExtras) {
		// A null map keeps the current extras, which start as an empty map.
		if(localExtras != null) {
			this.localExtras = localExtras;
		}
		return this;
	}
	
	/**
	 * Read only when loadAd builds the task, so it must be set before loading; every refresh then
	 * reuses it.
	 */
	public void setRequestToken(String value) {
	    this.requestToken = value;
	}
	
	/**
     * Loads an Ad for the specified zone into the ad view.
     */
	public void loadAd(int zoneId) {
		
	    Logger2.debug(LOG_TAG, "Loading banner with zone ID " + zoneId + " and refresh interval " + this.refreshInterval);

		// Lifecycle callbacks and refresh both depend on an Activity context, so other contexts
		// are rejected through the listener rather than by an exception.
		if (!(getContext() instanceof Activity)) {
			Logger2.error(LOG_TAG, "Cannot load because context is not of type Activity");
			SdkEventDispatcher.notifyBannerFailed(adListener, this, Reason.INVALID_PARAM);
			return;
		}
		
		if (isDestroyed.get()) {
			Logger2.error(LOG_TAG, "Cannot load because it has already been destroyed");
			SdkEventDispatcher.notifyBannerFailed(adListener, this, Reason.INVALID_STATE);
			return;
		}
		
		this.zoneId = zoneId;
		// Set before the load starts, so a host resume during the load may already schedule a
		// refresh.
		hasLoaded.set(true);
		synchronized(adControllerLock)
		{
			ValvonexBannerListener internalFacingAdListener = new ValvonexBannerListener() {

				@Override
				public void onAdLoaded(ValvonexBanner banner) {
					SdkEventDispatcher.notifyBannerLoaded(adListener, banner);
					scheduleNextRefresh();
				}

				@Override
				public void onAdFailed(ValvonexBanner banner, Reason error) {
					SdkEventDispatcher.notifyBannerFailed(adListener, banner, error);
					// Only these failures are treated as temporary and keep the refresh cycle
					// alive; any other reason leaves the banner without further refreshes until
					// loadAd is called again.
					if(error == Reason.NO_FILL ||
					        error == Reason.UNABLE_TO_CONNECT_TO_SERVER ||
					        error == Reason.TIMED_OUT ||
					        error == Reason.THROTTLED) {
					    scheduleNextRefresh();
					}
				}

				@Override
				public void onAdClicked(ValvonexBanner banner) {
					SdkEventDispatcher.notifyBannerClicked(adListener, banner);
				}

				@Override
				public void onAdExpanded(ValvonexBanner banner) {
					SdkEventDispatcher.notifyBannerExpanded(adListener, banner);
				}

				@Override
				public void onAdCollapsed(ValvonexBanner banner) {
					SdkEventDispatcher.notifyBannerCollapsed(adListener, banner);
				}

                @Override
                public void onAdVideoStarted(ValvonexBanner banner) {
                    SdkEventDispatcher.notifyBannerVideoStarted(adListener, banner);
                }

                @Override
                public void onAdVideoCompleted(ValvonexBanner banner) {
                    SdkEventDispatcher.notifyBannerVideoCompleted(adListener, banner);
                    
                }
				
			};
			
			if(this.adController != null) {
				BannerAdController controller = this.adController;
				// The internal listener is handed both to the task and to BannerLoadAdListener, so
				// the app's listener is reached only through it and refresh scheduling stays in
				// one place.
				controller.loadAdTask = new BannerLoadAdTask(controller, "BannerAdController_loadAd", zoneId, requestToken, localExtras, internalFacingAdListener);
				BannerLoadAdListener loadAdListener = new BannerLoadAdListener(controller, internalFacingAdListener);
				controller.loadAdTask.withTimeout(SdkConfig.getLoadAdTimeout());
				controller.loadAdTask.withListener(loadAdListener);
				// run is called directly on the calling thread while adControllerLock is held, so
				// the controller teardown in destroy or refresh waits until this call returns.
				controller.loadAdTask.run();
			}
			else {
				Logger2.error(LOG_TAG, "Cannot load ad because ad controller is null");
				SdkEventDispatcher.notifyBannerFailed(adListener, this, Reason.INTERNAL_SDK);
			}
		}
		
	}
	
	/**
	 * Pause the ad refresh.
	 */
	public void pause() {
	    isPaused.set(true);
	    destroyRefreshTimer();
	}
	
	/**
	 * Resume a paused ad refresh.
	 */
	public void resume() {
	    isPaused.set(false);
	    scheduleNextRefresh();
	}
	
	/**
     * Clean up ad controller and related resources.  This method is thread-safe and can be called from any thread.
     * <br/>
     * Applications should call this to illustrate the intention of destroying the view.
     * <br/>
     * Once detroyed, no Ad can be loaded again in the ad view.
     */
    public void destroy() {
        // Set first, so a load or refresh running alongside teardown sees the banner as destroyed.
        isDestroyed.set(true);
        
        Logger2.debug(LOG_TAG, "Destroying banner");
        
        ListenerRegistry.notifyAdDismissedByApp(requestId);
        ListenerRegistry.unregister(requestId, mraidEventListener);
        // Nulled after unregistering, so the ad's requests can no longer reach this banner through
        // it.
        mraidEventListener = null;

        destroyRefreshTimer();
     
        if(getContext() instanceof Activity) {
            ((Activity)getContext()).getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
        activityLifecycleCallbacks = null;
        
        // view cleanup runs on the main thread
        new Handler(getContext().getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // Clearing adListener here means later relays through SdkEventDispatcher are given
                // a null listener.
                removeAllViews();
                adListener = null;
                // Taken under adControllerLock so the teardown cannot interleave with a load task
                // running inside loadAd.
                synchronized(adControllerLock) {
                	if(adController != null) {
						adController.destroy();
                		adController = null;
                	}
                }
            	
                // Removes the banner from its container, so the app does not have to detach it
                // itself.
                if(getParent() != null && getParent() instanceof ViewGroup) {
                    ((ViewGroup)getParent()).removeView(ValvonexBanner.this);
                }
            }
            
        });
    }
	
	public String getRequestId() {
	    return this.requestId;
	}
	
	private void scheduleNextRefresh() {
	    
	    // Any pending timer is cancelled first, so at most one refresh is ever queued.
	    destroyRefreshTimer();
	    
	    if(refreshInterval <= 0) {
	        return;
	    }
	    
	    if(isPaused.get()) {
	        return;
	    }
	    
	    // For example, a server value of 10000 gives 15000, while 45000 is used as it is.
	    final long intervalToUse = Math.max(refreshInterval, 15 * 1000); 
	    
	    Logger2.debug(LOG_TAG, "Scheduling next banner refresh, in " + intervalToUse + " millis");
	    
	    synchronized(refreshTimerLock) {
	        
    	    refreshTimer = new Timer();
    	    // The task fires on the Timer's own thread, so it only posts the real work to the main
    	    // looper, where view state can be read.
    	    refreshTimer.schedule(new TimerTask() {
    
                @Override
                public void run() {
                    
                    new Handler(getContext().getMainLooper()).post(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Cancelling here also ends the Timer thread that just fired, since
                            // each schedule creates a new Timer.
                            destroyRefreshTimer();
                            
                            // if ad is paused, don't do anything
                            if(isPaused.get()) {
                                return;
                            }
                            
                            // if banner has no parent, skip current refresh and attempt again at next interval
                            if(getParent() == null) {
                                Logger2.warn(LOG_TAG, "Banner has not been added to a parent view.  Will skip current refresh and attempt again at next interval.");
                                scheduleNextRefresh();
                                return;
                            }
                            
                            // if banner is not visible, skip current refresh and attempt again at next interval
                            if(getVisibility() != View.VISIBLE || !isShown()) {
                                Logger2.warn(LOG_TAG, "Banner is not visible on screen.  Will skip current refresh and attempt again at next interval.");
                                scheduleNextRefresh();
                                return;
                            } 
                            
                            // if banner has already been destroyed, don't refresh it
                            if(isDestroyed.get()) {
                                Logger2.debug(LOG_TAG, "Will not refresh ad because it has already been destroyed.");
                                return;
                            }
                            
                            // This teardown mirrors destroy but leaves isDestroyed false and the
                            // view attached, so the same banner can host the next ad.
                            removeAllViews();
                            ListenerRegistry.unregister(requestId, mraidEventListener);
                            if(getContext() instanceof Activity) {
                                ((Activity)getContext()).getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                            }
                            activityLifecycleCallbacks = null;
                            
                            synchronized(adControllerLock) {
                            	if(adController != null) {
									adController.destroy();
                            		adController = null;
                            	}
                            }
                            
                            // the next refresh is scheduled by the load callbacks
                            init();
                            // Reuses the zone from the previous load along with the current
                            // request token and local extras.
                            loadAd(zoneId);
                        }
                        
                    });
                    
                }
    	        
    	    }, intervalToUse);
	    }

	}
	
	/**
	 * With no pending timer it does nothing. Cancelling and nulling under the lock keeps a
	 * concurrent schedule from leaving a Timer running that nothing refers to.
	 */
	private void destroyRefreshTimer() {
	    
	    synchronized(refreshTimerLock) {
	    
	        if(refreshTimer != null) {
	            refreshTimer.cancel();
	            refreshTimer = null;
	        }
	        
	    }
	    
	}
	
}
