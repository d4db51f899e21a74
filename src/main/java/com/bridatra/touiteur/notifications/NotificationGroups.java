/*
 * Maps a touit type to a localized group title, or returns null when grouping is disabled so
 * callers leave notifications ungrouped.
 */
package com.bridatra.touiteur.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;

import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;

public final class NotificationGroups {
	final NotificationManager notificationManager;
	Context context;

	public NotificationGroups (final Context context, final NotificationManager nm){
		this.notificationManager = nm;
		this.context = context;
	}

	public static String getGroupName(final TouitType type) {
		if (BackgroundTouitsHandler.isGroupingDisabled())
			return null;

		final Resources res = Touiteur.appContext.getResources();
		String groupTitle = res.getString(R.string.notif_group_tweets);
		// TOUIT_NORMAL and UNUSED_VALUE both keep the tweets title.
		switch (type) {
			case TOUIT_MENTION:
				groupTitle = res.getString(R.string.notif_group_mentions);
				break;

			case TOUIT_DIRECT:
				groupTitle = res.getString(R.string.notif_group_dms);
				break;
		}
		return groupTitle;
	}
}
