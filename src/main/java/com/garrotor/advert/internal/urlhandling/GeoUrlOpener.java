/*
 * Opens only geo: URLs as an ACTION_VIEW intent and reports leaving the app to the listener; any
 * other URL returns false so the next opener can try it.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a geo: URL with the maps app.
 */
public class GeoUrlOpener extends UrlOpener {
	private final Context context;
	
	public GeoUrlOpener(Context context) {
		this(context, null);
	}
	
	public GeoUrlOpener(Context context, UrlOpenerListener listener) {
		super(listener);
		
		this.context = context;
	}
	
	@Override
	public boolean openUrl(String url) {
		// The prefix check is case-sensitive, so "GEO:..." is rejected.
		if (url.startsWith("geo:")) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(i);
				
				notifyLeaveApplication();
			}
			catch (Exception e) {
			}
			// A geo: URL counts as handled even when no app accepted it; the exception is
			// swallowed and the listener is not notified.
			return true;
		}
		return false;
	}
}
