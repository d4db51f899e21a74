package com.garrotor.advert.adattribution;

/**
 * Told how a geofence request of {@link GeofenceRequester} ended.
 */
interface GeofenceRequestCallback {

	void onRequestSuccess(GeofenceRequester.RequestType type);

	void onRequestFailure(GeofenceRequester.RequestType type, Exception exception);

	/**
	 * The outcome of a request given by its operation number (0 add, 1 remove, 2 query, see
	 * GeofenceRequester.operation); error is null on success.
	 */
	default void onComplete(int operation, Exception error) {
		// Any number other than 0 and 1 is reported as REMOVE_ALL.
		GeofenceRequester.RequestType type = operation == 0 ? GeofenceRequester.RequestType.ADD_LIST
				: operation == 1 ? GeofenceRequester.RequestType.REMOVE_LIST : GeofenceRequester.RequestType.REMOVE_ALL;
		if (error == null) {
			onRequestSuccess(type);
		} else {
			onRequestFailure(type, error);
		}
	}
}
