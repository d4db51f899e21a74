package com.bridatra.socialapi;

/**
 * Receives the touits an update (REST or stream) downloads for an account.
 *
 * @param <N> the network
 */
public interface TouitReceiver<N> {

	/**
	 * @return the newest touit already received of that type for the account, or null
	 */
	TimeStampedTouit<N> getNewest(Account<N> account, int type);

	void onStartUpdateTouits(int type);

	/**
	 * @return true if the touit was new
	 */
	Boolean onNewTouit(TimeStampedTouit<N> touit);

	void onFinishedUpdateTouits(boolean success, Account<N> account, int type);

	void onUpdateExceptionOccurred(Throwable e, Account<N> account, UpdateThread<?> updateThread);
}
