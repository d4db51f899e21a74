/*
 * Runnable that detaches a view from its parent when run, and does nothing if the parent is absent
 * or not a ViewGroup.
 */
package com.garrotor.advert.internal;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class RemoveParentTask implements Runnable {
	private final View view;
	
	public RemoveParentTask(View view) {
		this.view = view;
	}

	@Override
	public void run() {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup)parent).removeView(view);
		}
	}

}
