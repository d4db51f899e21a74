/*
 * Task that calls pause on the video and swallows any exception, logging the view's hash first.
 */
package com.garrotor.advert.internal.webvideo;

import com.garrotor.advert.internal.Logger;

public class VideoWebViewPauseTask implements VideoWebViewTask {

	@Override
	public void process(VideoWebView video) {
		Logger.logDebug("Pausing video web view " + video.hashCode());
		try {
			video.pause();
		} catch (Exception ignored) {
		}
	}
}
