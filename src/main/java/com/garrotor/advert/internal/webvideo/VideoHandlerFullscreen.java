/*
 * Handles the fullscreen video lifecycle: resume runs a task on the chrome client's web view,
 * while pause and destroy are passed to the client.
 */
package com.garrotor.advert.internal.webvideo;

public class VideoHandlerFullscreen implements VideoHandler {
	private final VideoWebChromeClient videoChromeClient;
	
	public VideoHandlerFullscreen(VideoWebChromeClient videoChromeClient) {
		this.videoChromeClient = videoChromeClient;
	}
	
	@Override
	public void onResume() {
		VideoWebView webView = videoChromeClient.getWebView();
		
		// With no web view yet, resume does nothing.
		if (webView != null) {
			new VideoWebViewResumeTask().process(webView);
		}
	}

	@Override
	public void onPause(boolean isPausedFromActivityLifecycle, boolean isFinishing, int changingConfigurations) {
		// All three arguments are ignored; every pause is passed to the client.
		videoChromeClient.onVideoHandlerPause();
	}
	
	@Override
	public void onDestroy() {
		videoChromeClient.onVideoHandlerDestroy();

		// Drop the reference to the completion listener
		videoChromeClient.setOnCompletionListener(null);
	}
}
