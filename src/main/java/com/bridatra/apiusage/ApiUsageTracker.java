/*
 * Sends Firebase Analytics events describing API calls, built from the endpoint's URI path plus
 * the app version pair from PlumeLog. recordCall forwards to recordCallWithTag with a null tag.
 * That method logs one event named by eventName, and when rateLimited is set it first logs a
 * second event named after the path through reportOverlimited. recordCallWithoutHeaders logs a
 * fixed event with only the version and path. All three return at once when enabled is false, and
 * each passes its bundle through logBundle before sending.
 */
package com.bridatra.apiusage;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.concurrent.TimeUnit;

import android.text.TextUtils;

/**
 * Reports API call usage to Firebase Analytics
 */
public final class ApiUsageTracker {
	/**
	 * Built eagerly, and the constructor is private, so getInstance is the only way to reach it.
	 */
	private static final ApiUsageTracker instance = new ApiUsageTracker();

	public static ApiUsageTracker getInstance() {
		return instance;
	}

	/**
	 * Every record method checks this first; false makes it return without building or sending
	 * anything.
	 */
	private boolean enabled = true;
	private boolean logging = false;

	final class ApiCallEvent {
		String endpoint;
		String message;
		boolean rateLimited = false;
		boolean apiWall = false;
		Long resetTime = null;
		public ApiCallEvent(String endpoint, String message, boolean rateLimited, boolean apiWall, Long resetTime) {
			this.endpoint = endpoint;
			this.message = message;
			this.rateLimited = rateLimited;
			this.apiWall = apiWall;
			this.resetTime = resetTime;
		}
	}

	/**
	 * The event name is the path with "[overlimited] " in front, so /a/b.json becomes
	 * "[overlimited] /a/b.json". This bundle carries the two flags as 1 or 0 instead of an
	 * endpoint key.
	 */
	private void reportOverlimited(String endpoint, String message, boolean rateLimited, boolean apiWall, Long resetTime, String tag) {
		if(!enabled) return;
		// Log it on Firebase Analytics
		ApiCallEvent call = new ApiCallEvent("[overlimited] " + java.net.URI.create(endpoint).getPath(), message, rateLimited, apiWall, resetTime);
		Bundle b = new Bundle();
		b.putString("application_version", PlumeLog.getVersion(true));
		b.putString("application_versionCode", PlumeLog.getVersion(false));
		b.putInt("rate_limit_error", (call.rateLimited?1:0));
		b.putInt("api_wall", (call.apiWall?1:0));
		if(call.resetTime != null)
			b.putLong("reset_time", toResetMinutes(call.resetTime));
		// The tag is added only when TextUtils.isEmpty(tag) is false, so recordCall's null tag leaves the key
		// out.
		if(!TextUtils.isEmpty(tag))
			b.putString("tag", tag);
		logBundle(b);
		FirebaseAnalytics.getInstance(Touiteur.appContext).logEvent(call.endpoint, b);
	}

	/** Record an Api call in Analytics */
	public final void recordCall(String endpoint, String message, boolean rateLimited, boolean apiWall, Long resetTime) {
		recordCallWithTag(endpoint, message, rateLimited, apiWall, resetTime, null);
	}

	/** Record an Api call in Analytics */
	public final void recordCallWithTag(String endpoint, String message, boolean rateLimited, boolean apiWall, Long resetTime, String tag) {
		if(!enabled) return;
		// Log it on Firebase Analytics
		ApiCallEvent call = new ApiCallEvent(java.net.URI.create(endpoint).getPath(), message, rateLimited, apiWall, resetTime);
		Bundle b = new Bundle();
		b.putString("application_version", PlumeLog.getVersion(true));
		b.putString("application_versionCode", PlumeLog.getVersion(false));
		b.putString("endpoint", java.net.URI.create(endpoint).getPath());
		if(call.resetTime != null)
			b.putLong("reset_time", toResetMinutes(call.resetTime));

		// This runs before the main event, so a rate-limited call produces two events: the
		// overlimited one, then api_rate_limits.
		if(rateLimited) {
			reportOverlimited(endpoint, message, rateLimited, apiWall, resetTime, tag);
		}
		logBundle(b);
		FirebaseAnalytics.getInstance(Touiteur.appContext).logEvent(eventName(rateLimited, apiWall), b);
	}

	/** Record an Api call when the headers were missing */
	public final void recordCallWithoutHeaders(String endpoint) {
		if(!enabled) return;
		// Log it on Firebase Analytics
		Bundle b = new Bundle();
		b.putString("application_version", PlumeLog.getVersion(true));
		b.putString("application_versionCode", PlumeLog.getVersion(false));
		b.putString("endpoint", java.net.URI.create(endpoint).getPath());
		logBundle(b);
		FirebaseAnalytics.getInstance(Touiteur.appContext).logEvent("rate_limit_without_headers", b);
	}

	private ApiUsageTracker() {
		super();
	}

	// minutes left until the reset time (given in seconds), corrected by the clock delay
	private static long toResetMinutes(Long resetTime) {
		// Seconds become milliseconds, the clock delay is added, and the difference from now is
		// truncated to whole minutes. A reset 150 s ahead with zero delay gives 150000 ms, then 2.
		// A reset already past gives zero or a negative number.
		return TimeUnit.MILLISECONDS.toMinutes(resetTime * 1000 + OAuthConsumerTwitter.instance.getClockDelay() - System.currentTimeMillis());
	}

	private void logBundle(Bundle b) {
		if(logging) Log.i("APICallsUsage", b.toString());
	}

	private static String eventName(boolean rateLimited, boolean apiWall) {
		// rateLimited is checked before apiWall, so a call with both set is named api_rate_limits.
		if(rateLimited) {
			return "api_rate_limits";
		}
		if(apiWall) {
			return "api_wall_rejects";
		}
		return "api_successful_calls";
	}
}
