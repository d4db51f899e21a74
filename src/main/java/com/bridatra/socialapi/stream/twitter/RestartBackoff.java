/*
 * Works out restart delays for one owning stream and passes them to restartInMsIfPossible. Network
 * errors add 10 s each up to 90 s, or jump to 60 s when there is no connection. Rate errors raise
 * the account's shared backoff. scheduleRestart then pushes any delay past the account backoff and
 * the rate reset time, each plus 2 s. The owner also sets networkBackoffMs and httpBackoffMs
 * directly on HTTP errors and clears them on connection.
 */
package com.bridatra.socialapi.stream.twitter;

import co.tophe.log.LoggerTagged;

import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.touiteur.AppUtils;
import com.galdenix.twitter.stream.AbstractUserStream;

final class RestartBackoff {

	final AbstractTwitterStream<?> owner;
	RestartBackoff(AbstractTwitterStream<?> owner) {
		this.owner = owner;
	}

	static final LoggerTagged log = AbstractUserStream.log;

	/** number of milliseconds added to the wait on each network error */
	private static final long NETWORK_BACKOFF_MS = 10000L;
	long networkBackoffMs;
	long httpBackoffMs;

	/**
	 * Update the backoff if there is a network error
	 * Set the backoff to 1 min if there is no network
	 */
	public final void onNetworkError() {
		this.httpBackoffMs = 0;
		if (!AppUtils.hasNetworkConnection()) {
			this.networkBackoffMs = 60000L;

		} else {
			if (this.networkBackoffMs == 0)
				this.networkBackoffMs = NETWORK_BACKOFF_MS;
			else
				this.networkBackoffMs += NETWORK_BACKOFF_MS;

			// Example: 10000, 20000, and so on up to 90000, after which it stays at 90000.
			if (this.networkBackoffMs > NETWORK_BACKOFF_MS * 9)
				this.networkBackoffMs = NETWORK_BACKOFF_MS * 9;
		}
		if (log != null) log.i(this.owner + " network error, restart in " + this.networkBackoffMs + "ms");
		this.scheduleRestart(this.networkBackoffMs);
	}

	/**
	 * Update the backoff if there is a rate error
	 */
	public final void onRateBackoff() {
		this.networkBackoffMs = 0;
		this.httpBackoffMs = 0;

		this.owner.account.increaseBackoffDuration();
		if (log != null) {
			long backoff = this.owner.account.getBackoffDuration() + 2000;
			log.i(this.owner + " backing off for " + (backoff / 1000) + "s");
		}
		// A delay of 0 is raised by scheduleRestart to the account backoff plus 2 s.
		this.scheduleRestart(0);
	}

	final void scheduleRestart(long delay) {
		final long backoff = this.owner.account.getBackoffDuration();
		// Example: with a backoff of 15000 and a delay of 3000, the delay becomes 17000.
		if (backoff > delay) {
			delay = backoff + 2000;
			if (log != null)
				log.v(this.owner + " force waiting backoff for " + (delay / 1000) + "s");
		}
		long fromTimestamp = OAuthConsumerTwitter.instance.getServerTime();
		long rateResetDelay = this.owner.account.getRateResetInSeconds() * 1000L;
		// Example: with server time 1000000 and reset 1030000, the wait is 30000, so a 3000 delay
		// becomes 32000. A reset time in the past gives a wait of 0.
		long waitInMs = Math.max(fromTimestamp, rateResetDelay) - fromTimestamp;
		if (waitInMs > delay) {
			delay = waitInMs + 2000;
			if (log != null) log.v(this.owner + " force waiting rate limit for " + (delay / 1000) + "s");
		}
		this.owner.restartInMsIfPossible(delay);
	}
}
