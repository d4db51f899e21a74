package com.bridatra.socialapi.stream.twitter;

import co.tophe.log.LoggerTagged;

import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.socialapi.BasicLoggerTagged;

/**
 * When a stream manager reconnects its stream after it dropped: network errors wait a little more
 * each time, HTTP and other errors wait twice as long each time, rate limits wait for the
 * account's backoff; a connection resets the waits.
 */
final class ReconnectPolicy {

	private static final LoggerTagged log = new BasicLoggerTagged("PlumeStream");

	/** milliseconds added to the wait on each network error */
	private static final long NETWORK_BACKOFF_MS = 10000L;
	private static final long NETWORK_BACKOFF_MAX_MS = NETWORK_BACKOFF_MS * 9;
	/** first wait after an HTTP error, doubled on each new one */
	private static final long HTTP_BACKOFF_MS = 5000L;
	private static final long HTTP_BACKOFF_MAX_MS = 320000L;

	private final AbstractTwitterStreamManager<?> owner;
	private long networkBackoffMs;
	private long httpBackoffMs;

	ReconnectPolicy(AbstractTwitterStreamManager<?> owner) {
		this.owner = owner;
	}

	/**
	 * The stream is connected: the next error starts from the shortest wait again.
	 */
	void onConnected() {
		networkBackoffMs = 0;
		httpBackoffMs = 0;
	}

	void restartNow() {
		scheduleRestart(0);
	}

	void onNetworkError() {
		httpBackoffMs = 0;
		networkBackoffMs = Math.min(networkBackoffMs + NETWORK_BACKOFF_MS, NETWORK_BACKOFF_MAX_MS);
		if (log != null) log.i(owner + " network error, restart in " + networkBackoffMs + "ms");
		scheduleRestart(networkBackoffMs);
	}

	void onHttpError() {
		networkBackoffMs = 0;
		httpBackoffMs = httpBackoffMs == 0 ? HTTP_BACKOFF_MS : Math.min(httpBackoffMs * 2, HTTP_BACKOFF_MAX_MS);
		if (log != null) log.i(owner + " HTTP error, restart in " + httpBackoffMs + "ms");
		scheduleRestart(httpBackoffMs);
	}

	void onError() {
		onHttpError();
	}

	/**
	 * @param increaseBackoff true to make the account wait longer before its next connection
	 */
	void onRateLimited(boolean increaseBackoff) {
		networkBackoffMs = 0;
		httpBackoffMs = 0;
		if (increaseBackoff)
			owner.account.increaseBackoffDuration();
		if (log != null) log.i(owner + " rate limited, backing off for " + (owner.account.getBackoffDuration() / 1000) + "s");
		scheduleRestart(0);
	}

	/**
	 * The restart waits at least for the end of the account's rate limit window.
	 */
	private void scheduleRestart(long delay) {
		final long now = OAuthConsumerTwitter.instance.getServerTime();
		final long rateReset = owner.account.getRateResetInSeconds() * 1000L;
		if (rateReset > now && rateReset - now > delay)
			delay = rateReset - now + 2000;
		owner.restartInMsIfPossible(delay);
	}
}
