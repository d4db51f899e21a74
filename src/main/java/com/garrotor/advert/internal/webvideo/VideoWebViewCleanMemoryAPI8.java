/*
 * Walks hidden WebView internals by reflection, from the mWebViewCore field's type through
 * mBrowserFrame to the static sConfigCallback. It then empties that callback's handler list, nulls
 * its window manager and finally the static field, so those objects can be collected. The video
 * passed in is ignored, and any failure is only logged.
 */
package com.garrotor.advert.internal.webvideo;

import android.webkit.WebView;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.internal.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class VideoWebViewCleanMemoryAPI8 implements VideoWebViewTask {

	@Override
	public void process(VideoWebView video) {
		Logger.logDebug("Cleaning memory");
		cleanWebViewMemory();
	}

	private void cleanWebViewMemory() {
		try {

			Class<?> clazz = WebView.class;
			// WebViewCore
			Field f = clazz.getDeclaredField("mWebViewCore");
			// Only the declared field types are used to step to the next class; no instance is
			// read until the static field.
			clazz = f.getType();

			// BrowserFrame
			f = clazz.getDeclaredField("mBrowserFrame");
			clazz = f.getType();

			// CallbackProxy
			f = clazz.getDeclaredField("sConfigCallback");
			Field configCallbackField = f;
			clazz = f.getType();
			f.setAccessible(true);

			// cleanup handler to be GCed
			Object unwanted = f.get(null);
			if (unwanted != null) {
				f = clazz.getDeclaredField("mHandlers");
				f.setAccessible(true);
				Object mHandlers = f.get(unwanted);
				if (mHandlers != null) {
					((ArrayList<?>) mHandlers).clear();
				}
				f = clazz.getDeclaredField("mWindowManager");
				f.setAccessible(true);
				f.set(unwanted, null);

				configCallbackField.set(null, null);
			}
		} catch (Exception e) {
			AdSdkLogger.logDebug("clean memory: " + e.getMessage());
		}
	}
}
