/*
 * Runs resume, pause and destroy tasks on a single inline-video web view, pausing the view before
 * it is destroyed.
 */
package com.garrotor.advert.internal.webvideo;

public class VideoHandlerInlineVideos implements VideoHandler {
	protected final VideoWebView videoWebView;
	
	public VideoHandlerInlineVideos(VideoWebView videoWebView) {
		this.videoWebView = videoWebView;
	}
	
	@Override
	public void onResume() {
		runTask(new VideoWebViewResumeTask());
	}

	@Override
	public void onPause(boolean isPausedFromActivityLifecycle, boolean isFinishing, int changingConfigurations) {
		runTask(new VideoWebViewPauseTask());
	}
	
	@Override
	public void onDestroy() {
		// Pause the web view before destroying it
		if (!videoWebView.isPaused()) {
			// pause is only called when the view is not already paused, and the destroy task
			// always runs.
			videoWebView.pause();
		}
		
		runTask(new VideoWebViewDestroyTask());
	}
	
	/**
	 * All three lifecycle tasks go through this one method, which subclasses can override.
	 */
	protected void runTask(VideoWebViewTask task) {
		task.process(videoWebView);
	}
}
