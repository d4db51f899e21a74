package com.bridatra.touiteur.notifications;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.bridatra.socialapi.TimeStampedTouit;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds per-notification state filled in by NotificationBuilder$1 on a background thread.
 */
public final class NotificationBuilder {
	Context context;
	TimeStampedTouit<?> touit;

	int tweetCount = 0;
	int mentionCount = 0;
	int directCount = 0;
	int totalCount = 0;

	String groupKey;

	Integer badgeCount;

	int requestCode;

	String channelId;

	private Executor executor = Executors.newFixedThreadPool(4);

	NotificationCompat.Builder builder;

	/**
	 * With grouping off, each touit type has its own notification id; otherwise the shared
	 * requestCode is used.
	 */
	public final int getNotificationType() {
		if (BackgroundTouitsHandler.isGroupingDisabled()) {
			return touit.getType();
		}
		return requestCode;
	}

	public NotificationBuilder(final Context context) {
		this.context = context;
	}

	public interface OnBuildListener {
		void onBuild(@NonNull final Notification notification, int unreadCount);
	}
}
