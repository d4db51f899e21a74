/*
 * Hosts the fullscreen video view, and when hidden while its activity is paused, releases the
 * video and finishes the activity.
 */
package com.garrotor.advert.internal.webvideo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

class FullscreenVideoLayout extends FrameLayout {
	final FullscreenVideoActivity owner;
	public FullscreenVideoLayout(FullscreenVideoActivity owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		if (visibility == VISIBLE) return;
		
		// Hiding while still resumed is ignored, so cleanup only runs after handleOnPause has set
		// paused.
		if (!owner.paused) return;
		
		owner.releaseVideo();
		Activity a = owner.getActivity();
		// The finishing check avoids a second finish call.
		if (!a.isFinishing()) {
			a.finish();
		}
	}
}
