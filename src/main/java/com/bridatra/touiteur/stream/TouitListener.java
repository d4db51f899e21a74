package com.bridatra.touiteur.stream;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.stream.StreamException;

/**
 * Receives what the streams of a {@link ListenerRegistry} deliver.
 */
public interface TouitListener<N> {
	/** a new touit has been received */
	void onTouit(TimeStampedTouit<?> touit);

	/** the streams are up to date */
	void onCatchupFinished();

	/** a stream has been started for this account */
	void onAccount(Account<N> account);

	/** a stream failed */
	void onStreamError(StreamException exception);
}
