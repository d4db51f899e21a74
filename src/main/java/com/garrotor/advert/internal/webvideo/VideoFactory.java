/*
 * Chooses from the running API level which implementation to build: a video context, an
 * inline-video handler for a VideoWebView, or a fullscreen handler tied to a VideoWebChromeClient.
 * Each method is a static branch on Build.VERSION.SDK_INT and keeps no state.
 */
package com.garrotor.advert.internal.webvideo;

import android.content.Context;
import android.os.Build;

/**
 * Picks the video context and handlers that fit the device's API level.
 */
public class VideoFactory {

	private VideoFactory() {
	}

	/**
	 * @return the context a video web view is built on
	 */
	public static Context a(Context context) {
		// Both bounds are inclusive, so only JELLY_BEAN through JELLY_BEAN_MR2 get
		// VideoContext16_18; older and newer levels both fall through to VideoContext.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return new VideoContext16_18(context);
		}
		return new VideoContext(context);
	}

	/**
	 * @return the handler of the inline videos of the web view
	 */
	public static VideoHandler a(Context context, VideoWebView webView) {
		// There are three bands: below HONEYCOMB, HONEYCOMB up to and including JELLY_BEAN_MR2,
		// and every newer level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return new VideoHandlerOldAndroids(webView);
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return new VideoHandlerInlineVideos11_18(webView);
		}
		return new VideoHandlerInlineVideos(webView);
	}

	/**
	 * @return the handler of a video shown in the fullscreen video activity
	 */
	public static VideoHandler createFullscreenHandler(Context context, VideoWebChromeClient client) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return new VideoHandlerFullscreenBelowKitkat(context, client);
		}
		return new VideoHandlerFullscreen(client);
	}
}
