package com.garrotor.advert.adattribution;

import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Task for sorting {@link GeofenceRegion}s from a list accordingly to their distance from input location.
 * Results will be delivered through listener.
 */
class GeofenceRegionsSortTask extends AsyncTask<Void, Void, List<GeofenceRegion>> {
    private final List<GeofenceRegion> regions;
    private final Location location;
    private final int limit;
    private final Listener listener;
    private final int wakeLockId;

    public GeofenceRegionsSortTask(List<GeofenceRegion> regions, Location location, int limit, Listener listener, int wakeLockId) {
        this.regions = regions;
        // The location is fuzzed once here, so every region in both groups is ranked against the
        // same fuzzed point rather than the exact input.
        this.location = Utils.getFuzzedLocation(location);
        this.limit = limit;
        this.listener = listener;
        this.wakeLockId = wakeLockId;
    }

    @Override
    protected List<GeofenceRegion> doInBackground(Void... args) {
        // A null region list yields an empty result, not null, so the listener always receives a
        // list.
        if (regions == null) {
            return new ArrayList<>();
        }

        List<GeofenceRegion> regionsList = new ArrayList<>();
        List<GeofenceRegion> iBeaconRegions = new ArrayList<>();

        // Split by runtime type: anything that is a BeaconRegion goes to the beacon group,
        // everything else is treated as a geofence.
        for (int i = 0; i < regions.size(); i++) {
            if (regions.get(i) instanceof BeaconRegion) {
                iBeaconRegions.add(regions.get(i));
            } else {
                regionsList.add(regions.get(i));
            }
        }

        // geofences and beacon regions are sorted separately, each group limited on its own
        GeofenceRegionSorter geofenceSorter = new GeofenceRegionSorter(regionsList, this.location);
        GeofenceRegionSorter beaconSorter = new GeofenceRegionSorter(iBeaconRegions, this.location);

        List<GeofenceRegion> sortedFences = new ArrayList<>();

        // Empty groups are skipped. The result holds up to limit geofences followed by up to limit
        // beacons, so its size can reach twice the limit.
        if (!geofenceSorter.getRegions().isEmpty()) {
            sortedFences.addAll(geofenceSorter.getNearestRegions(this.limit));
        }

        if (!beaconSorter.getRegions().isEmpty()) {
            sortedFences.addAll(beaconSorter.getNearestRegions(this.limit));
        }

        return sortedFences;
    }

    @Override
    protected void onPostExecute(List<GeofenceRegion> result) {
        deliverResult(result);
    }

    /**
     * The listener is called before the wake lock is released. A listener that throws leaves the
     * lock held.
     */
    protected void deliverResult(List<GeofenceRegion> result) {
        listener.onFinished(result);

        WakeLockManager.instance().releaseLock(wakeLockId);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The lock is registered on the UI thread before doInBackground starts. deliverResult
        // releases it under the same wakeLockId.
        WakeLockManager.instance().addNewLockedTask(wakeLockId);
    }

    /**
     * Callback for receiving results.
     */
    public interface Listener {
        /**
         * Callback method that will receive sorted regions.
         * @param regions A list of {@link GeofenceRegion} sorted by distance from center of that region
         *                to input location.
         */
        void onFinished(List<GeofenceRegion> regions);
    }
}
