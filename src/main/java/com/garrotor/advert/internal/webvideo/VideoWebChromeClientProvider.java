package com.garrotor.advert.internal.webvideo;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * The API level dependent part of {@link VideoWebChromeClient}: how a fullscreen video view is
 * shown, moved to the fullscreen activity, paused and removed.
 */
public interface VideoWebChromeClientProvider {
	/**
	 * The client calls this after setting its fullscreen flag and before notifying listeners.
	 */
	void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

	void onHideCustomView();

	/**
	 * @return true if the video view was handed to the fullscreen activity
	 */
	boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenActivity);

	void showFullscreenMediaControls();

	/**
	 * The client calls this only while in fullscreen video mode.
	 */
	void removeFullscreenVideoView();

	void pauseFullscreenVideoView();
}
