package com.garrotor.advert.internal.webvideo;

/**
 * Video handler for inline videos on API levels 11 to 18.
 */
public class VideoHandlerInlineVideos11_18 extends VideoHandlerInlineVideos {
	
	public VideoHandlerInlineVideos11_18(VideoWebView videoWebView) {
		super(videoWebView);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clean up the webview memory for API levels 11 to 18
		new VideoWebViewCleanMemoryAPI11_18().process(videoWebView);
		
		// Audio focus removal on inline video players. Called in application context only
		Reflection.clearAudioManagerInlineVideos(videoWebView.getContext().getApplicationContext());
	}
}
