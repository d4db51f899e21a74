package com.bridatra.touiteur;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.UpdateListener;
import com.bridatra.socialapi.UpdateTask;
import com.bridatra.touiteur.log.PlumeLog;

/**
 * Stores the touits an update brings in the TouitDatabase. The touits of one update of a type form
 * a batch written under the database lock; they are stored hot until the batch ends, when
 * {@link TouitDatabase#resetHotTouits(boolean, Account, int)} trims the old ones, clears the hot
 * mark and commits; the touits it added are then counted in {@link DBTouitCounters}.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TouitCounterListener implements UpdateListener {

	/** the touits added by the batch running, batches run one at a time under the database lock */
	private TouitReceiverCounter added;

	// Must run before addTouit: added is only created here, and addTouit reads its count.
	public void startBatch(int type) {
		TouitDatabase.getInstance().startWriting();
		added = new TouitReceiverCounter();
	}

	/**
	 * @return true if added or modified, null if no change, false if failed
	 */
	public Boolean addTouit(TimeStampedTouit<?> touit) {
		Boolean result = TouitDatabase.getInstance().addTouit(touit, true, false);
		// Only TRUE counts. Null (no change) and false (failed) leave the counter as it is; each
		// added touit makes a counter of count + 1 with that touit.
		if (result == Boolean.TRUE)
			added = new TouitReceiverCounter(added.getCounter() + 1, touit);
		return result;
	}

	public void endBatch(boolean success, Account<?> account, int type) {
		TouitReceiverCounter counted = added;
		TouitDatabase.getInstance().resetHotTouits(success, account, type);
		// the unread counters of the columns and notifications count what the batch added
		if (counted.getCounter() != 0) {
			// The counters must be loaded before updateCounter runs, so this call can wait.
			DBTouitCounters.getInstance().waitForDataLoaded();
			DBTouitCounters.getInstance().updateCounter(account, type, counted, false);
		}
	}

	@Override
	public void onUpdateBegin(int mainType) {
		startBatch(mainType);
	}

	@Override
	public Boolean isAccepted(TimeStampedTouit touit) {
		// The update only sees stored or not: a null result (no change) is answered as FALSE.
		return addTouit(touit) == Boolean.TRUE ? Boolean.TRUE : Boolean.FALSE;
	}

	@Override
	public void onUpdateDone(boolean success, Account account, int mainType) {
		endBatch(success, account, mainType);
	}

	@Override
	public void onUpdateFailed(Throwable t, Account account, UpdateTask thread) {
		PlumeLog.logWarning(TouitCounterListener.class, "update failed " + thread, t);
	}

	@Override
	public TimeStampedTouit getTouitAt(Account account, int mainType) {
		return TouitDatabase.getInstance().getNewestTouit(account, mainType);
	}

	@Override
	public void onUpdateEnd() {
	}
}
