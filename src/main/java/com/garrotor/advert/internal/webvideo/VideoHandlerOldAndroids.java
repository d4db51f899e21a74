package com.garrotor.advert.internal.webvideo;

/**
 * Video handler for old Android versions. It only cleans up the web view when destroyed.
 */
public class VideoHandlerOldAndroids implements VideoHandler {
	private final VideoWebView videoWebView;
	
	public VideoHandlerOldAndroids(VideoWebView videoWebView) {
		this.videoWebView = videoWebView;
	}
	
	@Override
	public void onResume() {
		// Nothing to do on old platforms
	}

	@Override
	public void onPause(boolean isPausedFromActivityLifecycle, boolean isFinishing, int changingConfigurations) {
		// Nothing to do on old platforms
	}

	@Override
	public void onDestroy() {
		// Webview content destruction
		new VideoWebViewDestroyTask().process(videoWebView);
		
		// Clean up the webview memory for API level 8
		new VideoWebViewCleanMemoryAPI8().process(videoWebView);
	}
}
