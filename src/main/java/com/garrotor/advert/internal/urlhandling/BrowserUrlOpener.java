/*
 * Launches any URL as an ACTION_VIEW intent from the stored context and tells the listener the app
 * is being left only when startActivity returns without throwing.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotor.advert.internal.Logger;

/**
 * Opens a URL with Browser.
 */
public class BrowserUrlOpener extends UrlOpener {
	private final Context context;
	
	public BrowserUrlOpener(Context context) {
		this(context, null);
	}
	
	public BrowserUrlOpener(Context context, UrlOpenerListener listener) {
		super(listener);
		
		this.context = context;
	}

	@Override
	public boolean openUrl(String url) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(i);
			
			notifyLeaveApplication();
		}
		catch (Exception e) {
			Logger.logDebug("AdLibrary launchBrowser failed " + e.getMessage());
		}
		// Returns true even when the launch failed, so in a UrlHandler list no opener placed after
		// this one is ever tried.
		return true;
	}
}
