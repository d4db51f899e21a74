/*
 * Adds to the fullscreen destroy step by removing the platform's fullscreen-video audio focus
 * listeners through the AudioManager of three contexts.
 */
package com.garrotor.advert.internal.webvideo;

import android.content.Context;

public class VideoHandlerFullscreenBelowKitkat extends VideoHandlerFullscreen {
	private final Context context;
	/**
	 * Kept here because the parent's field of the same name is private.
	 */
	private final VideoWebChromeClient videoChromeClient;
	
	public VideoHandlerFullscreenBelowKitkat(Context context, VideoWebChromeClient videoChromeClient) {
		super(videoChromeClient);
		
		this.context = context;
		this.videoChromeClient = videoChromeClient;
	}
	
	@Override
	public void onDestroy() {
		// The parent cleanup runs first, which detaches the completion listener before the audio
		// focus entries are cleared.
		super.onDestroy();
		
		// Audio focus removal on fullscreen videos. Called in the given context, the webview's and the application's
		Reflection.clearAudioManagerFullscreenVideos(context);

		VideoWebView webView = videoChromeClient.getWebView();
		if (webView != null) {
			// The web view's context may hold a different AudioManager, so it is cleared too.
			Reflection.clearAudioManagerFullscreenVideos(webView.getContext());
		}
		
		// The application context is cleared last, covering listeners registered there.
		Reflection.clearAudioManagerFullscreenVideos(context.getApplicationContext());
	}
}
