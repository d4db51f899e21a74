/*
 * Sends the same visibility report as the scroll listener, but on each global layout pass:
 * requestUpdate on a ViewUpdateTask passes the AdView's visibility to its MRAID bridge when both
 * still exist.
 */
package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

public class MRAIDVisibilityCheck implements ViewTreeObserver.OnGlobalLayoutListener {
	private final ViewUpdateTask task;
	
	public MRAIDVisibilityCheck(AdView view) {
		WeakReference<AdView> weak = new WeakReference<AdView>(view);
		task = new ViewUpdateTask(view) {

			@Override
			protected void update() {
				AdView view = weak.get();
				if (view != null) {
					MRAIDBridge mraid = view.getMraidBridge();
					if (mraid != null) {
						mraid.appOnAdViewVisibilityChanged(view.getVisibility());
					}
				}
			}
			
		};
	}

	@Override
	public void onGlobalLayout() {
		task.requestUpdate();
	}

}
