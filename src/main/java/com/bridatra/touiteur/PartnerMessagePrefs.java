/*
 * Builds two preference keys from the app package name and, through a singleton, gives access to a
 * private SharedPreferences file named after that package. A nested Runnable shows a
 * non-cancelable themed dialog with a message and, when its positive button is pressed, commits
 * MESSAGE_WAS_SHOWN as true to that file.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.bridatra.ThemedDialogs;

public final class PartnerMessagePrefs
{
	/**
	 * Action names are prefixed with the package name, e.g. "com.example.SOLRONEX_MESSAGE".
	 */
	public static final String MESSAGE_ACTION =
			Touiteur.appContext.getPackageName() + ".SOLRONEX_MESSAGE";

	/**
	 * Touiteur.appContext must already be set when this class is first loaded, since both keys are
	 * computed in static initializers.
	 */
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
		return Touiteur.appContext.getSharedPreferences (Touiteur.appContext.getPackageName (), Context.MODE_PRIVATE);
	}

	private final class MessageDialogShower implements Runnable {
		final Activity activity;
		final String message;

		MessageDialogShower(Activity activity, String message) {
			this.activity = activity;
			this.message = message;
		}

		@Override
		public final void run() {
			ThemedDialogs.ThemedDialogBuilder alertDialog = AlertDialogHelper.createAlertDialog(activity);
			alertDialog.setMessage(message);
			alertDialog.setNotCancelable();
			alertDialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// commit() writes synchronously before returning.
					PartnerMessagePrefs.getPreferences().edit().putBoolean(PartnerMessagePrefs.MESSAGE_WAS_SHOWN, true).commit();
				}
			});
			alertDialog.show();
		}
	}
}
