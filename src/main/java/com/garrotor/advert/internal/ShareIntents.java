package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Intents sharing what an ad offers to share (a text, a link and maybe a picture saved on the
 * device) by text message, mail, Twitter, Facebook or any app the user picks.
 */
final class ShareIntents {

	private static final String TWITTER_PACKAGE = "com.twitter.android";
	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	private ShareIntents() {
	}

	private static String join(String text, String url) {
		if (TextUtils.isEmpty(text)) {
			return url != null ? url : "";
		}
		return TextUtils.isEmpty(url) ? text : text + " " + url;
	}

	private static void addImage(Context context, Intent intent, String localImageUrl) {
		if (!TextUtils.isEmpty(localImageUrl)) {
			// From Android 7 on a file:// URI may not leave the app, so the app's FileProvider hands it out.
			File file = new File(localImageUrl);
			Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
					? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType("image/*");
		} else {
			intent.setType("text/plain");
		}
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * A text message: with a picture it goes as MMS through the send action.
	 */
	static Intent createTextIntent(Context context, String text, String url, String localImageUrl) {
		Intent intent;
		if (!TextUtils.isEmpty(localImageUrl)) {
			intent = new Intent(Intent.ACTION_SEND);
			addImage(context, intent, localImageUrl);
		} else {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		}
		intent.putExtra("sms_body", join(text, url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	static Intent createMailIntent(Context context, String text, String url, String localImageUrl) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, text != null ? text : "");
		intent.putExtra(Intent.EXTRA_TEXT, join(text, url));
		addImage(context, intent, localImageUrl);
		if (TextUtils.isEmpty(localImageUrl)) {
			intent.setType("message/rfc822");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * The Twitter app when installed, else Twitter's web intent.
	 */
	static Intent createTwitterIntent(Context context, String text, String url, String localImageUrl) {
		if (isInstalled(context, TWITTER_PACKAGE)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(TWITTER_PACKAGE);
			intent.putExtra(Intent.EXTRA_TEXT, join(text, url));
			addImage(context, intent, localImageUrl);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}
		Uri.Builder builder = Uri.parse("https://twitter.com/intent/tweet").buildUpon();
		if (!TextUtils.isEmpty(text)) builder.appendQueryParameter("text", text);
		if (!TextUtils.isEmpty(url)) builder.appendQueryParameter("url", url);
		Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * The Facebook app when installed, else Facebook's share page; Facebook takes a link only.
	 */
	static Intent createFacebookIntent(Context context, String url, String localImageUrl) {
		if (isInstalled(context, FACEBOOK_PACKAGE)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(FACEBOOK_PACKAGE);
			intent.putExtra(Intent.EXTRA_TEXT, url != null ? url : "");
			addImage(context, intent, localImageUrl);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}
		Uri.Builder builder = Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon();
		builder.appendQueryParameter("u", url != null ? url : "");
		Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Lets the user pick the app to share with.
	 */
	static Intent createGenericIntent(Context context, String text, String url, String localImageUrl) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, join(text, url));
		addImage(context, intent, localImageUrl);
		Intent chooser = Intent.createChooser(intent, null);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return chooser;
	}
}
