/*
 * Wraps an MRAIDJavascriptInterface and forwards each JavaScript bridge call to it, adding two
 * checks. Action calls such as expand, resize, open, storePicture and the property setters pass
 * through canCall, a one-second window counter that drops calls past the limit; getters and the
 * event-listener hooks are not throttled, and close skips both checks. Every call except close
 * goes through onMethodCalled, which fires the first-call listener once by posting it to the main
 * thread.
 */
package com.garrotor.advert.internal;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.MRAIDJavascriptInterface;

/**
 * MRAID JavaScript calls proxy. Checks that call rate is not too high and also allowes to use event when an user contacted the ad at first
 */

public class MRAIDJavascriptCallsProxy implements MRAIDJavascriptInterface {

	/**
	 * Callbacks interface for some MRAID actions
	 */
	public interface MRAIDFirstCallListener {
		public void onMraidFirstCall();
	}

	/**
	 * canCall allows counts 1 through 24 and rejects the 25th, so at most 24 throttled calls per
	 * window reach the delegate.
	 */
	private static final short maxCallsPerSecond = 25;
	private final MRAIDJavascriptInterface delegate;
	private int callCount = 0;
	/**
	 * Start of the current window; starting at 0 makes the first call open a new window.
	 */
	private long windowStart = 0;
	private boolean firstCall = true;
	private MRAIDFirstCallListener firstCallListener;


	public MRAIDJavascriptCallsProxy(final MRAIDJavascriptInterface delegate) {
		this.delegate = delegate;
	}

	/**
	 * Must be set before the first bridge call; a listener set later is never notified, because
	 * firstCall is already false.
	 */
	public void setFirstCallListener(MRAIDFirstCallListener listener) {
		firstCallListener = listener;
	}

	/**
	 * Check that a call to MRAID method is allowed (call rate is not too fast)
	 */
	private boolean canCall() {
		boolean result = true;
		final long curTime = System.currentTimeMillis();

		// refresh time window (each 1s)
		if (curTime - windowStart >= 1000) {
			// The window starts at the first call after the last one expired; e.g. with a window
			// opened at 0 ms, calls up to 999 ms share it and a call at 1000 ms resets the count.
			windowStart = curTime;
			callCount = 0;
		}

		// Rejected calls still raise the counter, and one counter serves all throttled methods, so
		// 20 expand calls leave room for only 4 open calls in the same window.
		callCount++;
		result = callCount < maxCallsPerSecond;

		if (!result) Logger.logDebug("MRAID ignoring call (too many calls per second!)");

		return result;
	}


	private void onMethodCalled() {
		if (firstCall) {
			firstCall = false;

			if (firstCallListener != null) {
				// Copied to a final local so the Runnable uses the listener that was set at this
				// moment.
				final MRAIDFirstCallListener listener = firstCallListener;
				// Invoke callback in UI thread
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onMraidFirstCall();
					}
				});
			}
		}
	}


	@Override
	@JavascriptInterface
	public String getState() {
		onMethodCalled();
		return delegate.getState();
	}


	@Override
	@JavascriptInterface
	public String getVersion() {
		onMethodCalled();
		return delegate.getVersion();
	}


	@Override
	@JavascriptInterface
	public String getPlacementType() {
		onMethodCalled();
		return delegate.getPlacementType();
	}


	@Override
	@JavascriptInterface
	public void useCustomClose(boolean shouldUseCustomClose) {
		if (canCall()) {
			onMethodCalled();
			delegate.useCustomClose(shouldUseCustomClose);
		}
	}


	@Override
	@JavascriptInterface
	public void expand() {
		if (canCall()) {
			onMethodCalled();
			delegate.expand();
		}
	}


	@Override
	@JavascriptInterface
	public void expand(String url) {
		if (canCall()) {
			onMethodCalled();
			delegate.expand(url);
		}
	}


	@Override
	@JavascriptInterface
	public void resize() {
		if (canCall()) {
			onMethodCalled();
			delegate.resize();
		}
	}


	@Override
	@JavascriptInterface
	public void setResizeProperties(String properties) {
		if (canCall()) {
			onMethodCalled();
			delegate.setResizeProperties(properties);
		}
	}


	@Override
	@JavascriptInterface
	public String getResizeProperties() {
		onMethodCalled();
		return delegate.getResizeProperties();
	}


	@Override
	@JavascriptInterface
	public void close() {
		// close also skips onMethodCalled, so it never triggers the first-call listener.
		delegate.close(); //NOTE: No flood check here
	}


	@Override
	@JavascriptInterface
	public boolean isViewable() {
		onMethodCalled();
		return delegate.isViewable();
	}


	@Override
	@JavascriptInterface
	public void open(String url) {
		if (canCall()) {
			onMethodCalled();
			delegate.open(url);
		}
	}


	@Override
	@JavascriptInterface
	public void setExpandProperties(String expandPropertiesString) {
		if (canCall()) {
			onMethodCalled();
			delegate.setExpandProperties(expandPropertiesString);
		}
	}


	@Override
	@JavascriptInterface
	public String getExpandProperties() {
		onMethodCalled();
		return delegate.getExpandProperties();
	}


	@Override
	@JavascriptInterface
	public void setOrientationProperties(String orientationPropertiesString) {
		if (canCall()) {
			onMethodCalled();
			delegate.setOrientationProperties(orientationPropertiesString);
		}
	}


	@Override
	@JavascriptInterface
	public String getOrientationProperties() {
		onMethodCalled();
		return delegate.getOrientationProperties();
	}


	@Override
	@JavascriptInterface
	public String getMaxSize() {
		onMethodCalled();
		return delegate.getMaxSize();
	}


	@Override
	@JavascriptInterface
	public String getScreenSize() {
		onMethodCalled();
		return delegate.getScreenSize();
	}


	@Override
	@JavascriptInterface
	public String getCurrentPosition() {
		onMethodCalled();
		return delegate.getCurrentPosition();
	}


	@Override
	@JavascriptInterface
	public String getDefaultPosition() {
		onMethodCalled();
		return delegate.getDefaultPosition();
	}


	@Override
	@JavascriptInterface
	public boolean supports(String feature) {
		onMethodCalled();
		return delegate.supports(feature);
	}


	@Override
	@JavascriptInterface
	public void storePicture(String url) {
		if (canCall()) {
			onMethodCalled();
			delegate.storePicture(url);
		}
	}


	@Override
	@JavascriptInterface
	public void createCalendarEvent(String eventJSON) {
		if (canCall()) {
			onMethodCalled();
			delegate.createCalendarEvent(eventJSON);
		}
	}


	@Override
	@JavascriptInterface
	public void playVideo(String url) {
		if (canCall()) {
			onMethodCalled();
			delegate.playVideo(url);
		}
	}


	@Override
	@JavascriptInterface
	public void onAddEventListener() {
		// Only counts toward the first-call check; nothing is forwarded to the delegate.
		onMethodCalled();
	}


	@Override
	@JavascriptInterface
	public void onRemoveEventListener() {
		onMethodCalled();
	}

}
