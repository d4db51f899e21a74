/*
 * Runs geofence monitoring as a sticky background service. A "start" command sets the static
 * running flag, then either removes all geofences on first launch or loads stored regions through
 * GeofenceFetchTask. A single Timer fires a one-shot query task and repeating sort and dispatch
 * tasks, which call back into runQuery, runSort and dispatchEvents. Sorted region lists come back
 * through updateGeofences, which diffs them against monitoredGeofences and asks GeofenceUtils to
 * remove or add geofences. A "stop" command sets finishing, which cancels the timer, removes all
 * geofences and blocks any later scheduling or command.
 */
package com.garrotor.advert.geofence;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.garrotor.advert.internal.VerveLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

/**
 * Background service that periodically queries, sorts and monitors geofence regions
 */
public class GeofenceBackgroundService extends Service {

	/**
	 * Static, so isRunning answers across instances; it is set by the first accepted start and
	 * cleared only in onDestroy.
	 */
	private static boolean running = false;
	/**
	 * Once true it stays true for this instance. Package-visible so the request callback can check
	 * it and call finish.
	 */
	boolean finishing = false;
	/**
	 * At most one Timer exists at a time, because every scheduling path cancels the old one first;
	 * null when nothing is scheduled.
	 */
	private Timer timer;
	/**
	 * Started in onCreate and stopped in onDestroy; runQuery and runSort both read its last
	 * location.
	 */
	private LocationProvider locator;
	/** Keep track of monitored geofences */
	private List<GeofenceRegion> monitoredGeofences = Collections.synchronizedList(new ArrayList<GeofenceRegion>());

	public GeofenceBackgroundService() {
	}

	public static boolean isRunning() {
		return running;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only an intent whose debugmode extra is true gets a binder; any other bind receives
		// null.
		IBinder result = null;
		if (intent.getBooleanExtra("debugmode", false)) {
			result = new GeofenceBackgroundServiceBinder(this);
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		VerveLogger.info("GeofenceBackgroundService - created");
		locator = new LocationProvider(getApplicationContext());
		locator.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// treat a null intent (sticky restart) as a start request
			intent = new Intent("start");
		}

		// After stop, every command, including a new start, is only logged until the service is
		// destroyed.
		if (finishing) {
			VerveLogger.info("GeofenceBackgroundService - " + intent.getAction() + " action ignored - isRunning:" + running + ", isFinishing:" + finishing);
		} else {
			// The running check makes a repeated start a no-op, so regions are not fetched twice.
			if (!running && "start".equals(intent.getAction())) {
				running = true;
				VerveLogger.info("GeofenceBackgroundService - started");
				GeofenceUtils.sendLocalBroadcast(getApplicationContext(), "GEOFENCE_SERVICE_ENABLED");
				// check if we are in "first launch" mode
				if (GeofenceSettings.isFirstLaunch(getApplicationContext())) {
					GeofenceUtils.removeAllGeofences(getApplicationContext(), new GeofenceBackgroundServiceInitCallback(this, null));
					// disable the first launch flag
					GeofenceSettings.setFirstLaunch(getApplicationContext(), false);
				} else {
					new GeofenceFetchTask(getApplicationContext(), new GeofenceBackgroundServiceLoadListener(this)).execute();
				}
			}

			// Stop acts only while running and does not clear running; onDestroy does that.
			if (running && "stop".equals(intent.getAction())) {
				finishing = true;
				VerveLogger.info("GeofenceBackgroundService - stopped");
				stopTasks();
			}
		}

		// START_STICKY lets the system restart the service with a null intent, which the check
		// above turns into a start.
		return START_STICKY;
	}

	private void stopTasks() {
		// The timer goes first, so no query, sort or dispatch task runs while the remove-all
		// request is pending.
		cancelTasks();
		GeofenceUtils.removeAllGeofences(getApplicationContext(), new GeofenceBackgroundServiceRequestCallback(this));
	}

	final void finish() {
		// Pending events get one more dispatch before the service stops itself.
		dispatchEvents();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		VerveLogger.info("GeofenceBackgroundService - destroyed");
		// Cleared here so the next instance of the service can accept a start.
		running = false;
		cancelTasks();
		locator.stop();
		GeofenceUtils.sendLocalBroadcast(getApplicationContext(), "GEOFENCE_SERVICE_DISABLED");
	}

	private void cancelTasks() {
		if (timer != null) {
			VerveLogger.info("GeofenceBackgroundService - cancel tasks");
			// cancel stops future runs and purge drops the cancelled tasks; setting null makes
			// repeated calls harmless.
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	final void rescheduleTasks() {
		// With the default query period the next query runs 12 hours later.
		scheduleTasks(GeofenceSettings.getQueryPeriod(getApplicationContext()));
	}

	private void scheduleTasks(long delay) {
		// Refusing to schedule while finishing keeps a late query callback from restarting the
		// timers after stop.
		if (!finishing) {
			cancelTasks();
			
			VerveLogger.info("GeofenceBackgroundService - schedule tasks");

			timer = new Timer();
			// Query runs once after the delay, while sort and dispatch run at once and then
			// repeat. With defaults: query after 12 h, sort now and every 4 h, dispatch now and
			// every 15 min.
			timer.schedule(new QueryTimerTask(this), delay);
			timer.schedule(new SortTimerTask(this), 0, GeofenceSettings.getSortPeriod(getApplicationContext()));
			timer.schedule(new DispatchTimerTask(this), 0, GeofenceSettings.getDispatchPeriod(getApplicationContext()));
		}
	}

	final void runQuery() {
		VerveLogger.info("GeofenceBackgroundService - do query task...");
		
		// This also stops sort and dispatch; they restart when scheduleTasks runs again, either
		// after 15 minutes below or through QueryTaskListener, which reschedules on both success
		// and failure.
		cancelTasks();

		final Location location = locator.getLastLocation();
		if (location == null) {
			// Without a known location the query is retried 15 minutes later instead of waiting a
			// full query period.
			scheduleTasks(15 * DateUtils.MINUTE_IN_MILLIS);
		} else {
			// query regions around the last known location
			final GeofenceQueryTask mQueryTask = new GeofenceQueryTask(getApplicationContext(), location, new QueryTaskListener(this));
			mQueryTask.execute();
		}
	}

	final void runSort() {
		VerveLogger.info("GeofenceBackgroundService - do sort task...");
		
		final Location location = locator.getLastLocation();
		// Sorting needs a location; when none is known this round is skipped and the repeating
		// sort task tries again next period.
		if (location != null) {
			new GeofenceSortTask(getApplicationContext(), new SortTaskListener(this, location)).execute();
		}
	}

	final void dispatchEvents() {
		VerveLogger.info("GeofenceBackgroundService - dispatch events...");
		
		new GeofenceEventDispatchTask(getApplicationContext()).execute();
	}

	/**
	 * Diffs the new region list against monitoredGeofences. Example: monitored {A, B}, regions {B,
	 * C} gives add {C}, remove {A}, and the monitored list becomes {B, C}.
	 */
	void updateGeofences(List<GeofenceRegion> regions) {
		if (regions != null && !regions.isEmpty()) {
			// do the monitored list search to determine what geofences should be removed/added
			
			List<GeofenceRegion> addGeofences = new ArrayList<GeofenceRegion>();
			List<GeofenceRegion> removeGeofences = new ArrayList<GeofenceRegion>();
			
			// Iterating a synchronizedList needs a manual lock on the list itself; it also keeps
			// the diff and the update atomic.
			synchronized (monitoredGeofences) {
				for (GeofenceRegion elem : regions) {
					if (!monitoredGeofences.contains(elem)) {
						addGeofences.add(elem);
					}
				}
				for (GeofenceRegion monitoredElem : monitoredGeofences) {
					if (!regions.contains(monitoredElem)) {
						removeGeofences.add(monitoredElem);
					}
				}
				// The monitored list is updated before the platform request completes, so it
				// reflects what was asked for, not what succeeded.
				monitoredGeofences.removeAll(removeGeofences);
				monitoredGeofences.addAll(addGeofences);
			}

			if (!removeGeofences.isEmpty()) {
				// remove monitored geofences that are no longer on the list, then add the new ones
				GeofenceUtils.removeGeofences(getApplicationContext(), GeofenceUtils.toGeofenceList(removeGeofences), new GeofenceBackgroundServiceRequestCallback(this, removeGeofences, addGeofences));
			} else if (!addGeofences.isEmpty()) {
				// add new geofences
				GeofenceUtils.addGeofences(getApplicationContext(), GeofenceUtils.toGeofenceList(addGeofences), new GeofenceBackgroundServiceRequestCallback(this, null, addGeofences));
			} else {
				VerveLogger.info("GeofenceBackgroundService - 0 geofences to add/remove");
			}
		} else {
			// if there was no list to begin with -- remove all geofences
			monitoredGeofences.clear();
			// A null or empty list clears local tracking and removes every registered geofence.
			GeofenceUtils.removeAllGeofences(getApplicationContext(), new GeofenceBackgroundServiceRequestCallback(this));
		}
	}

}
