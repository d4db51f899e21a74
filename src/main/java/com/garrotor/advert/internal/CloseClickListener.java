/*
 * Turns a tap on the expanded ad's close control into a close request on that activity's MRAID
 * bridge.
 */
package com.garrotor.advert.internal;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final ExpandedAdActivity activity;

	CloseClickListener(ExpandedAdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.mraidBridge.close();
	}
}
