/*
 * Whether the nearby-region query succeeds or fails, makes the handler apply the regions stored in
 * settings under the same wake-lock id; the result list itself is not read.
 */
package com.garrotor.advert.adattribution;

import java.util.List;

class QueryListener implements QueryCallback {
	final AdvAttributionHandler handler;
	final int wakeLockId;

	QueryListener(final AdvAttributionHandler handler, int wakeLockId) {
		this.handler = handler;
		this.wakeLockId = wakeLockId;
	}

	@Override
	public void onQueryResult(final List<Object> nearbyRegions) {
		handler.applyStoredRegions(wakeLockId);
	}

	@Override
	public void onQueryError(final Exception error) {
		handler.applyStoredRegions(wakeLockId);
	}

}
