/*
 * Shows short user messages: when the context is a TouiteurActivity the text goes to its snack bar
 * on the UI thread, otherwise to a toast carrying the plume icon through Toaster. Error messages
 * always take the long form, and a null context falls back to the application context.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.StringRes;

import com.bridatra.Toaster;

public class PlumeToaster {

	public static void showToastError(Context ctx, int resId) {
		// Errors use the long display so they stay visible for longer.
		showLongToast(ctx, resId);
	}

	public static void showToastError(Context ctx, CharSequence resId) {
		showLongToast(ctx, resId);
	}

	public static void showShortToast(Context ctx, @StringRes int id) {
		// The application context stands in for a null context so the resource lookup can still
		// run.
		if (ctx==null) ctx = Touiteur.appContext;
		final Resources resources = ctx.getResources();
		showShortToast(ctx, resources.getString(id));
	}

	public static void showShortToast(Context ctx, CharSequence text) {
		// Strips one trailing period, e.g. "Saved." becomes "Saved", while a lone "." is kept;
		// text must not be null because length() is called on it.
		if (text.length() > 1 && text.charAt(text.length() - 1) == '.') {
			text = text.subSequence(0, text.length() - 1);
		}
		// The snackbar is touched on the UI thread. If it is missing or the activity is finishing,
		// the message is re-sent with the base context. That is not an TouiteurActivity, so it
		// becomes a toast with no loop.
		if (ctx instanceof TouiteurActivity) {
			final TouiteurActivity activity = (TouiteurActivity) ctx;
			final CharSequence sequence = text;
			Touiteur.uiHandler.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (activity.snackBar!=null && !activity.isFinishing()) {
						activity.snackBar.setSnackBarClickable(true);
						// The short form passes 2000 to the snack bar, while the long form passes
						// 5000.
						activity.snackBar.show(sequence.toString(), (short) 2000);
					} else
						PlumeToaster.showShortToast(activity.getBaseContext(), sequence);
				}
			});
		} else {
			// A null context ends up here because it is never an instance of TouiteurActivity.
			if (ctx==null) ctx = Touiteur.appContext;
			Toaster.showShortToast(ctx, text, R.drawable.toast_plume);
		}
	}

	public static void showLongToast(Context ctx, @StringRes int id) {
		if (ctx==null) ctx = Touiteur.appContext;
		final Resources resources = ctx.getResources();
		showLongToast(ctx, resources.getString(id));
	}

	public static void showLongToast(Context ctx, CharSequence text) {

		if (text.length() > 1 && text.charAt(text.length() - 1) == '.') {
			text = text.subSequence(0, text.length() - 1);
		}
		if (ctx instanceof TouiteurActivity) {
			final TouiteurActivity activity = (TouiteurActivity) ctx;
			final CharSequence sequence = text;
			Touiteur.uiHandler.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (activity.snackBar!=null && !activity.isFinishing()) {
						activity.snackBar.setSnackBarClickable(true);
						activity.snackBar.show(sequence.toString(), (short) 5000);
					} else
						PlumeToaster.showLongToast(activity.getBaseContext(), sequence);
				}
			});
		} else {
			if (ctx==null) ctx = Touiteur.appContext;
			Toaster.showLongToast(ctx, text, R.drawable.toast_plume);
		}
	}

}
