package com.bridatra.touiteur;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.outbox.OutboxDatabase;

import java.util.List;

/**
 * Opens a Uri handed to the app (from a notification or a link): Twitter links it knows are done
 * inside the app, any other page goes to the internal browser. It shows nothing itself.
 */
public class TouiteurLauncher extends AppCompatActivity {

	public static Intent newIntent(Uri uri) {
		Intent intent = new Intent(Touiteur.appContext, TouiteurLauncher.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		// Any link not handled here goes to the internal browser, Twitter links not understood
		// included.
		if (uri != null && !handleUri(this, uri, true))
			startActivity(TouiteurBrowser.newIntent(uri.toString()));
		// the notification whose action started us has been answered
		int notificationId = getIntent().getIntExtra("NOTIFICATION_ID_EXTRA", -1);
		// -1 is the default when the extra is absent: no notification to cancel.
		if (notificationId != -1)
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
		// Finishes in every case: this activity shows nothing.
		finish();
	}

	/**
	 * @return true when the Uri was handled inside the app
	 */
	public static boolean handleUri(Context context, Uri uri, boolean newTask) {
		return handleTwitterURL(context, uri, newTask);
	}

	/**
	 * Handles https://twitter.com/intent/retweet?tweet_id=... (retweet with the default account)
	 * and https://twitter.com/screen_name (the profile).
	 *
	 * @return true when the link was handled inside the app; false for other hosts
	 */
	public static boolean handleTwitterURL(Context context, Uri uri, boolean newTask) {
		String host = uri.getHost();
		// Takes twitter.com and its subdomains such as mobile.twitter.com. Matching ".twitter.com"
		// with the dot keeps a host like nottwitter.com out.
		if (host == null || !(host.equals("twitter.com") || host.endsWith(".twitter.com")))
			return false;
		List<String> path = uri.getPathSegments();
		if (path.size() == 2 && path.get(0).equals("intent") && path.get(1).equals("retweet")) {
			String tweetId = uri.getQueryParameter("tweet_id");
			TwitterAccount account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
			// Without tweet_id or a default Twitter account, false lets the caller open the link
			// in the browser.
			if (tweetId == null || account == null)
				return false;
			OutboxDatabase.instance.nativeRetweet(account, TweetId.fromId(Long.parseLong(tweetId)));
			return true;
		}
		// One segment that is not a reserved path is a screen name: twitter.com/someone opens the
		// profile, while twitter.com/home returns false.
		if (path.size() == 1 && !path.get(0).equals("intent") && !path.get(0).equals("search")
				&& !path.get(0).equals("home") && !path.get(0).equals("login")) {
			if (context == null)
				context = Touiteur.appContext;
			Intent intent = ProfileTwitter.intentForScreenName(context, path.get(0));
			if (intent == null)
				return true; // that profile is already open
			// Started from a context that is not an Activity, startActivity needs
			// FLAG_ACTIVITY_NEW_TASK or it throws.
			if (newTask || !(context instanceof android.app.Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		}
		return false;
	}
}
