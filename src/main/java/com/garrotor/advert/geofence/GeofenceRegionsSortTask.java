/*
 * Sorts a region list by a location on an AsyncTask worker thread and passes at most maxResults
 * regions to the listener on the main thread. GeofenceRegionSorter does the ordering and the cut;
 * this class only runs it and delivers the result.
 */
package com.garrotor.advert.geofence;

import android.location.Location;
import android.os.AsyncTask;

import java.util.List;

/**
 * This async task sorts the given regions list by the given location and delivers at most the given number of regions
 */
class GeofenceRegionsSortTask extends AsyncTask<Void, Void, List<GeofenceRegion>> {

    private List<GeofenceRegion> regions;
    private Location location;
    private int maxResults;
    private Listener listener;

    public GeofenceRegionsSortTask(List<GeofenceRegion> list, Location where, int max, Listener callback) {
        this.regions = list;
        this.location = where;
        this.maxResults = max;
        this.listener = callback;
    }

    @Override
    protected List<GeofenceRegion> doInBackground(Void... params) {
        // Runs on the worker thread; the work lives in sortRegions so a subclass can replace it.
        return sortRegions(params);
    }

    protected List<GeofenceRegion> sortRegions(Void... params) {
        final GeofenceRegionSorter sorter = new GeofenceRegionSorter(regions, location);
        // SortTaskListener passes 100 here when its list holds 100 or more regions.
        final List<GeofenceRegion> result = sorter.sort(maxResults);
        return result;
    }

    @Override
    protected void onPostExecute(List<GeofenceRegion> res) {
        // onPostExecute runs on the main thread, so the listener is called there; the listener
        // must be non-null.
        deliverResult(res);
    }

    protected void deliverResult(List<GeofenceRegion> list) {
        listener.onSorted(list);
    }

    public interface Listener {
		
		public void onSorted(List<GeofenceRegion> result);
		
	}
}
