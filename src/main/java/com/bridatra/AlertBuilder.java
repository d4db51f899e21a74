package com.bridatra;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.bridatra.touiteur.R;

/**
 * Alert dialogs in the style of the app.
 */
public final class AlertBuilder {

	private AlertBuilder() {
	}

	/**
	 * A dialog builder using the dialog theme of the app.
	 */
	public static class AlertBuild extends AlertDialog.Builder {
		AlertBuild(Context context) {
			// Wrapping the context applies the app's dialog theme whatever theme the caller's
			// context has.
			super(new ContextThemeWrapper(context, R.style.Plume_Activity_Dialog));
		}
	}

	/**
	 * @param withIcon whether the dialog shows the icon of the app beside its title
	 */
	public static AlertBuild build(Context context, boolean withIcon) {
		AlertBuild builder = new AlertBuild(context);
		// The icon is set only on request; otherwise the builder has none.
		if (withIcon)
			builder.setIcon(R.drawable.icon);
		return builder;
	}
}
