package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;

/**
 * Sends the SDK's own requests (from its internal parts) to the support service, signed so the
 * service accepts them.
 */
public final class InternalIntentSender {

	private InternalIntentSender() {
	}

	/**
	 * @return whether the service was started with the action
	 */
	public static boolean send(Context context, String action) {
		// Explicit intent on the application context, so only the SDK's own service receives the
		// action.
		Intent intent = new Intent(context.getApplicationContext(), VerveSupportService.class);
		intent.setAction(action);
		// This class's name is passed as the sender of the request.
		return SupportServiceUtils.startSupportService(context, InternalIntentSender.class.getCanonicalName(), intent);
	}
}
