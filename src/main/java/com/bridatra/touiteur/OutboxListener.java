package com.bridatra.touiteur;

import android.content.Context;

import com.bridatra.socialapi.Account;
import com.bridatra.touiteur.outbox.Outem;
import com.bridatra.touiteur.outbox.OutemListener;

/**
 * Follows the work of the outbox, registered with {@link com.bridatra.touiteur.outbox.OutboxService#addListener(OutemListener)}.
 */
public abstract class OutboxListener implements OutemListener {
	/**
	 * The outbox started or stopped running outems.
	 */
	public abstract void onOutboxEnabledChanged(boolean enabled);

	/**
	 * An outem started processing.
	 */
	public abstract void onOutemPosted(Outem<?> outem);

	/**
	 * An outem finished processing.
	 * @param removed whether it left the outbox (sent), otherwise it will be tried again
	 */
	public abstract void onOutemFinished(Outem<?> outem, boolean removed);

	/**
	 * Declared again as abstract, so each subclass has to handle failures itself.
	 */
	@Override
	public abstract void onOutemFailed(Outem<?> outem, Throwable error, Account<?> account);

	@Override
	public final void setOutemsPaused(boolean paused) {
		onOutboxEnabledChanged(paused);
	}

	@Override
	public final void onOutemSent(Context owner, Outem<?> outem) {
		// Sent to the outbox means it starts processing here.
		onOutemPosted(outem);
	}

	@Override
	public final void onOutemRemoved(Context owner, Outem<?> outem) {
		// removed is the outem's isSuccess, so a failed outem reports false.
		onOutemFinished(outem, outem.isSuccess());
	}
}
