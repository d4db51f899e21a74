package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;

/**
 * Checks shared by the Verve adapters of Google mediation.
 */
public abstract class VerveMediationBase {

	/**
	 * @throws IllegalArgumentException when the context cannot show ads: ads need an activity
	 */
	protected void validateContext(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context is null!");
		}
		// An application or service context fails here.
		if (!(context instanceof Activity)) {
			throw new IllegalArgumentException("Context is not an Activity!");
		}
	}

	/**
	 * Missing extras are allowed; extras without an ad request are not.
	 * @throws IllegalArgumentException when the extras carry no ad request
	 */
	protected void validateExtras(DFPExtras extras) {
		// Null extras pass, so callers must handle having no extras.
		if (extras != null && extras.getAdRequest() == null) {
			throw new IllegalArgumentException("DFPExtras carry no ad request!");
		}
	}
}
