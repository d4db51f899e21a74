/*
 * Base for periodic location sampling. Each request holds a wake lock and runs the subclass's
 * requestLocation on a fresh HandlerThread; the request normally ends when that thread's timeout
 * calls finishRequest. finishRequest picks the most accurate collected fix, reports it, and
 * schedules the next request through ScheduleHelper. The delay grows by a Fibonacci back-off while
 * the device stays within the distance threshold of a fix cached in LocationProxy. The requesting
 * flag blocks overlapping requests, and the last request time kept in shared preferences lets
 * setActive wait out the rest of the active interval.
 */
package com.garrotor.advert.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.garrotor.advert.adattribution.ScheduleHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;

import java.util.concurrent.CopyOnWriteArrayList;

abstract class LocationHandler {
	int wakeLockId;
	/**
	 * True while a back-off fix is held in LocationProxy; resetBackoff clears that fix only when
	 * this is set.
	 */
	private boolean locationCached = false;
	/**
	 * Count of consecutive samples within distanceThreshold, capped at maxBackoffSteps; it picks
	 * the Fibonacci term added to the interval.
	 */
	private int backoffCount = 0;
	LocationThread locationThread;
	protected boolean active = true;
	protected final Context context;
	protected LocationSettings settings;
	protected boolean requesting;
	protected LocationUpdateListener listener;
	protected final boolean hasFinePermission;
	private static final String SETTINGS_PREF_NAME = "LocationHandler.Settings";
	private static final String LAST_REQUEST_KEY = "LocationHandler.LastRequestTime";
    /**
     * Handle of the pending scheduled request, passed back to ScheduleHelper so that rescheduling
     * or cancelling refers to it.
     */
    private PendingIntent pendingIntent;

    LocationHandler(LocationSettings settings, boolean active, LocationUpdateListener listener, Context context) {
		this.hasFinePermission = Utils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION");
		this.settings = settings;
		this.listener = listener;
		this.context = context;
		this.active = active;
		initialize();
	}
	
	protected void notifyLocation(Location location, boolean reverseGeocoded) {
		if (listener != null) {
			listener.onLocationUpdated(location, reverseGeocoded, getHandlerType());
		}
	}
	
	public void stop() {
		if (locationThread != null) {
			locationThread.quit();
		}
		listener = null;
        cancelScheduledRequest();
        release();
	}

	private void scheduleRequest(int milliSecondStartTime) {
        pendingIntent = ScheduleHelper.scheduleEvent(context, pendingIntent, milliSecondStartTime, "start_location_request", getEventData());
    }

    private void cancelScheduledRequest() {
        ScheduleHelper.cancelEvent(context, pendingIntent);
        pendingIntent = null;
    }

	protected int getInterval() {
		return active ? settings.activeInterval : settings.passiveInterval;
	}
	
	private void resetBackoff() {
		backoffCount = 0;
		if (locationCached) {
			LocationProxy.clear(context);
			this.locationCached = false;
		}
	}
	
	/**
	 * Example: activeInterval 60000, threshold 50, maxBackoffSteps 4. Successive non-first fixes
	 * under 50 m apart give backoffCount 1,2,3,4,4 and add 1,1,2,3,3 minutes. A move beyond 50 m
	 * resets the count and clears the cache, so the next finishRequest treats its sample as a
	 * first fix.
	 */
	final synchronized int computeInterval(float distance, Location location, boolean firstFix) {
		int interval = getInterval();
		int threshold = settings.distanceThreshold;

		if (location != null) {
			if (firstFix) {
				LocationProxy.store(context, location);
			} else {
				if (distance > threshold) {
					resetBackoff();
				} else {
					// Device has not moved much: back off by a Fibonacci number of minutes
					locationCached = true;
					if (backoffCount == 0) {
						// Only the first fix of a back-off run is cached, so distance is measured
						// from where the device settled, not from the latest sample.
						LocationProxy.store(context, location);
					}
					if (backoffCount < settings.maxBackoffSteps) {
						backoffCount++;
					}
					interval += fibonacci(backoffCount) * 60 * 1000;
				}
			}
		}
		
		return interval;
	}
	
	private int fibonacci(int n) {
	    if (n <= 0) {
	    	return 0;
	    }
	    if (n == 1 || n == 2) {
	    	return 1;
	    }
	    return fibonacci(n-1) + fibonacci(n-2);
	}
	
	protected synchronized int getConfiguredInterval() {
		int interval = active ? settings.activeMinInterval : settings.passiveMinInterval;
		// A negative configured minimum is replaced by fallbackInterval.
		return interval < 0 ? settings.fallbackInterval : interval;
	}
	
	int getEffectiveInterval() {
		// Returns 0 in coarse or power-save mode; startTimeout then uses 5000 ms, and
		// restartThread may end the request early.
		return Utils.isCoarseOrPowerSave(context) ? 0 : getConfiguredInterval();
	}
	
	/**
	* Sets passive/active mode of updates.
	*/
	public void setActive(boolean active) {
		this.active = active;
		long lastRequestTimestamp = getLastRequestTime();

		// Example: with activeInterval 60000 and the last request 20000 ms ago, the next request
		// is scheduled 40000 ms later; with no stored time (0) the request starts at once.
		if (active && lastRequestTimestamp != 0) {
			int interval = settings.activeInterval;
			long timePassed = System.currentTimeMillis() - lastRequestTimestamp;
			if (timePassed > interval) {
				requestImmediately();
			} else {
				scheduleAfter((int) (interval - timePassed));
			}
		} else {
			if (!active) {
				resetBackoff();
			}
			requestImmediately();
		}
	}
	
	void requestImmediately() {
		beginRequest(0);
	}
	
	/**
	 * wakeLockId is overwritten even while a request is running, so finishRequest releases the
	 * most recently passed ID.
	 */
	void beginRequest(final int wakeLockID) {
		this.wakeLockId = wakeLockID;
		if (!requesting) {
			WakeLockManager.instance().addNewLockedTask(wakeLockID);
			this.requesting = true;
			// Saved before the attempt, so setActive measures from the start of the last request
			// whether or not it succeeded.
			this.saveLastRequestTime();
			if (Utils.isLocationsEnabled(context)) {
				startLocationThread(new LocationTask() {
					@Override
					public void execute() {
						try {
							requestLocation();
						} catch (Exception issue) {
							// Any exception from requestLocation is handled like missing
							// permission.
							handlePermissionDenied(wakeLockID);
						}

						WakeLockManager.instance().releaseLock(wakeLockID);
					}
				});
			} else {
				handlePermissionDenied(wakeLockID);
			}
		}
	}

	/**
	 * Ends the attempt without reporting a location: it quits the thread, clears requesting and
	 * schedules the next request after getInterval().
	 */
	final void handlePermissionDenied(int wakeLockID) {
		Logger.logWarning("Please add/enable Location Permission");
		if (locationThread != null) {
			locationThread.quit();
		}
		requesting = false;
		scheduleNextUpdate();
		WakeLockManager.instance().forceReleaseLock(wakeLockID);
	}
	
	private synchronized void startLocationThread(LocationTask callback) {
		if (locationThread != null) {
			locationThread.quit();
		}
		// On OutOfMemoryError the field still holds the previous, already quit thread, and
		// restartThread acts through that thread only when the effective interval is 0 or less.
		try {
			locationThread = new LocationThread(this, "LocationHandlerThread", callback);
			locationThread.start();
		} catch (OutOfMemoryError error) {
			System.gc();
			restartThread();
		}
	}
	
	/**
	 * true waits a full getInterval() under the new settings; false requests at once.
	 */
	void updateSettings(LocationSettings newSettings, boolean considerLastRequest) {
		settings = newSettings;
		if (considerLastRequest) {
			scheduleNextUpdate();
		} else {
			requestImmediately();
		}
	}
	
	final synchronized void scheduleAfter(int milliSecondTime) {
        scheduleRequest(milliSecondTime);
	}

	synchronized void scheduleNextUpdate() {
		scheduleAfter(getInterval());
	}
	
	private void saveLastRequestTime() {
		context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE)
				.edit().putLong(LAST_REQUEST_KEY, System.currentTimeMillis()).apply();
	}
	
	private long getLastRequestTime() {
		return context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE)
				.getLong(LAST_REQUEST_KEY, 0);
	}
	
	protected abstract void initialize();
	protected abstract LocationHandlerType getHandlerType();
	protected abstract int getEventData();
	protected abstract void release();
	abstract void onStopped();
	protected abstract Location getLastKnownLocation();
	protected abstract void requestLocation() throws Exception;

    void restartThread() {
		if (locationThread != null && getEffectiveInterval() <= 0) {
			locationThread.cancelTimeout();
			locationThread.finishRequest();
		}
	}

	enum LocationHandlerType {
		GOOGLE,
		ALTERNATIVE
	}

	static class LocationSettings {
		int passiveInterval;
		int activeInterval;
		int fallbackInterval;
		int passiveMinInterval;
		int activeMinInterval;
		int distanceThreshold;
		int maxBackoffSteps;
		int timeout;
		int retryDelay;
	}

	interface LocationTask {
		void execute();
	}

	static class LocationThread extends HandlerThread {
		final LocationHandler owner;
		/**
		 * Fixes collected by addLocation during one request; they are read and cleared only in
		 * finishRequest.
		 */
		private final CopyOnWriteArrayList<Location> pendingLocations = new CopyOnWriteArrayList<>();
		private Handler handler;

		private TimeoutTask timeoutTask;
		private LocationTask callback;


		LocationThread(LocationHandler owner, String name, LocationTask callback) {
			super(name);
			this.owner = owner;
			this.callback = callback;

			timeoutTask = new TimeoutTask(this);
		}
		
		@Override
		protected void onLooperPrepared() {
			super.onLooperPrepared();
			// The timeout is posted before the task runs, so it is already queued when
			// requestLocation starts.
			startTimeout();
			callback.execute();
		}

		synchronized void finishRequest() {
			owner.release();
			Location best = null;
			for (Location loc : pendingLocations) {
				// Fixes without accuracy are skipped, and the smallest accuracy radius wins, for
				// example 12 m over 30 m.
				if (loc.hasAccuracy() && (best == null || loc.getAccuracy() < best.getAccuracy())) {
					best = loc;
				}
			}
			
			if (best == null) {
				best = owner.getLastKnownLocation();
			}
			Location lastCached = LocationProxy.read(owner.context);
			
			float distance;
			// With no cached fix the sample counts as a first fix and is stored; with no best fix
			// the base interval is used. Otherwise a distance of 0 means not moved.
			if (lastCached == null || best == null) {
				distance = 0f;
			} else {
				distance = best.distanceTo(lastCached);
			}

			pendingLocations.clear();
			if (owner.listener != null && best != null) {
				owner.listener.onLocationUpdated(best, false, owner.getHandlerType());
			}
			// Scheduled before requesting is cleared and the thread quits, so the next request is
			// always queued first.
			owner.scheduleAfter(owner.computeInterval(distance, best, lastCached == null));
			owner.requesting = false;

			quit();
			owner.locationThread = null;
			
			WakeLockManager.instance().releaseLock(owner.wakeLockId);
		}
		
		synchronized void addLocation(Location location) {
			if (pendingLocations != null) {
				pendingLocations.add(location);
			}
		}

		@Override
		public boolean quit() {
			this.callback = null;
			cancelTimeout();
			return super.quit();
		}

		private synchronized void startTimeout() {
			handler = new Handler(getLooper());
			// The timeout equals the effective interval, or 5000 ms when that is 0 or less.
			int currentInterval = owner.getEffectiveInterval();
			if (currentInterval <= 0) {
				currentInterval = 5000;
			}
			if (handler != null && timeoutTask != null) {
				handler.postDelayed(this.timeoutTask, currentInterval);
			}
		}

		final synchronized void cancelTimeout() {
			if (timeoutTask != null) {
				timeoutTask.cancel();
				if (handler != null) {
					handler.removeCallbacks(timeoutTask);
				}
				timeoutTask = null;
			}
			handler = null;
		}

		static class TimeoutTask implements Runnable {
			final LocationThread owner;
			/**
			 * volatile, so a cancel from another thread stops a run that is already dequeued on
			 * the looper.
			 */
			private volatile boolean active;

			TimeoutTask(LocationThread owner) {
				this.owner = owner;
				this.active = true;
			}

			@Override
			public void run() {
				if (active) {
					owner.finishRequest();
				}
			}

			public void cancel() {
				this.active = false;
			}
		}
	}
}
