/*
 * Wraps ToastUtils.show with preset durations and icons, and uses the application context when the
 * given context is null.
 */
package com.bridatra;

import android.content.Context;
import android.widget.Toast;

import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;

/**
 * Toasts with an icon, shown on the UI thread. A {@code null} context uses the application.
 */
public final class Toaster {

	private Toaster() {
	}

	private static Context orApp(Context context) {
		// The string-resource overloads call getString on this result, so appContext must be set
		// before they are used with a null context.
		return context == null ? Touiteur.appContext : context;
	}

	public static void showShortToast(Context context, CharSequence text, int iconResource) {
		ToastUtils.show(orApp(context), text, Toast.LENGTH_SHORT, iconResource);
	}

	public static void showShortToast(Context context, CharSequence text) {
		// Short toasts default to the toast_plume icon.
		showShortToast(context, text, R.drawable.toast_plume);
	}

	public static void showLongToast(Context context, CharSequence text, int iconResource) {
		ToastUtils.show(orApp(context), text, Toast.LENGTH_LONG, iconResource);
	}

	public static void createToast(Context context, CharSequence text, int iconResource) {
		// Both createToast overloads show LENGTH_LONG toasts.
		showLongToast(context, text, iconResource);
	}

	public static void createToast(Context context, int textResource, int iconResource) {
		// The context is resolved here, before getString, because the resource lookup needs a
		// non-null context.
		context = orApp(context);
		showLongToast(context, context.getString(textResource), iconResource);
	}

	/**
	 * An error message, with the error icon.
	 */
	public static void createToastError(Context context, int textResource) {
		context = orApp(context);
		// Errors always use the toast_other icon and the long duration.
		showLongToast(context, context.getString(textResource), R.drawable.toast_other);
	}
}
