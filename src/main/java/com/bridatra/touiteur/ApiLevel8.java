package com.bridatra.touiteur;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebSettings;

/**
 * Contains static util methods specific to Android OS release Froyo, API Level 8.
 *
 * This class should *never* be loaded on a pre-Froyo vm otherwise it will crash!
 */
@TargetApi(8)
public class ApiLevel8 {
	/**
	 * Callers must catch VerifyError and NoSuchFieldError on devices older than API 8.
	 */
	public static void setWebPluginOnDemand(WebSettings settings) throws VerifyError, NoSuchFieldError {
		settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
	}

	public static String getHardwareString() throws VerifyError, NoSuchFieldError {
		return Build.HARDWARE;
	}
}
