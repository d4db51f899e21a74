package com.bridatra.touiteur.outbox;

import android.content.Context;

import com.bridatra.socialapi.Account;

/**
 * Callbacks for outbox processing events: pause state, success, failure and removal without
 * execution.
 */
public interface OutemListener {
	/**
	 * Sets whether the pending Outems are paused
	 */
	public void setOutemsPaused(final boolean paused);
	
	/**
	 * A pending Outem was successfully processed
	 * @param owner Activity (stub)
	 * @param outem Outem (object) that succeeded
	 */
	public void onOutemSent(Context owner, Outem<?> outem);

	/**
	 * A pending Outem was unsuccessfully processed
	 * @param outem the Outem that failed
	 * @param outemFailureCause Failure cause, can be <code>null</code>
	 * @param failureAccount account involved in failure or <code>null</code>
	 */
	public void onOutemFailed(Outem<?> outem, Throwable outemFailureCause, Account<?> failureAccount);

	/**
	 * A pending Outem was removed but not executed
	 * @param outem Outem (object) that was removed
	 */
	public void onOutemRemoved(Context owner, Outem<?> outem);
}
