package com.garrotor.advert.internal.webvideo;

/**
 * One step run on a video web view (pause, resume, clean up...).
 */
public interface VideoWebViewTask {
	/**
	 * Implementations get the view per call, so one task can serve many views.
	 */
	void process(VideoWebView video);
}
