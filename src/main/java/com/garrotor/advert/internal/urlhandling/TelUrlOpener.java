/*
 * Opens tel: URLs with ACTION_DIAL, which shows the dialer with the number filled in instead of
 * placing the call, and reports leaving the app to the listener.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a tel: URL with the phone app.
 */
public class TelUrlOpener extends UrlOpener {
	private final Context context;
	
	public TelUrlOpener(Context context) {
		this(context, null);
	}
	
	public TelUrlOpener(Context context, UrlOpenerListener listener) {
		super(listener);
		
		this.context = context;
	}
	
	@Override
	public boolean openUrl(String url) {
		// Any other scheme returns false so the handler moves on.
		if (url.startsWith("tel:")) {
			try {
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				context.startActivity(i);
				
				notifyLeaveApplication();
			}
			catch (Exception e) {
			}
			// A failed launch still counts as handled, and no notification is sent.
			return true;
		}
		return false;
	}
}
