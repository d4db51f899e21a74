/*
 * Fetches Google auth tokens for the "urlshortener" scope through the Android account system, and
 * lists the device's Google accounts. The public entry points and the callable all go through
 * getGoogleAuthToken. That method blocks and asserts it is off the UI thread, so callers must run
 * on a worker thread. When the token needs user consent, each caller adds FLAG_ACTIVITY_NEW_TASK
 * to the resolution intent and starts it from the given activity. Failures without such an intent
 * are only logged.
 */
package com.bridatra.touiteur;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;

import co.tophe.signed.OAuthUser;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.AndroidAuthenticator;
import com.bridatra.socialapi.UIHandler;
import com.bridatra.touiteur.log.TouiteurLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class GoogleManager {
	public static String getGooGlToken(Activity activity, String account) {
		// An empty or null account skips the lookup and returns null.
		if (!TextUtils.isEmpty(account)) {
			try {
				return getGoogleAuthToken(activity, account);
			} catch (AuthFailureError e) {
				if (e.getResolutionIntent() != null) {
					e.getResolutionIntent().setFlags(e.getResolutionIntent().getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(e.getResolutionIntent());
				} else {
					TouiteurLog.w(GoogleManager.class, "failed to get token for "+account, e);
				}
			}
		}
		// Reached on an empty account and on any auth failure, whether or not a consent screen was
		// started.
		return null;
	}

	/**
	 * The token is fetched lazily, when call() runs, so the callable can be built on the UI thread
	 * and executed elsewhere.
	 */
	static Callable<OAuthUser> getOAuthUserCallable(final Activity activity, final String accountName) {

		return new Callable<OAuthUser>() {

			@Override
			public OAuthUser call() throws Exception {
				return getOAuthUser();
			}

			public OAuthUser getOAuthUser() throws Exception {
				// Null means no shortener account is configured: the name is empty or equals the
				// preference entry used for "none".
				if (TextUtils.isEmpty(accountName) || accountName.equals(activity.getString(R.string.prefs_servicesgooglnone))) {
					return null;
				}
				try {
					final String token = getGoogleAuthToken(activity, accountName);
					// getToken reports the account name and getTokenSecret reports the Google auth
					// token fetched above.
					return new OAuthUser() {

						@Override
						public String getToken() {
							return accountName;
						}

						@Override
						public String getTokenSecret() {
							return token;
						}

						@Override
						public String toString() {
							return "googl.account="+accountName;
						}

					};
				} catch (AuthFailureError e) {
					if (e.getResolutionIntent() != null) {
						e.getResolutionIntent().setFlags(e.getResolutionIntent().getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(e.getResolutionIntent());
						TouiteurLog.i(GoogleManager.class, "failed to get token for "+accountName, e);
					} else {
						TouiteurLog.w(GoogleManager.class, "failed to get token for "+accountName, e);
					}
					// Rethrown after starting the consent screen, so the caller still sees this
					// attempt as failed.
					throw e;
				}
			}
		};
	}

	public static List<CharSequence> getGoogleAccountList(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		// Sized to the account count; with no Google accounts the list is empty, not null.
		List<CharSequence> google_accounts = new ArrayList<CharSequence>(accounts.length);
		for (int i=0 ; i<accounts.length ; i++) {
			google_accounts.add(accounts[i].name);
		}
		return google_accounts;
	}

	/**
	 * Unlike getGooGlToken, it discards the token and starts consent with a request code, so the
	 * result comes back to the activity's onActivityResult.
	 */
	public static void updateGooGlToken(Activity activity, String account, int googleAuthRequestCode) {
		if (!TextUtils.isEmpty(account)) {
			try {
				getGoogleAuthToken(activity, account);
			} catch (AuthFailureError e) {
				if (e.getResolutionIntent() != null) {
					e.getResolutionIntent().setFlags(e.getResolutionIntent().getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivityForResult(e.getResolutionIntent(), googleAuthRequestCode);
				} else {
					TouiteurLog.w(GoogleManager.class, "failed to get token for "+account, e);
				}
			}
		}
	}

	// synchronous, must not be called on the UI thread
	private static String getGoogleAuthToken(Activity activity, String accountName) throws AuthFailureError {
		UIHandler.assertNotUIThread();

		Account account = new Account(accountName, "com.google");
		// A null activity falls back to Touiteur.appContext. The final true asks Volley's
		// authenticator to notify on auth failure.
		String token = new AndroidAuthenticator(activity==null ? Touiteur.appContext : activity,
				account, "urlshortener",
				true).getAuthToken();

		return token;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static class UserRestrictionChecker {
		static public boolean canModifyAccounts() {
			UserManager userManager = (UserManager) Touiteur.appContext.getSystemService(Context.USER_SERVICE);
			Bundle bundle = userManager.getUserRestrictions();
			// A missing restriction key defaults to false, so accounts count as modifiable.
			return !bundle.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
		}
	}

	public static boolean hasAccounts() {
		// The user restriction API only exists from Jelly Bean MR2, so older versions always
		// report true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return true;

		return UserRestrictionChecker.canModifyAccounts();
	}
}
