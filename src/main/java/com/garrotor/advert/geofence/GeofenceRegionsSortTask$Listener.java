package com.garrotor.advert.geofence;

import java.util.List;

/**
 * Receives the sorted, capped region list on the UI thread.
 */
public interface GeofenceRegionsSortTask$Listener {
		
		public void onSorted(List<GeofenceRegion> result);
		
	}
