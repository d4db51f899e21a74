/*
 * Wraps NfcPushCallback so any failure while setting up NFC push leaves the controller inert, and
 * unregisters the push callback on request.
 */
package com.bridatra.touiteur;

import android.app.Activity;

public final class NfcPushController {
	private NfcPushCallback pusher;

	public NfcPushController(Activity context, String text) {
        try {
			pusher = new NfcPushCallback(context, text);
		} catch (Throwable e) {
			pusher = null;
		}
	}

    public final void clearNdefPushCallback(Activity context) {
		if (pusher!=null && pusher.adapter!=null)
			try {
				pusher.adapter.setNdefPushMessageCallback(null, context);
			} catch (IllegalStateException e) {
			}
	}
}
