package com.bridatra.touiteur;

import android.content.Context;
import android.content.SharedPreferences;

public final class PartnerMessagePrefs
{
	/**
	 * Action names are prefixed with the package name, e.g. "com.example.SOLRONEX_MESSAGE".
	 */
	public static final String MESSAGE_ACTION =
			Touiteur.appContext.getPackageName() + ".SOLRONEX_MESSAGE";

	public static final String MESSAGE_WAS_SHOWN =
			Touiteur.appContext.getPackageName() + ".SOLRONEX_MESSAGE_WAS_SHOWN";

	private final static PartnerMessagePrefs INSTANCE = new PartnerMessagePrefs ();

	public static PartnerMessagePrefs getInstance ()
	{
		return INSTANCE;
	}

	private PartnerMessagePrefs ()
	{
	}

	static SharedPreferences getPreferences ()
	{
		// Preferences file named after the package, private to the app.
		return Touiteur.appContext.getSharedPreferences (Touiteur.appContext.getPackageName (), Context.MODE_PRIVATE);
	}
}
