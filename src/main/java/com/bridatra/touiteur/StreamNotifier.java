/*
 * Adapts stream events onto the notification logic. Each streamed touit is recorded, and when
 * catch-up finishes, widgets and notifications are updated.
 */
package com.bridatra.touiteur;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.stream.StreamException;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.stream.TouitListener;

/**
 * Listener to stream, which dispatches to the #NotificationHelper
 */
public final class StreamNotifier extends NotificationHelper implements TouitListener<TwitterNetwork> {

	@Override
	public final void onTouit(TimeStampedTouit<?> touit) {
		onNewTouit(touit);
	}

	@Override
	public final void onCatchupFinished() {
		notifyIfNeeded(Touiteur.appContext, false);
	}

	/**
	 * Account and stream error events are ignored.
	 */
	@Override
	public final void onAccount(Account account) {
	}

	@Override
	public final void onStreamError(StreamException exception) {
		
	}

}
