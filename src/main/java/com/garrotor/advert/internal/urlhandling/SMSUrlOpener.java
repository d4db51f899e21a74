/*
 * Sends sms: and smsto: URLs as an ACTION_SENDTO intent and reports leaving the app to the
 * listener; other URLs return false.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a sms: or smsto: URL with messages app.
 */
public class SMSUrlOpener extends UrlOpener {
	private final Context context;
	
	public SMSUrlOpener(Context context) {
		this(context, null);
	}
	
	public SMSUrlOpener(Context context, UrlOpenerListener listener) {
		super(listener);
		
		this.context = context;
	}

	@Override
	public boolean openUrl(String url) {
		// Both prefixes go to the same intent action, and the match is case-sensitive.
		if (url.startsWith("sms:") || url.startsWith("smsto:")) {
			try {
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				context.startActivity(i);
				
				notifyLeaveApplication();
			}
			catch (Exception e) {
			}
			// Returns true even when startActivity threw, so later openers are never asked.
			return true;
		}
		return false;
	}
}
