/*
 * Wraps an NfcShareHelper for one URL. If building it throws anything, the helper stays null and
 * detachActivity does nothing.
 */
package com.bridatra.touiteur;

import android.app.Activity;

public class NfcShareURL {
	private NfcShareHelper shareHelper;

	public NfcShareURL(Activity activity, String url) {
		try {
			shareHelper = new NfcShareHelper(activity, url);
		} catch (Throwable t) {
			shareHelper = null;
		}
	}

	public void detachActivity(Activity activity) {
		if (shareHelper!=null)
			shareHelper.detach(activity);
	}

}
