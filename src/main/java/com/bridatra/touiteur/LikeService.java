/*
 * Toggles the favorite state of a tweet passed in an intent. It dismisses the notification on the
 * main thread, waits for the account data, then queues the change in the outbox database.
 */
package com.bridatra.touiteur;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.outbox.OutboxDatabase;

import java.util.List;

public class LikeService extends IntentService {
	private Handler handler;

	public LikeService() {
		super("LikeService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs on the main thread, so this Handler posts work back to it.
		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Falls back to 998 when the intent has no notification id.
		int notificationId = intent.getIntExtra("NOTIFICATION_ID_EXTRA", 998);
		Log.v("LikeService", " handleIntent, notificationId -> "+notificationId);
		// onHandleIntent runs on a worker thread, so the cancel is posted to the Handler.
		handler.post(() -> dismissNotification(notificationId));

		AccountRegistry.getInstance().waitForDataLoaded();
		AccountRegistry.getInstance().waitForDataLoaded();

		TimeStampedTouit tweet = intent.getParcelableExtra("EXTRA_TWEET");
		if (tweet != null) {
			try {
				final List<String> text = tweet.getDisplayText().extras;
				String toastString = "";
				if (text != null && !text.isEmpty()) {
					for (final String t : text) {
						if (toastString.length() > 0) {
							toastString += " ";
						}
						toastString += t;
					}
				}
				// Sends the inverse of the current flag, so a favorited tweet is unfavorited; any
				// failure, including the casts, is printed and skipped.
				OutboxDatabase.INSTANCE.enqueueFavorite((TwitterAccount) AccountRegistry.getInstance().getAccountByUser(tweet.getReceiverAccount()), tweet.getId(), !((TouitTweet)tweet).isFavorite(), tweet.getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void dismissNotification(int notificationID) {
		NotificationHelper.cancelNotification(notificationID);
	}
}
