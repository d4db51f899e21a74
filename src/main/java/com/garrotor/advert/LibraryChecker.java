package com.garrotor.advert;

import android.content.Context;
import android.widget.Toast;

/**
 * Checks that a library the SDK needs is in the app; a missing one is told to the developer with
 * a message on screen and the check fails.
 */
abstract class LibraryChecker {

	abstract String getLibraryName();

	abstract String getLibraryClassName();

	abstract String getDocumentationUrl();

	/**
	 * @throws Exception when the library is missing
	 */
	abstract void checkLibrary(Context context) throws Exception;

	void showMessage(Context context, String message) {
		// The application context keeps the toast from holding a reference to the screen that ran
		// the check.
		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}
}
