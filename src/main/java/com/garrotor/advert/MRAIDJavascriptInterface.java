/*
 * Declares the calls an ad's MRAID script can make on the host. Queries return the state, version,
 * placement type, properties, sizes and positions as strings. Actions cover expanding, resizing,
 * closing, opening a URL, storing a picture, creating a calendar event, playing video and tracking
 * event listeners. Properties are passed in as strings and read back as strings.
 */
package com.garrotor.advert;

/**
 * The MRAID calls an ad makes from JavaScript (the mraid object of the MRAID controller script).
 */
public interface MRAIDJavascriptInterface {
	String getState();

	String getVersion();

	String getPlacementType();

	void useCustomClose(boolean shouldUseCustomClose);

	void expand();

	void expand(String url);

	void resize();

	void setResizeProperties(String properties);

	String getResizeProperties();

	void close();

	boolean isViewable();

	void open(String url);

	void setExpandProperties(String expandPropertiesString);

	String getExpandProperties();

	void setOrientationProperties(String orientationPropertiesString);

	String getOrientationProperties();

	String getMaxSize();

	String getScreenSize();

	String getCurrentPosition();

	String getDefaultPosition();

	boolean supports(String feature);

	void storePicture(String url);

	void createCalendarEvent(String eventJSON);

	void playVideo(String url);

	void onAddEventListener();

	void onRemoveEventListener();
}
