/*
 * Animation callback that makes the dialog's open-profile button visible and enabled as its
 * slide-in animation starts, so it is seen moving in and can be tapped.
 */
package com.bridatra.touiteur;

import android.view.View;
import android.view.animation.Animation;

final class ProfileButtonShowListener implements Animation.AnimationListener {
	private final NewSearchDialog dialog;

	ProfileButtonShowListener(NewSearchDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		dialog.openProfileButton.setVisibility(View.VISIBLE);
		dialog.openProfileButton.setEnabled(true);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}
}
