package com.garrotor.advert.internal;

import android.content.Context;

/**
 * Fills what every server request of the SDK carries: the user id and its source.
 */
public class RequestPreparer {

	public void prepare(BaseRequest request, Context context) {
		// Any failure is only logged, and the request goes on without a user id.
		try {
			new DeviceIdUtils().setRequestUID(request, context);
		} catch (Exception e) {
			Logger.logWarning("RequestPreparer - cannot set the user id: " + e.getMessage());
		}
	}
}
