/*
 * Forwards each scroll change seen by the view tree to a ViewUpdateTask, whose update reports the
 * AdView's current visibility to its MRAID bridge, and which does nothing once the weakly held
 * view is collected or has no bridge.
 */
package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

public class MRAIDViewScrollListener implements ViewTreeObserver.OnScrollChangedListener {
	private final ViewUpdateTask task;
	
	public MRAIDViewScrollListener(AdView view) {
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
	public void onScrollChanged() {
		task.requestUpdate();
	}

}
