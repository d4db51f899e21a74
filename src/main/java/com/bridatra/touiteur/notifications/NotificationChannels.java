/*
 * Creates the app's notification channels on API 26+: a low-importance group channel plus one
 * default-importance channel per touit type, with ids from getChannelId. Nothing is created when a
 * channel with the normal-type id already exists, so sound and vibration preferences are read only
 * at first creation. The vibration patterns here must match those NotificationBuilder uses on
 * older versions.
 */
package com.bridatra.touiteur.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bridatra.media.AppPrefs;
import com.bridatra.touiteur.NotificationHelper;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.List;

public final class NotificationChannels {
	public final NotificationManager notificationManager;

	public NotificationChannels(final NotificationManager nm) {
		this.notificationManager = nm;
	}

	private static long[] defaultVibrationPattern = { 0, 1000, 500, 1000 };

	/**
	 * Only the normal-type id is checked, so the group channel and the three type channels are
	 * created together or not at all.
	 */
	public final void createChannels() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		final String name = Touiteur.appContext.getString(R.string.notification_channel_name);
		String defaultId = getChannelId(TouitType.fromValue(1));
		boolean exists = false;
		final List<NotificationChannel> channels = notificationManager.getNotificationChannels();
		// A null or empty list means no channels exist yet.
		if ((channels == null || channels.isEmpty())) {
			exists = false;
		} else {
			for (final NotificationChannel channel : channels) {
				if (channel.getId().equals(defaultId)) {
					exists = true;
					break;
				}
			}
		}
		if (!exists) {
			// Badges on this channel are turned off only when the manufacturer check in
			// BackgroundTouitsHandler matches Build.MANUFACTURER.
			final NotificationChannel channel = new NotificationChannel("groups", "Plume", NotificationManager.IMPORTANCE_LOW);
			if (!BackgroundTouitsHandler.isXiaomi((Build.MANUFACTURER))) {
				channel.setShowBadge(true);
			} else {
				channel.setShowBadge(false);
			}
			notificationManager.createNotificationChannel(channel);

			createChannel(defaultId, "Plume Tweets");
			createChannel(getChannelId(TouitType.fromValue(2)), "Plume Mentions");
			createChannel(getChannelId(TouitType.fromValue(3)), "Plume DMs");
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createChannel(final String channelId, final String name) {
		final NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setShowBadge(true);
		if ("no".equals(UserPreferences.getInstance().getString(UserPreferences.NotificationSound))) {
			setChannelSound(channel, null);
		} else {
			final Uri sound = NotificationSoundPicker.getNotificationSound();
			if (sound != null) setChannelSound(channel, sound);
		}
		setChannelVibration(channel, UserPreferences.getInstance().getBoolean(UserPreferences.EnableNotificationsVibrate));
		notificationManager.createNotificationChannel(channel);
	}

	private static void setChannelSound(final NotificationChannel channel, final Uri uri) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Audio attributes go with a non-null URI only; a null URI passes null attributes as
			// well.
			channel.setSound(uri, (uri == null) ? null : (new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build()));
		}
	}

	/**
	 * Prefixes the AppPrefs channel name by type: "mention_" and "direct_" for those types,
	 * "normal_" for TOUIT_NORMAL and UNUSED_VALUE alike; e.g. TOUIT_DIRECT gives "direct_"
	 * followed by the name.
	 */
	public static String getChannelId(final TouitType type) {
		final String appName = AppPrefs.getInstance().channelName();
		String channelName = "normal_" + appName;
		switch (type) {
			case TOUIT_MENTION:
				channelName = "mention_" + appName;
				break;
			case TOUIT_DIRECT:
				channelName = "direct_" + appName;
				break;
		}
		return channelName;
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static void setChannelVibration(@NonNull final NotificationChannel channel, final boolean needToVibrate) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;

		// The pattern is set before vibration is enabled; with false, vibration is turned off and
		// no pattern is set.
		if (needToVibrate) {
			applyVibrationPattern(channel);
		}
		channel.enableVibration(needToVibrate);
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static void applyVibrationPattern(@NonNull final NotificationChannel channel) {
		// Re-reads the vibrate preference and the pattern code; an unknown code leaves the
		// channel's default pattern.
		final boolean needToVibrate = UserPreferences.getInstance().getBoolean(UserPreferences.EnableNotificationsVibrate);
		if (needToVibrate) {
			final String p = UserPreferences.getInstance().getString(UserPreferences.NotificationVibratePattern);
			PlumeLog.logDebug(NotificationHelper.class, true, "Notification need to vibrate with setting " + p);
			if (p.equalsIgnoreCase("sht"))  // simple and quick
			{
				channel.setVibrationPattern(new long[] { 0, 100, 100 });
			} else if (p.equalsIgnoreCase("avg"))  // average
			{
				channel.setVibrationPattern(new long[] { 0, 100, 100, 100 });
			} else if (p.equalsIgnoreCase("lng"))  // long
			{
				channel.setVibrationPattern(new long[] { 0, 200, 200, 200 });
			} else if (p.equalsIgnoreCase("mad"))  // Madness
			{
				channel.setVibrationPattern(new long[] { 0, 100, 300, 500, 500 });
			} else if (p.equalsIgnoreCase("isn"))  // Insane
			{
				channel.setVibrationPattern(new long[] { 0, 100, 300, 100, 500, 100, 300, 100 });
			}
		}
	}
}
