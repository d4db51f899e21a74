/*
 * Animation callback that hides and disables the dialog's open-profile button when the slide-out
 * animation ends, so the button stays gone and cannot be tapped after leaving.
 */
package com.bridatra.touiteur;

import android.view.View;
import android.view.animation.Animation;

final class ProfileButtonHideListener implements Animation.AnimationListener {
	private final NewSearchDialog dialog;

	ProfileButtonHideListener(NewSearchDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		dialog.openProfileButton.setVisibility(View.GONE);
		dialog.openProfileButton.setEnabled(false);
	}
}
