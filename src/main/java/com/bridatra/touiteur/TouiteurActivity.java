package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.ViewTouitSettings;

/**
 * An activity of the app showing touits: it holds the display settings of the touits and opens
 * the composer.
 */
public abstract class TouiteurActivity extends BaseTouiteurActivity {

	private ViewTouitSettings touitSettings;

	/**
	 * The display settings of the touits in this activity, made on first use.
	 */
	public ViewTouitSettings getTouitSettings() {
		if (touitSettings == null)
			touitSettings = new ViewTouitSettings(this);
		return touitSettings;
	}

	/**
	 * @return whether a fragment transaction can be committed now, false once the state is saved
	 */
	public boolean canDoFragmentTransaction() {
		return !isFinishing() && !getSupportFragmentManager().isStateSaved();
	}
}
