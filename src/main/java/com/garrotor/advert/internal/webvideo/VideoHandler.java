package com.garrotor.advert.internal.webvideo;

/**
 * Carries the host activity's lifecycle to the videos of a web view.
 */
public interface VideoHandler {
	void onResume();

	/**
	 * The flags describe this pause, so a handler can act differently when the activity is
	 * finishing.
	 */
	void onPause(boolean isPausedFromActivityLifecycle, boolean isFinishing, int changingConfigurations);

	void onDestroy();
}
