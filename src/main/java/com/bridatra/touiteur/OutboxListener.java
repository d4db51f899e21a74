package com.bridatra.touiteur;

import com.bridatra.socialapi.Account;
import com.bridatra.touiteur.outbox.Outem;

/**
 * Follows the work of the outbox, registered with {@link Touiteur#addOutboxListener(OutboxListener)}.
 */
public interface OutboxListener {
	/**
	 * The outbox started or stopped running outems.
	 */
	void onOutboxEnabledChanged(boolean enabled);

	/**
	 * An outem started processing.
	 */
	void onOutemPosted(Outem<?> outem);

	/**
	 * An outem finished processing.
	 * @param removed whether it left the outbox (sent), otherwise it will be tried again
	 */
	void onOutemFinished(Outem<?> outem, boolean removed);

	void onOutemFailed(Outem<?> outem, Throwable error, Account<?> account);
}
