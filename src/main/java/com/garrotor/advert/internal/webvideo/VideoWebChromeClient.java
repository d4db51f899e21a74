/*
 * Routes a web view's fullscreen video requests to the fullscreen video activity. The web engine
 * calls onShowCustomView and onHideCustomView, and the client records whether fullscreen is on. It
 * passes the view work to a provider chosen once by API level in the constructor and tells
 * registered listeners. The activity then calls attachFullscreenActivity to receive the view, and
 * the video handler forwards pause and destroy. destroy leaves fullscreen before it drops the
 * listeners, so they still hear the close.
 */
package com.garrotor.advert.internal.webvideo;

import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;

import com.garrotor.advert.internal.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Chrome client of a {@link VideoWebView}: a video the page puts in fullscreen is shown in the
 * SDK's fullscreen video activity. The API level dependent part is done by a provider.
 */
public class VideoWebChromeClient extends WebChromeClient {

	/**
	 * The web view is held weakly, so getWebView returns null once the view has been collected,
	 * and every caller must check for that.
	 */
	private WeakReference<VideoWebView> webViewRef;
	private final VideoWebChromeClientProvider provider;
	private final List<VideoFullscreenListener> fullscreenListeners = new ArrayList<VideoFullscreenListener>();
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private boolean inFullscreenVideoMode = false;
	private View videoLoadingProgressView;

	public VideoWebChromeClient(VideoWebView webView) {
		this.webViewRef = new WeakReference<VideoWebView>(webView);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			provider = new VideoWebChromeClient19(this);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			provider = new VideoWebChromeClient11_15(this);
		} else {
			provider = new VideoWebChromeClient8(this);
		}
	}

	public VideoWebView getWebView() {
		return webViewRef.get();
	}

	public boolean isInFullscreenVideoMode() {
		return inFullscreenVideoMode;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		inFullscreenVideoMode = true;
		provider.onShowCustomView(view, callback);
		// The loop runs over a copy, so a listener may register or unregister during its callback
		// without a ConcurrentModificationException.
		for (VideoFullscreenListener listener : new ArrayList<VideoFullscreenListener>(fullscreenListeners)) {
			listener.onFullscreenOpened();
		}
	}

	@Override
	public void onHideCustomView() {
		provider.onHideCustomView();
		destroyVideoLoadingProgressView();
		// The flag is read before it is reset, so listeners hear onFullscreenClosed only after a
		// matching open. A repeated hide still reaches the provider and clears the progress view,
		// but it notifies nobody.
		boolean wasFullscreen = inFullscreenVideoMode;
		inFullscreenVideoMode = false;
		if (wasFullscreen) {
			for (VideoFullscreenListener listener : new ArrayList<VideoFullscreenListener>(fullscreenListeners)) {
				listener.onFullscreenClosed();
			}
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		VideoWebView webView = getWebView();
		// The bar is built lazily once and then reused. The result is null if no bar was built
		// before the web view was collected.
		if (videoLoadingProgressView == null && webView != null) {
			videoLoadingProgressView = new android.widget.ProgressBar(webView.getContext());
		}
		return videoLoadingProgressView;
	}

	/**
	 * Removes the loading indicator once the video is ready.
	 */
	public void destroyVideoLoadingProgressView() {
		if (videoLoadingProgressView != null) {
			if (videoLoadingProgressView.getParent() instanceof android.view.ViewGroup) {
				((android.view.ViewGroup) videoLoadingProgressView.getParent()).removeView(videoLoadingProgressView);
			}
			// The field is cleared so that the next getVideoLoadingProgressView call builds a
			// fresh bar.
			videoLoadingProgressView = null;
		}
	}

	/**
	 * Called by the fullscreen video activity when it starts.
	 * @return true if the activity got the video view to show
	 */
	public boolean attachFullscreenActivity(FullscreenVideoActivity activity) {
		return provider.addFullscreenVideoView(activity);
	}

	public void onVideoHandlerPause() {
		provider.pauseFullscreenVideoView();
	}

	public void onVideoHandlerDestroy() {
		// The provider removes its fullscreen view only while fullscreen is on; outside fullscreen
		// this call does nothing.
		if (inFullscreenVideoMode) {
			provider.removeFullscreenVideoView();
		}
	}

	public void registerFullscreenListener(VideoFullscreenListener listener) {
		// Duplicate registrations are ignored, so each listener hears each event once.
		if (!fullscreenListeners.contains(listener)) {
			fullscreenListeners.add(listener);
		}
	}

	public void unregisterFullscreenListener(VideoFullscreenListener listener) {
		fullscreenListeners.remove(listener);
	}

	public MediaPlayer.OnCompletionListener getOnCompletionListener() {
		return onCompletionListener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		this.onCompletionListener = onCompletionListener;
	}

	/**
	 * Leaves fullscreen and drops the listeners; called when the web view is destroyed.
	 */
	public void destroy() {
		Logger.logDebug("VideoWebChromeClient - destroy");
		// Leaving through onHideCustomView notifies the listeners before they are cleared on the
		// next line.
		if (inFullscreenVideoMode) {
			onHideCustomView();
		}
		fullscreenListeners.clear();
		onCompletionListener = null;
	}
}
