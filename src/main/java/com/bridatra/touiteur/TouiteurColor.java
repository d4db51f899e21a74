/*
 * Base activity for colour-editing screens: it runs the parent setup, lets tablets rotate freely,
 * inflates the subclass's layout and keeps the FragmentColorSelect found in it.
 */
package com.bridatra.touiteur;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

public abstract class TouiteurColor extends TouiteurActivity {

	protected static final String EXTRA_VIEW_USER = "com.bridatra.touiteur.profile.extra.user"; //$NON-NLS-1$

	FragmentColorSelect colorSelectionFragment;

	protected abstract int getLayoutId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Touiteur.isTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		setContentView(getLayoutId());

		// The lookup works only after setContentView, and subclasses use the field right after
		// super.onCreate returns.
		colorSelectionFragment = (FragmentColorSelect) getSupportFragmentManager().findFragmentById(R.id.ColorSelection);
	}
}
