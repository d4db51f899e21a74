/*
 * Listens for global layout passes on an AdView and forwards each one to a ViewUpdateTask, whose
 * update asks the view's MRAID bridge to recompute the default position, doing nothing once the
 * weakly held view is gone or has no bridge.
 */
package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

public class MRAIDUpdateDefaultPosition implements ViewTreeObserver.OnGlobalLayoutListener {
	private final ViewUpdateTask task;
	
	public MRAIDUpdateDefaultPosition(AdView view) {
		WeakReference<AdView> weak = new WeakReference<AdView>(view);
		task = new ViewUpdateTask(view) {

			@Override
			protected void update() {
				AdView view = weak.get();
				if (view != null) {
					MRAIDBridge mraid = view.getMraidBridge();
					if (mraid != null) {
						mraid.updateDefaultPosition();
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
