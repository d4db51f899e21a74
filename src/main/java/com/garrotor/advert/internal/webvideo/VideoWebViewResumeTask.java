/*
 * Task that requests focus for the video and then resumes it; unlike the pause tasks, exceptions
 * propagate.
 */
package com.garrotor.advert.internal.webvideo;

import com.garrotor.advert.internal.Logger;

public class VideoWebViewResumeTask implements VideoWebViewTask {

	@Override
	public void process(VideoWebView video) {
		Logger.logDebug("Resuming video web view " + video.hashCode());

		video.requestFocus();
		video.resume();
	}
}
