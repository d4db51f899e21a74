/*
 * Task that calls pauseNow on the video and swallows any exception it throws.
 */
package com.garrotor.advert.internal.webvideo;

import com.garrotor.advert.internal.Logger;

/**
 * Perform immediate pause on videoWebView
 */
public class VideoWebViewPauseNowTask implements VideoWebViewTask {

	@Override
	public void process(VideoWebView video) {
		Logger.logDebug("Pausing video web view " + video.hashCode());
		try {
			video.pauseNow();
		} catch (Exception ignored) {
		}
	}
}
