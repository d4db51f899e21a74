package com.garrotor.advert.internal.webvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.garrotor.advert.internal.AdActivityBase;

/**
 * Activity that plays a video in fullscreen mode.
 * 
 * The VideoWebChromeClient to use is passed in the intent data. The activity
 * finishes when no client is given, when the client rejects it, when the
 * fullscreen mode is closed or when the video has finished playing.
 */
public class FullscreenVideoActivity extends AdActivityBase implements MediaPlayer.OnCompletionListener, VideoFullscreenListener {
	private VideoHandler videoHandler;
	private VideoWebChromeClient videoClient;
	
	boolean paused = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Activity a = getActivity();
		
		// Hardware acceleration is only requested on Honeycomb and later, where the window flag is
		// applied here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		// The theme and the no-title feature are set before any content view; requestWindowFeature
		// must come before setContentView.
		a.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		a.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The intent data is assumed to be a FullscreenVideoActivityData; any other type throws
		// ClassCastException.
		videoClient = ((FullscreenVideoActivityData)getIntentData()).getVideoWebChromeClient();
		if (videoClient == null) {
			a.finish();
		} else if (videoClient.attachFullscreenActivity(this)) {
			videoHandler = VideoFactory.createFullscreenHandler(a, videoClient);
			videoClient.setOnCompletionListener(this);
			videoClient.registerFullscreenListener(this);
		} else {
			videoClient = null;
			a.finish();
		}
		
		// Keep the screen on
		Window w = a.getWindow();
		// These flags are applied even when the activity is already finishing.
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	public Object getSystemService(String name) {
		// Every service other than the window manager is taken from the web view's original
		// context, so the video uses the host app's resources.
		if (name.equals(Context.WINDOW_SERVICE)) {
			// For window manager just use the one the activity base already gives us
			return super.getSystemService(name);
		}
		
		if (videoClient != null) {
			VideoWebView videoView = videoClient.getWebView();
			if (videoView != null) {
				// We want to use the host app resources always
				return videoView.getOriginalContext().getSystemService(name);
			}
		}
		
		return super.getSystemService(name);
	}

	@Override
	protected void handleOnResume() {
		// Cleared before resuming so FullscreenVideoLayout does not treat a view that is hidden
		// while active as a reason to finish.
		paused = false;
		
		super.onResume();
		
		// Resume video handler
		if (videoHandler != null) {
			videoHandler.onResume();
		}
	}

	@Override
	protected void handleOnPause() {
		// Set first so FullscreenVideoLayout sees the paused state if the view becomes hidden
		// during this pause.
		paused = true;
		
		super.onPause();

		Activity a = getActivity();
		boolean isFinishing = a.isFinishing();
		
		// Pause video handler
		if (videoHandler != null) {
			videoHandler.onPause(false, isFinishing, a.getChangingConfigurations());
		}
		
		// Resources are only released when the activity is really finishing and not when it is
		// merely paused.
		if (isFinishing) {
			releaseVideo();
		}
	}

	/**
	 * Can run more than once, from onPause and from FullscreenVideoLayout; the fields are nulled
	 * so later calls do nothing.
	 */
	final void releaseVideo() {
		if (videoHandler != null) {
			videoHandler.onDestroy();
			videoHandler = null;
		}

		// Release the video client
		if (videoClient != null) {
			// The custom view is hidden before unregistering, so this activity still receives
			// onFullscreenClosed while it is hidden.
			if (videoClient.isInFullscreenVideoMode()) {
				videoClient.onHideCustomView();
			}
			
			videoClient.unregisterFullscreenListener(this);
			videoClient = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The video has finished playing, so just finish
		getActivity().finish();
	}
	
	public void setVideoView(View v) {
		Activity a = getActivity();
		
		FullscreenVideoLayout layout = new FullscreenVideoLayout(this, a);
		layout.setBackgroundResource(android.R.color.black);
		layout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		a.setContentView(layout);
	}

	@Override
	public void onFullscreenOpened() {
	}

	@Override
	public void onFullscreenClosed() {
		Activity a = getActivity();
		
		// The check avoids calling finish twice when the close comes from releaseVideo during
		// finishing.
		if (!a.isFinishing()) {
			a.finish();
		}
	}

	public static class FullscreenVideoActivityData {
		private final VideoWebChromeClient videoWebChromeClient;

		/**
		 * Constructor.
		 * 
		 * @param videoWebChromeClient Video web chrome client to send to video activity on launch.
		 */
		public FullscreenVideoActivityData(VideoWebChromeClient videoWebChromeClient) {
			this.videoWebChromeClient = videoWebChromeClient;
		}

		/**
		 * Gets the video web chrome client used for video playback, if any.
		 */
		public VideoWebChromeClient getVideoWebChromeClient() {
			return videoWebChromeClient;
		}
	}
}
