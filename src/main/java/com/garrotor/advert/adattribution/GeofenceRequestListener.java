/*
 * Callback for the handler's geofence add and remove requests. On success it updates the handler's
 * monitoredRegions, stores the ids through storeRegions and sends START or END events; on failure
 * it only logs. When a removal carries addRegions, the same listener issues the add afterwards.
 * finish then dispatches pending events if the handler is finishing, queries regions on startup,
 * and releases the wake lock.
 */
package com.garrotor.advert.adattribution;

import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.WakeLockManager;

import java.util.List;

class GeofenceRequestListener implements GeofenceRequestCallback {
	final AdvAttributionHandler owner;
	protected List<GeofenceRegion> removeRegions;
	protected List<GeofenceRegion> addRegions;
	/**
	 * When true, ADD_LIST success sends no START event and finish starts a region query.
	 */
	protected boolean startup;
	private final int wakeLockId;

	/**
	 * No wake lock is acquired; finish releases id 0.
	 */
	public GeofenceRequestListener(final AdvAttributionHandler owner) {
		this.owner = owner;
		this.startup = false;
		this.removeRegions = null;
		this.addRegions = null;
		this.wakeLockId = 0;
	}

	/**
	 * Leaves both region lists null, which fits REMOVE_ALL, where ids are read from the owner
	 * instead.
	 */
	public GeofenceRequestListener(final AdvAttributionHandler owner, int wakeLockId) {
		this.owner = owner;
		this.startup = false;
		this.wakeLockId = wakeLockId;

		// acquire wake lock
		WakeLockManager.getInstance().acquire(wakeLockId);
	}

	/**
	 * The acquire here is matched by the release in finish.
	 */
	public GeofenceRequestListener(final AdvAttributionHandler owner, final List<GeofenceRegion> removeRegions,
		final List<GeofenceRegion> addRegions, int wakeLockId) {
		this.owner = owner;
		this.startup = false;
		this.wakeLockId = wakeLockId;
		this.removeRegions = removeRegions;
		this.addRegions = addRegions;

		// acquire wake lock
		WakeLockManager.getInstance().acquire(wakeLockId);
	}

	@Override
	public void onRequestSuccess(final GeofenceRequester.RequestType type) {
		String[] regionIds;
		switch (type) {
			case ADD_LIST:
				// A START event is sent only outside startup and only when at least one id was
				// added.
				regionIds = this.addRegions != null ? SupportServiceUtils.getIds(this.addRegions) : new String[0];
				Logger.debug("VerveSupportService - added " + regionIds.length + " geofence(s)");
				this.owner.monitoredRegions.addAll(this.addRegions);
				this.owner.storeRegions(wakeLockId);

				if (!startup && regionIds.length > 0) {
					SupportServiceUtils.sendEvent(
						owner.context,
						GeofenceEvent.EventType.START,
						GeofenceEvent.MonitoredType.REGION,
						regionIds, null);
				}
				break;

			case REMOVE_LIST:
				regionIds = this.removeRegions != null ? SupportServiceUtils.getIds(this.removeRegions) : new String[0];
				Logger.debug("VerveSupportService - removed " + regionIds.length + " geofence(s)");
				// removeAll matches by equality, so equal regions are removed even if they are
				// different instances.
				this.owner.monitoredRegions.removeAll(removeRegions);
				this.owner.storeRegions(wakeLockId);

				if (regionIds.length > 0) {
					SupportServiceUtils.sendEvent(
						owner.context,
						GeofenceEvent.EventType.END,
						GeofenceEvent.MonitoredType.REGION,
						regionIds, null);
				}

				// Reusing this listener means the add completes through ADD_LIST and finish again.
				// The extra acquire covers that second finish. Example: remove {A} with add {C}
				// ends A with an END event, then adds C and sends START for C.
				if (addRegions != null && !addRegions.isEmpty()) {
					// acquire wake lock
					WakeLockManager.getInstance().acquire(wakeLockId);
					SupportServiceUtils.addGeofences(
						owner.context,
						SupportServiceUtils.toGeofences(addRegions),
						this);
				}
				break;

			case REMOVE_ALL:
				final String[] tempRegionIds;
				// Ids are captured under the lock before clear, so the END event names what was
				// being monitored.
				synchronized (owner.monitoredRegions) {
					tempRegionIds = SupportServiceUtils.getIds(owner.monitoredRegions);
				}

				Logger.debug("VerveSupportService - removed all monitored geofences");
				this.owner.monitoredRegions.clear();
				this.owner.storeRegions(wakeLockId);

				if (tempRegionIds != null && tempRegionIds.length > 0) {
					SupportServiceUtils.sendEvent(
						owner.context,
						GeofenceEvent.EventType.END,
						GeofenceEvent.MonitoredType.REGION,
						tempRegionIds, null);
				}
				break;
		}
		// finish request
		finish();
	}

	@Override
	public void onRequestFailure(final GeofenceRequester.RequestType type, final Exception exception) {
		switch (type) {
			case ADD_LIST:
				Logger.debug("VerveSupportService - failed to add geofence(s)", exception);
				break;

			case REMOVE_LIST:
				Logger.debug("VerveSupportService - failed to remove geofence(s)", exception);
				break;

			case REMOVE_ALL:
				Logger.debug("VerveSupportService - failed to remove all monitored geofences", exception);
				break;
		}

		finish();
	}

	private void finish() {
		if (this.owner.finishing) {
			// dispatch pending events
			this.owner.dispatchPendingEvents();
		} else if (startup) {
			this.owner.queryRegions(0);
		}

		WakeLockManager.getInstance().release(wakeLockId);
	}
}
