package com.garrotor.advert.internal.webvideo;

import com.garrotor.advert.internal.Logger;

/**
 * Destroys the content of a video web view: loading stops and a blank page replaces the ad, so
 * no video goes on playing.
 */
public class VideoWebViewDestroyTask implements VideoWebViewTask {

	@Override
	public void process(VideoWebView video) {
		Logger.logDebug("Destroying video web view content " + video.hashCode());
		try {
			// Loading stops before the blank page, and any exception is swallowed, so this never
			// throws.
			video.stopLoading();
			video.loadUrl("about:blank");
		} catch (Exception ignored) {
		}
	}
}
