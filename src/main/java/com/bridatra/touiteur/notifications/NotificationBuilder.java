/*
 * Builds one notification for a single touit. Callers fill the package-private fields (touit,
 * groupKey, requestCode and, on API 26+, channelId), then run a Task, which reads them, writes a
 * fresh platform builder and the unread counters back into the same object, and hands the finished
 * Notification to OnBuildListener. The Task does all work synchronously, including waiting for
 * Glide to load the sender avatar. Title and text depend on whether grouping is disabled. It adds
 * open, reply, retweet and like actions as PendingIntents. Sound and vibration preferences apply
 * only below API 26; LED colour applies on all versions.
 */
package com.bridatra.touiteur.notifications;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.bridatra.socialapi.TimeStampedTouit;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.LikeService;
import com.bridatra.touiteur.MessageActivity;
import com.bridatra.touiteur.NotificationHelper;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ReplyService;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurLauncher;
import com.bridatra.touiteur.TouiteurMain;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.DBTouitCounters;
import com.bridatra.touiteur.appwidgets.TouiteurWidgetNewTweet;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.touits.TouitNameFormatter;

public final class NotificationBuilder {
	Context context;
	TimeStampedTouit<?> touit;

	/**
	 * These four counts are overwritten by every Task run from the database; the zeros only remain
	 * before the first run.
	 */
	int tweetCount = 0;
	int mentionCount = 0;
	int directCount = 0;
	int totalCount = 0;

	/**
	 * Null leaves the notification outside any group.
	 */
	String groupKey;

	Integer badgeCount;

	/**
	 * Request code of the open-app PendingIntent and, with grouping on, the NOTIFICATION_ID_EXTRA
	 * value; distinct codes keep one notification's content intent from replacing another's under
	 * FLAG_UPDATE_CURRENT.
	 */
	int requestCode;

	/**
	 * Only read on API 26+, where it should name a channel created by NotificationChannels, since
	 * posts to an unknown channel are not shown.
	 */
	String channelId;

	private Executor executor = Executors.newFixedThreadPool(4);

	/**
	 * Replaced with a new platform builder at the start of every Task run.
	 */
	NotificationCompat.Builder builder;

	/**
	 * Value stored in every NOTIFICATION_ID_EXTRA: the touit's own type when grouping is disabled,
	 * otherwise requestCode, so receivers get one scheme or the other depending on the grouping
	 * setting.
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
		/**
		 * unreadCount is totalCount, the sum of the three unread counts read during that build.
		 */
		void onBuild(@NonNull final Notification notification, int unreadCount);
	}

	/**
	 * Reads and overwrites fields of the NotificationBuilder it holds, so run only one Task at a
	 * time per NotificationBuilder.
	 */
	static final class Task implements Runnable {
		final NotificationBuilder builder;
		final NotificationBuilder.OnBuildListener listener;

		Task(NotificationBuilder builder, NotificationBuilder.OnBuildListener listener) {
			this.builder = builder;
			this.listener = listener;
		}

		@Override
		public final void run() {
			Log.e("!!!Notifications: ", "update, channelId: " + builder.channelId);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.builder = new NotificationCompat.Builder(builder.context, builder.channelId);
			} else {
				builder.builder = new NotificationCompat.Builder(builder.context);
			}

			if (builder.groupKey != null) {
				builder.builder.setGroup(builder.groupKey);
			}

			// Counts for types 1, 2 and 3 are re-read on each build; e.g. 4 unread tweets, 1
			// mention and 0 DMs give a totalCount of 5.
			builder.tweetCount = DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 1);
			builder.mentionCount = DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 2);
			builder.directCount = DBTouitCounters.getInstance().countUnreadForAccounts(TwitterNetwork.class, 3);
			builder.totalCount = builder.tweetCount + builder.mentionCount + builder.directCount;

			final TouitNameFormatter touitNameFormatter = new TouitNameFormatter(null, 1);
			// Formatted name of the touit, used below as the title of the expanded view.
			final String accountName = touitNameFormatter.format(builder.touit, false, false, false, false).toString();
			builder.touit.getType();

			CharSequence text;

			if (BackgroundTouitsHandler.isGroupingDisabled()) {
				// Normal tweets and any other type keep the tweet count; break is omitted in the
				// TOUIT_DIRECT case because it is the last case.
				int badge = builder.tweetCount;
				switch (builder.touit.getType()) {
					case TouitTweet.TOUIT_MENTION:
						badge = builder.mentionCount;
						break;
					case TouitTweet.TOUIT_DIRECT:
						badge = builder.directCount;
				}
				// The title is a count label; e.g. a mention while 3 mentions are unread formats
				// notif_mentions with 3.
				switch (builder.touit.getType()) {
					case TouitTweet.TOUIT_NORMAL:
						text = Touiteur.appContext.getString(R.string.notif_tweets, badge);
						break;
					case TouitTweet.TOUIT_MENTION:
						text = Touiteur.appContext.getString(R.string.notif_mentions, badge);
						break;
					// Any type other than a normal tweet or a mention is labelled as DMs.
					default:
						text = Touiteur.appContext.getString(R.string.notif_dms, badge);
						break;
				}
			} else {
				// With grouping enabled the title is the formatted touit name rather than a count.
				final TouitNameFormatter touitNameFormatter1 = new TouitNameFormatter(null, 1);
				text = touitNameFormatter1.format(builder.touit, false, false, false, false).toString();
			}
			// The name and ": " prefix the text only when grouping is disabled, since then the
			// title shows a count; with grouping the title already is the name.
			builder.builder.setContentTitle(text).setContentText((BackgroundTouitsHandler.isGroupingDisabled() ? (new TouitNameFormatter(null, 1).format(builder.touit, false, false, false, false).toString() + ": ") : "") + builder.touit.getDisplayText());
			builder.builder.setSmallIcon(R.drawable.notification);
			final NotificationCompat.BigTextStyle st = new NotificationCompat.BigTextStyle(builder.builder)
					.setBigContentTitle(accountName);
			final User receiver = builder.touit.getReceiverAccount();
			// The receiving account's @screen name is shown as summary only when more than one
			// account of this network is registered.
			if (AccountRegistry.getInstance().getAccountsForNetwork(TwitterNetwork.class).size() > 1) {
				st.setSummaryText('@'+receiver.getScreenName());
			}
			st.bigText(builder.touit.getDisplayText());
			builder.builder.setColor(ContextCompat.getColor(builder.context, R.color.counter_rest))
					.setAutoCancel(true)
					.setStyle(st);

			//Open App action
			Intent intent = TouiteurMain.createIntent(builder.touit, false);
			// createIntent may return null, and then the notification has no tap action.
			if (intent != null) {
				intent.putExtra("NOTIFICATION_ID_EXTRA", builder.getNotificationType());
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
				// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
				// same request code and intent; an explicit mutability flag is required on API
				// 31+.
				final PendingIntent pendingIntent = PendingIntent.getActivity(builder.context, builder.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				builder.builder.setContentIntent(pendingIntent);
			}

			//Notification Reply action for devices older to Android Nougat
			Intent oldDeviceReplyIntent;
			// For a DM the reply goes to the other party: if the receiving account itself sent it,
			// to the DM recipient, else to the sender. DMs get private lockscreen visibility,
			// other touits public.
			if (builder.touit.getType() == TouitTweet.TOUIT_DIRECT) {
				final TouitTweet dm = (TouitTweet) builder.touit;
				final User<TwitterNetwork> dmRecipient = dm.getSender().equals(dm.getReceiverAccount()) ? dm.getDMRecipient() : dm.getSender();
				oldDeviceReplyIntent = MessageActivity.createIntent(AccountRegistry.getInstance().getAccountByUser(dm.getReceiverAccount()), dmRecipient);
				oldDeviceReplyIntent.putExtra("NOTIFICATION_ID_EXTRA", builder.getNotificationType());
				builder.builder.setVisibility(Notification.VISIBILITY_PRIVATE);
			} else {
				oldDeviceReplyIntent = TouiteurWidgetNewTweet.createIntent(builder.touit);
				oldDeviceReplyIntent.putExtra("NOTIFICATION_ID_EXTRA", builder.getNotificationType());
				builder.builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			}

			Intent replyServiceIntent;

			// NEW_TASK is needed because the activity is launched from a notification, outside any
			// existing activity.
			oldDeviceReplyIntent.setFlags(oldDeviceReplyIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

			// Before API 24 there is no inline reply, so the action opens the DM screen or the
			// compose screen; from API 24 on, a RemoteInput under TWEET_KEY_REPLY lets
			// ReplyService receive the typed text.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				PendingIntent oldDeviceReplyPendingIntent = PendingIntent.getActivity(builder.context, 0, oldDeviceReplyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				builder.builder.addAction(R.drawable.icon_exp_reply, builder.context.getString(R.string.exp_reply), oldDeviceReplyPendingIntent);

			}
			else {
				RemoteInput remoteInput = new RemoteInput.Builder("TWEET_KEY_REPLY")
						.setLabel(builder.context.getString(R.string.exp_reply))
						.build();


				NotificationCompat.Action action = null;
				final Context appContext = Touiteur.appContext.getApplicationContext();
				replyServiceIntent = new Intent(Touiteur.appContext.getApplicationContext(), ReplyService.class)
						.putExtra("EXTRA_TWEET", builder.touit)
						.putExtra("NOTIFICATION_ID_EXTRA", builder.getNotificationType())
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK)
						.setData(Uri.parse("foobar://"+ SystemClock.elapsedRealtime()))
						;
				// Request code 0 is shared, so the elapsedRealtime data URI is what makes each
				// reply intent differ under intent equality and get its own PendingIntent;
				// FLAG_MUTABLE lets the system add the RemoteInput result.
				PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, replyServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
				action = new NotificationCompat.Action.Builder(R.drawable.icon_exp_reply, builder.context.getString(R.string.exp_reply), pendingIntent)
						.addRemoteInput(remoteInput)
						.setAllowGeneratedReplies(false)
						.build();

				builder.builder.addAction(action);
			}

			// Retweet and like actions are added only for non-private touits that are TouitTweet
			// instances.
			if (!builder.touit.isPrivate() && (builder.touit instanceof TouitTweet)) {
				// Retweet
				intent = new Intent(Touiteur.appContext, TouiteurLauncher.class);
				intent.setAction(Intent.ACTION_MAIN);
				// Opened through TouiteurLauncher with the tweet id, text and sender screen name
				// as query parameters.
				intent.setData(Uri.parse("https://twitter.com/intent/retweet?tweet_id=" + builder.touit.getId().getString()
						+ "&text=" + builder.touit.getText()
						+ "&via=" + builder.touit.getSender().getScreenName()));

				intent.putExtra("NOTIFICATION_ID_EXTRA", builder.getNotificationType());
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				PendingIntent retweetPendIntent = PendingIntent.getActivity(builder.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				builder.builder.addAction(R.drawable.icon_exp_rt, builder.context.getString(R.string.exp_rt), retweetPendIntent);

				// Like the tweet
				Intent oldDeviceLikeIntent = new Intent(Touiteur.appContext, LikeService.class);
				oldDeviceLikeIntent.putExtra("EXTRA_TWEET", builder.touit);
				oldDeviceLikeIntent.putExtra("NOTIFICATION_ID_EXTRA", builder.getNotificationType());
				// Same time-based data URI as the reply intent, so like intents stay distinct
				// under request code 0.
				oldDeviceLikeIntent.setData(Uri.parse("foobar://"+ SystemClock.elapsedRealtime()));

				PendingIntent likeServicePendingIntent = PendingIntent.getService(builder.context, 0, oldDeviceLikeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				builder.builder.addAction(R.drawable.ic_favorite_border_white_24dp, builder.context.getString(R.string.exp_like), likeServicePendingIntent);

			}

			// Used only as a holder of the same platform builder; every call below goes to
			// builder.builder.
			NotificationSoundPicker builderSound = new NotificationSoundPicker();
			builderSound.builder = builder.builder;
			// From API 26 on, sound belongs to the channel, so the per-notification sound is
			// cleared; below it "no" silences and a null pick falls back to the default sound.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				if ("no".equals(UserPreferences.getInstance().getString(UserPreferences.NotificationSound))) {
					builderSound.builder.setSound(null);
				} else {
					final Uri msound = NotificationSoundPicker.getNotificationSound();
					if (msound == null) {
						builderSound.builder.setDefaults(Notification.DEFAULT_SOUND);
					} else {
						builderSound.builder.setSound(msound);
					}
				}
			} else {
				builderSound.builder.setSound(null);
			}

			// Pattern arrays alternate wait and vibrate durations in ms, starting with a wait;
			// e.g. {0, 100, 100} vibrates at once for 100 ms, then waits 100 ms. An unknown code
			// sets no pattern. These lists must stay in step with
			// NotificationChannels.applyVibrationPattern.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				if (UserPreferences.getInstance().getBoolean(UserPreferences.EnableNotificationsVibrate)) {
					final String p = UserPreferences.getInstance().getString(UserPreferences.NotificationVibratePattern);
					PlumeLog.logDebug(NotificationHelper.class, true, "Notification need to vibrate with setting " + p);
					if (p.equalsIgnoreCase("sht"))  // simple and quick
					{
						builderSound.builder.setVibrate(new long[]{ 0, 100, 100 } );
					} else if (p.equalsIgnoreCase("avg"))  // average
					{
						builderSound.builder.setVibrate(new long[]{ 0, 100, 100, 100 } );
					} else if (p.equalsIgnoreCase("lng"))  // long
					{
						builderSound.builder.setVibrate(new long[]{ 0, 200, 200, 200 } );
					} else if (p.equalsIgnoreCase("mad"))  // Madness
					{
						builderSound.builder.setVibrate(new long[]{ 0, 100, 300, 500, 500 } );
					} else if (p.equalsIgnoreCase("isn"))  // Insane
					{
						builderSound.builder.setVibrate(new long[]{ 0, 100, 300, 100, 500, 100, 300, 100 } );
					}
				}
			}

			final boolean enableLED = UserPreferences.getInstance().getBoolean(UserPreferences.EnableNotificationsLED);
			if (enableLED) {
				final String color = UserPreferences.getInstance().getString(UserPreferences.NotificationLedColor);
				// setLights takes ARGB colour, on ms and off ms, so every colour blinks 500 ms on
				// and 1500 ms off; an unknown name sets no light, and on API 26+ channel settings
				// govern lights.
				if (color.equalsIgnoreCase("blue"))
					builderSound.builder.setLights(0xff0099ff, 500, 1500);
				else if (color.equalsIgnoreCase("red"))
					builderSound.builder.setLights(0xffff0000, 500, 1500);
				else if (color.equalsIgnoreCase("yellow"))
					builderSound.builder.setLights(0xffffff00, 500, 1500);
				else if (color.equalsIgnoreCase("green"))
					builderSound.builder.setLights(0xff00ff00, 500, 1500);
				else if (color.equalsIgnoreCase("pink"))
					builderSound.builder.setLights(0xffff00ff, 500, 1500);
			}

			try {
				// Blocks until the avatar loads; if this fails, the notification is built without
				// the avatar.
				final Drawable drawable = Glide.with(builder.context).load(builder.touit.getSender().getPic(0)).apply(new RequestOptions().priority(Priority.HIGH)).submit().get();
				// Only bitmap drawables can become the large icon; any other drawable type leaves
				// it unset.
				if (drawable instanceof BitmapDrawable) {
					final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					builder.builder.setLargeIcon(bitmap);
				}
			} catch (Exception ex) {
				PlumeLog.logWtf(NotificationHelper.class, true, "Error assigning image avatar to notification", ex);
			}
			// Built after every setter above; with a null listener the notification is discarded.
			final Notification notification = builder.builder.build();
			if (listener != null) {
				listener.onBuild(notification, builder.totalCount);
			}
		}
	}
}
