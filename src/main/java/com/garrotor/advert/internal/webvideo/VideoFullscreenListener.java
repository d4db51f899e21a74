package com.garrotor.advert.internal.webvideo;

/**
 * Told when a web view's video goes to or leaves fullscreen.
 */
public interface VideoFullscreenListener {
	/**
	 * Called after the client has set its fullscreen flag, in registration order.
	 */
	void onFullscreenOpened();

	void onFullscreenClosed();
}
