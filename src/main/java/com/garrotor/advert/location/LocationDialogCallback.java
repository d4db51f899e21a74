package com.garrotor.advert.location;

/**
 * Callback for the outcome of a location settings request.
 */
public interface LocationDialogCallback {
	/*
	 * Called when the settings dialog was requested or the request failed
	 */
	public void locationDialogResult(LocationDialogHandler.LocationDialogResult result);
}
