/*
 * Bridges the altbeacon BeaconManager to the ad attribution events. Clients bind in-process, get
 * the instance through LocalBinder, then set the beacon manager and the regions to monitor; the
 * service registers as the manager's monitor notifier and reports each entry or exit through
 * IBeaconEventHandler, with the region's unique id as the event id. backgroundMode is remembered
 * so it applies to a manager set later.
 */
package com.garrotor.advert.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrotor.advert.adattribution.BeaconRegion;
import com.garrotor.advert.adattribution.GeofenceRegion;
import com.garrotor.advert.adattribution.IBeaconEventHandler;
import com.garrotor.advert.internal.Logger;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Monitors the iBeacon regions of the ad attribution: entering or leaving one is reported as an
 * attribution event (see IBeaconEventHandler). Bound by BeaconWrapper, which hands it the beacon
 * manager and the regions.
 */
public class BeaconService extends Service implements MonitorNotifier {

	public class LocalBinder extends Binder {
		public BeaconService getInstance() {
			return BeaconService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private BeaconManager beaconManager;
	private boolean backgroundMode;

	/**
	 * @return the beacon regions (with a UUID) of the regions, as regions to monitor
	 */
	public static List<Region> getBeaconRegions(List<GeofenceRegion> regions) {
		List<Region> result = new ArrayList<>();
		if (regions == null) {
			return result;
		}
		for (GeofenceRegion region : regions) {
			// Regions that are not BeaconRegion, or have no GUID, are skipped, so the result may
			// be shorter than the input.
			if (region instanceof BeaconRegion && ((BeaconRegion) region).getGuid() != null) {
				BeaconRegion beacon = (BeaconRegion) region;
				// The region id becomes the unique id that entry and exit events report; the GUID
				// is parsed as the first identifier, the major and minor numbers as the second and
				// third.
				result.add(new Region(beacon.id, Identifier.parse(beacon.getGuid()),
						Identifier.fromInt(beacon.getMajorNumber()), Identifier.fromInt(beacon.getMinorNumber())));
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.logDebug("BeaconService - created");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Without the extra the current mode is kept; START_NOT_STICKY means the system does
			// not restart the service after killing it.
			setBackgroundMode(intent.getBooleanExtra("IS_BACKGROUND", backgroundMode));
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public synchronized void setBeaconManager(BeaconManager beaconManager) {
		if (this.beaconManager != null) {
			// Detaching from the previous manager stops it from calling this service.
			this.beaconManager.removeMonitorNotifier(this);
		}
		this.beaconManager = beaconManager;
		if (beaconManager != null) {
			beaconManager.addMonitorNotifier(this);
			// Applies the remembered mode, so a setBackgroundMode call made before any manager
			// existed still takes effect.
			beaconManager.setBackgroundMode(backgroundMode);
		}
	}

	/**
	 * Monitors exactly the given regions: the others stop being monitored.
	 */
	public synchronized void addNewMonitoringRegions(List<Region> regions) {
		if (beaconManager == null) {
			Logger.logWarning("BeaconService - no beacon manager yet");
			return;
		}
		try {
			for (Region monitored : beaconManager.getMonitoredRegions()) {
				// Region equality decides which monitored regions are kept.
				if (!regions.contains(monitored)) {
					beaconManager.stopMonitoringBeaconsInRegion(monitored);
				}
			}
			for (Region region : regions) {
				// Every given region is started again, including ones already monitored.
				beaconManager.startMonitoringBeaconsInRegion(region);
			}
		} catch (RemoteException e) {
			// A failure leaves the change half done: some regions may be stopped and others not
			// yet started.
			Logger.logError("BeaconService - cannot change monitored regions: " + e.getMessage());
		}
	}

	public synchronized Collection<Region> getMonitoredRegions() {
		return beaconManager != null ? beaconManager.getMonitoredRegions() : new ArrayList<Region>();
	}

	/**
	 * @return true when no region is monitored any more
	 */
	public synchronized boolean canServiceQuit() {
		// Also true before a manager is set, as getMonitoredRegions then returns an empty list.
		return getMonitoredRegions().isEmpty();
	}

	public synchronized void setBackgroundMode(boolean inBackground) {
		this.backgroundMode = inBackground;
		if (beaconManager != null) {
			beaconManager.setBackgroundMode(inBackground);
		}
	}

	@Override
	public void didEnterRegion(Region region) {
		IBeaconEventHandler.reportEnterEvent(getApplicationContext(), region.getUniqueId(), describe(region));
	}

	@Override
	public void didExitRegion(Region region) {
		IBeaconEventHandler.reportExitEvent(getApplicationContext(), region.getUniqueId(), describe(region));
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {
		Logger.logDebug("BeaconService - " + region.getUniqueId() + (state == INSIDE ? " inside" : " outside"));
	}

	private static String describe(Region region) {
		// For a region built by getBeaconRegions this gives guid:major:minor, sent as the event's
		// name.
		return region.getId1() + ":" + region.getId2() + ":" + region.getId3();
	}

	@Override
	public void onDestroy() {
		setBeaconManager(null);
		Logger.logDebug("BeaconService - destroyed");
		super.onDestroy();
	}
}
