/*
 * Runs beacon monitoring through BeaconService, an Android service that is both started and bound.
 * Regions go straight to the connected service, or wait in pendingRegions until onServiceConnected
 * hands them over together with the BeaconManager. A BluetoothStateHandler follows the adapter:
 * turning off moves the service's monitored regions into savedRegions and stops the service if it
 * can quit, and turning on submits them again. The service counts as reachable only when
 * serviceRunning is true and the weak reference still resolves. That state is set on connection
 * and cleared on disconnect or stopBeacon.
 */
package com.garrotor.advert.beacon;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.adattribution.BluetoothStateHandler;
import com.garrotor.advert.adattribution.BluetoothUtils;
import com.garrotor.advert.adattribution.IBeaconEventHandler;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.permissions.PermissionHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

public class BeaconWrapper {
	private static final String BEACON_TYPE = "iBeacon";

	/**
	 * Obtained once per application; it reaches the service only when a batch of pending regions
	 * is flushed on connection.
	 */
	final BeaconManager beaconManager;

	/**
	 * A weak reference, so this wrapper does not keep the service instance alive; every use checks
	 * get() for null first.
	 */
	WeakReference<BeaconService> beaconService;
	/**
	 * True only between onServiceConnected with a LocalBinder and a disconnect or stopBeacon, not
	 * merely after startService.
	 */
	boolean serviceRunning = false;
	/**
	 * Records what bindService returned, so unbindService is called at most once per binding.
	 */
	private boolean serviceBound = false;

	private final BluetoothStateHandler bluetoothStateHandler;

	private boolean inBackground = true;

	/**
	 * Regions taken from the service when Bluetooth turns off and submitted again when it turns
	 * on.
	 */
	final List<Region> savedRegions = new ArrayList<>();
	/**
	 * Regions waiting for Bluetooth to come on or for the service to connect.
	 */
	final List<Region> pendingRegions = new ArrayList<>();

	/**
	 * The receiver is registered only if not already registered. With Bluetooth off, the off state
	 * is reported and nothing is started.
	 */
	public BeaconWrapper(final Context context, boolean inBackground) {
		beaconManager = BeaconManager.getInstanceForApplication(context);

		bluetoothStateHandler = new BluetoothStateHandler(context, BEACON_TYPE) {
			@Override
			public void onBluetoothOn() {
				// Saved regions are resubmitted to the running service, or queued and the service
				// started when none is running.
				addNewMonitoringRegions(context, savedRegions);
				savedRegions.clear();
			}

			@Override
			public void onBluetoothOff() {
				if (serviceRunning && beaconService != null && beaconService.get() != null) {
					BeaconService bs = beaconService.get();

					// Copied out before the service is given an empty list, so the regions survive
					// for onBluetoothOn.
					savedRegions.addAll(bs.getMonitoredRegions());

					bs.addNewMonitoringRegions(new ArrayList<Region>());

					// The service is stopped only when it reports it can quit; otherwise it keeps
					// running with an empty list.
					if (bs.canServiceQuit()) {
						stopBeacon(context);
					}
				}
			}
		};

		this.inBackground = inBackground;

		boolean btOn = BluetoothUtils.isBluetoothOn();

		if (!bluetoothStateHandler.isBluetoothReceiverRegistered()) {
			bluetoothStateHandler.registerBluetoothReceiver();
		}

		if (!btOn) {
			BluetoothStateHandler.reportBluetoothTurnedOff(context, BEACON_TYPE);
			Logger.logDebug("Cannot start beacon, bluetooth is disabled");
		}
	}

	public static boolean canCreate(Context context) {
		boolean manifestIncludesBluetoothAndAdmin = PermissionHelper.manifestIncludesBluetoothAndAdmin(context);
		boolean bleSupported = BluetoothUtils.isBLESupported(context);
		return manifestIncludesBluetoothAndAdmin && bleSupported;
	}

	/**
	 * The IS_BACKGROUND extra takes inBackground as it is at this moment. Binding after starting
	 * lets onServiceConnected deliver the pending regions.
	 */
	private void startBeacon(Context context) {
		IBeaconEventHandler.reportStartEvent(context);

		Intent serviceIntent = new Intent(context, BeaconService.class);
		serviceIntent.putExtra("IS_BACKGROUND", inBackground);

		context.startService(serviceIntent);

		bindBeacon(context);
	}

	/**
	 * Connection state is cleared here, not left to onServiceDisconnected, which Android does not
	 * call for an explicit unbind.
	 */
	public void stopBeacon(Context context) {
		IBeaconEventHandler.reportEndEvent(context);

		// unbindBeacon unbinds whenever a binding is held, whether or not the service has
		// connected.
		unbindBeacon(context);

		serviceRunning = false;

		if (beaconService != null) {
			beaconService.clear();
			beaconService = null;
		}

		// A started service keeps running after the last unbind until stopService is called.
		context.stopService(new Intent(context, BeaconService.class));
	}

	private void bindBeacon(Context context) {
		Intent serviceIntent = new Intent(context, BeaconService.class);
		// BIND_AUTO_CREATE creates the service if it is not running yet.
		serviceBound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindBeacon(Context context) {
		if (serviceBound) {
			// Cleared before unbinding, so a thrown exception still leaves the flag false and a
			// repeated call does nothing.
			serviceBound = false;
			try {
				context.unbindService(serviceConnection);
			} catch (Exception e) {
				AdSdkLogger.logDebug("unbindBeacon: " + e.getMessage());
			}
		}
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the state means the next addNewMonitoringRegions queues its regions and
			// starts the service again.
			serviceRunning = false;

			if (beaconService != null) {
				beaconService.clear();
				beaconService = null;
			}

			Logger.logDebug("Beacon service disconnected!");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Any other binder type leaves serviceRunning false and the pending regions untouched.
			if (service instanceof BeaconService.LocalBinder) {
				serviceRunning = true;

				BeaconService.LocalBinder binder = (BeaconService.LocalBinder) service;

				beaconService = new WeakReference<BeaconService>(binder.getInstance());

				// setBeaconManager is called only when a non-empty pending batch is flushed.
				if (!pendingRegions.isEmpty()) {
					if (beaconService != null && beaconService.get() != null) {
						beaconService.get().setBeaconManager(beaconManager);
						beaconService.get().addNewMonitoringRegions(pendingRegions);
						pendingRegions.clear();

						Logger.logDebug("Beacon service connected!");
					}
				}
			}
		}
	};

	/**
	 * Null counts as an empty list. With Bluetooth off, removeAll then addAll merges without
	 * duplicates: pending [A, B] plus [B, C] gives [A, C] and then [A, B, C].
	 */
	public void addNewMonitoringRegions(Context context, List<Region> regions) {
		if (regions == null) {
			regions = new ArrayList<Region>();
		}

		if (!BluetoothUtils.isBluetoothOn()) {
			pendingRegions.removeAll(regions);
			pendingRegions.addAll(regions);
		} else {
			if (serviceRunning && beaconService != null && beaconService.get() != null) { // Service running, add new regions
				beaconService.get().addNewMonitoringRegions(regions);
			} else { // Regions waiting for service
				// This branch appends without removing equal entries, and each call made before
				// the service connects calls startBeacon again.
				pendingRegions.addAll(regions);
				startBeacon(context);
			}
		}
	}

	/**
	 * The receiver is unregistered first, so Bluetooth changes cannot restart anything after the
	 * service is stopped.
	 */
	public void destroy(Context context) {
		Logger.logDebug("BeaconWrapper - destroy called!");

		if (bluetoothStateHandler.isBluetoothReceiverRegistered()) {
			bluetoothStateHandler.unregisterBluetoothReciver();
		}

		stopBeacon(context);
	}

	private static boolean hasBluetoothPermissions(Context context) {
		return Utils.checkPermission(context, Manifest.permission.BLUETOOTH)
				&& Utils.checkPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
	}

	private static boolean hasWakeLockPermission(Context context) {
		return Utils.checkPermission(context, Manifest.permission.WAKE_LOCK);
	}

	public boolean isServiceRunning() {
		return serviceRunning;
	}

	/**
	 * Returns false whenever no connected service instance can be reached.
	 */
	public boolean canServiceQuit() {
		if (serviceRunning && beaconService != null && beaconService.get() != null) {
			return beaconService.get().canServiceQuit();
		}

		return false;
	}

	/**
	 * The stored flag is used by the next startBeacon; a connected service is also switched right
	 * away.
	 */
	public void setAppInBackground(boolean inBackground) {
		this.inBackground = inBackground;
		if (beaconService != null && beaconService.get() != null && isServiceRunning()) {
			BeaconService bs = beaconService.get();
			bs.setBackgroundMode(inBackground);
		}
	}
}
