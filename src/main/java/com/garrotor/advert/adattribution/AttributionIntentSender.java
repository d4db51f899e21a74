package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the ad attribution requests to the support service, signed so the service accepts them.
 */
final class AttributionIntentSender {

	private AttributionIntentSender() {
	}

	/**
	 * @return whether the service was started with the action
	 */
	static boolean send(Context context, String action) {
		// The application context keeps the intent from holding the caller's screen; the canonical
		// class name passed below signs it.
		Intent intent = new Intent(context.getApplicationContext(), VerveSupportService.class);
		intent.setAction(action);
		return SupportServiceUtils.startSupportService(context, AttributionIntentSender.class.getCanonicalName(), intent);
	}
}
