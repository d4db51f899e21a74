package com.garrotor.advert.adattribution;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders regions by the distance from a location to their edge (distance to the center less the
 * radius), so the regions the device is nearest to, or inside, come first.
 */
class GeofenceRegionSorter {

	private final List<GeofenceRegion> regions;
	private final Location location;

	GeofenceRegionSorter(List<GeofenceRegion> regions, Location location) {
		// A null list is treated as an empty one.
		this.regions = regions != null ? regions : new ArrayList<GeofenceRegion>();
		this.location = location;
	}

	List<GeofenceRegion> getRegions() {
		return regions;
	}

	/**
	 * @return at most limit regions, nearest first; without a location, the first regions as given
	 */
	List<GeofenceRegion> getNearestRegions(int limit) {
		List<GeofenceRegion> sorted = new ArrayList<>(regions);
		if (location != null) {
			Collections.sort(sorted, new Comparator<GeofenceRegion>() {
				@Override
				public int compare(GeofenceRegion a, GeofenceRegion b) {
					// Inside a region the distance is negative, so regions the device is deep
					// inside sort first; e.g. 30 m from the center of a 100 m region gives -70.
					return Double.compare(distanceToEdge(a), distanceToEdge(b));
				}
			});
		}
		// A negative limit returns every region; the sublist is copied so the result is not a view
		// of sorted.
		return limit >= 0 && sorted.size() > limit ? new ArrayList<>(sorted.subList(0, limit)) : sorted;
	}

	private double distanceToEdge(GeofenceRegion region) {
		float[] results = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), region.latitude, region.longitude, results);
		return results[0] - region.radius;
	}
}
