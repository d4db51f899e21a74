package com.bridatra.socialapi;

public interface AbstractTouitDB {
	/**
	 * Touits are added in a batch opened here and closed by finishAddingTouits.
	 */
	void startAddingTouits();

	boolean addTouit(TimeStampedTouit t);

	/**
	 * nbNewTouits is the count of touits added in this batch.
	 */
	void finishAddingTouits(boolean databaseChanged, int nbNewTouits);

	/**
	 * @param limit max number of touit to return, -1 to return all touits that satisfy condition
	 * @param a account to filter on, null to return a merged tweet view
	 */
	boolean loadTouits(TouitList touitList, int limit, int DatabaseType, Account a, int[] unreadDirection,
			boolean orderIsDate);

	/**
	 * Registered listeners get onDbTouitDataChanged and addedNewTouit callbacks.
	 */
	void registerTouitListener(DBTouitListener listener);

	void unregisterTouitListener(DBTouitListener listener);

	public interface DBTouitListener {
		public void onDbTouitDataChanged();

		public void addedNewTouit(TimeStampedTouit status);
	}

	TimeStampedTouit getNewest(Account ta, int databaseType);

	/** @return the touit count since sinceTouit with the given filters */
	int getCountSinceId(int[] unread, boolean mentionsOnly, TimeStampedTouit sinceTouit, Account ta);

	boolean isLoaded();
}
