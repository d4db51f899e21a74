package com.bridatra.http.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import co.tophe.signed.OAuthClientApp;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.twitter.TwitterNetwork;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.signature.QueryStringSigningStrategy;

/**
 * The Twitter application signing the requests, and the clock of the Twitter servers: the
 * difference with the local clock is read from the Date of the answers, since OAuth signatures
 * carry a timestamp that must match the server time.
 */
public final class OAuthConsumerTwitter implements OAuthClientApp {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final OAuthConsumerTwitter instance = new OAuthConsumerTwitter();

	private static final String PREFS_NAME = "TwitterClock";
	private static final String PREF_CLOCK_DELAY = "SHARED_PREF_CLOCK_DELAY";

	/**
	 * Server time minus local time, in milliseconds.
	 */
	public volatile long serverClockOffset;
	private boolean offsetLoaded;

	private OAuthConsumerTwitter() {
	}

	@Override
	public String getConsumerKey() {
		// Read on each call, so a change in the account state applies at once.
		return SocialApi.getAccountState().getConsumerKey(TwitterNetwork.class);
	}

	@Override
	public String getConsumerSecret() {
		return SocialApi.getAccountState().getConsumerSecret(TwitterNetwork.class);
	}

	/**
	 * Where the clock difference is kept between runs.
	 */
	public static SharedPreferences getPreferences() {
		return SocialApi.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void loadOffset() {
		// Before SocialApi has a context, the in-memory offset is used and loading is tried again
		// on the next call.
		if (!offsetLoaded && SocialApi.getContext() != null) {
			offsetLoaded = true;
			// A non-zero offset already in memory wins over the stored one. An offset of exactly 0
			// cannot be told from an unset one.
			if (serverClockOffset == 0)
				serverClockOffset = getPreferences().getLong(PREF_CLOCK_DELAY, 0L);
		}
	}

	/**
	 * @return the current time on the Twitter servers, in milliseconds
	 */
	public long getServerTime() {
		loadOffset();
		// Example: a local time of 1000000 and an offset of 30000 (server 30 s ahead) give
		// 1030000.
		return System.currentTimeMillis() + serverClockOffset;
	}

	/**
	 * @return what to add to a server time to get the local time, in milliseconds
	 */
	public long getClockDelay() {
		loadOffset();
		// With the server 30 s ahead, this returns -30000.
		return -serverClockOffset;
	}

	/**
	 * Sets the server clock from the Date header of an answer, like "Wed, 17 Sep 2014 00:00:00 GMT".
	 */
	public void setServerDate(String httpDate) {
		// A new format on each call, because SimpleDateFormat is not thread-safe. Locale.US lets
		// the English day and month names parse on any device.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		try {
			// Set before parsing, so even an unparsable date stops the stored offset from being
			// loaded later.
			offsetLoaded = true;
			// Example: a Date of 00:00:10 GMT received at a local 00:00:00 gives +10000. The
			// offset is taken on receipt, so it includes the network delay.
			serverClockOffset = format.parse(httpDate).getTime() - System.currentTimeMillis();
		} catch (ParseException e) {
			// not a date, the clock stays as it was
		}
	}

	/**
	 * Signs a URL in its query string with the account providing the requests, for URLs read
	 * outside of the API requests (pictures of direct messages).
	 */
	public String sign(String url) throws OAuthException {
		// The account is read at call time, so the signature uses the account current then.
		Account<?> account = SocialApi.getAccountProvider().provideAccount();
		DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(getConsumerKey(), getConsumerSecret());
		consumer.setTokenWithSecret(account.getToken(), account.getTokenSecret());
		// The signature goes into the query string rather than a header, so the URL works where no
		// header can be added.
		consumer.setSigningStrategy(new QueryStringSigningStrategy());
		return consumer.sign(url);
	}
}
