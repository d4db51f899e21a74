/*
 * Sends mailto: URLs as an ACTION_SENDTO intent and reports leaving the app to the listener; other
 * URLs return false.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a mailto: URL with the mail client.
 */
public class MailUrlOpener extends UrlOpener {
	private final Context context;
	
	public MailUrlOpener(Context context) {
		this(context, null);
	}
	
	public MailUrlOpener(Context context, UrlOpenerListener listener) {
		super(listener);
		
		this.context = context;
	}
	
	@Override
	public boolean openUrl(String url) {
		// The match is case-sensitive, so "MAILTO:x" returns false and passes to the next opener.
		if (url.startsWith("mailto:")) {
			try {
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				context.startActivity(i);
				
				notifyLeaveApplication();
			}
			catch (Exception e) {
			}
			// A launch failure is swallowed but the URL still counts as handled.
			return true;
		}
		return false;
	}
}
