/*
 * Applies "start" or "stop" commands from the Locale plugin broadcast. Both values are
 * case-insensitive. Each command sets the notifications preference and turns background work on or
 * off to match. Every fire-setting broadcast is logged as a stats event, including unknown or
 * missing values.
 */
package com.bridatra.touiteur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridatra.preferences.FontScale;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.stats.StatsManager;

public final class LocaleFireReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other broadcast action is ignored, before anything is logged or changed.
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
			return;

		final String newState = intent.getStringExtra("com.bridatra.touiteur.extra.MESSAGE");
		FontScale<UserPreferences> pref = UserPreferences.getInstance();
		
		StatsManager.getInstance().logEvent("LocalePlugin", newState);
		
		// A missing extra leaves newState null, which matches neither value.
		if ("start".equalsIgnoreCase(newState)) {
			TouiteurLog.d(LocaleFireReceiver.class, true, "Touiteur notifications started by Locale.");
			pref.putBoolean(UserPreferences.EnableNotifications, true);
			TouiteurLog.i(LocaleFireReceiver.class, true, "started from Locale app");
			// The preference and the background manager are updated together, so the stored
			// setting and the running state agree.
			BackgroundManager.getInstance().setBackgroundAllowed(true);
		} else if ("stop".equalsIgnoreCase(newState)) {
			TouiteurLog.d(LocaleFireReceiver.class, true, "Touiteur notifications stopped by Locale.");
			pref.putBoolean(UserPreferences.EnableNotifications, false);
			BackgroundManager.getInstance().setBackgroundAllowed(false);
		}
	}

}
