/*
 * Tells whether the device screen is at least large or at least extra large, by masking the size
 * bits of the current configuration's screenLayout.
 */
package com.bridatra;

import android.content.Context;
import android.content.res.Configuration;

public class Xlarge {

	public static boolean isLarge(Context context) throws NoSuchMethodException, VerifyError {
		// The size constants rise with screen size, so an xlarge screen also counts as large.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isXlarge(Context context) throws NoSuchMethodException, VerifyError {
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
}
