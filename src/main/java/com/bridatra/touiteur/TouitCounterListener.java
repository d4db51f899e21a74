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
 * mark and commits.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TouitCounterListener implements UpdateListener {

	public void startBatch(int type) {
		TouitDatabase.getInstance().startWriting();
	}

	/**
	 * @return true if added or modified, null if no change, false if failed
	 */
	public Boolean addTouit(TimeStampedTouit<?> touit) {
		return TouitDatabase.getInstance().addTouit(touit, true, false);
	}

	public void endBatch(boolean success, Account<?> account, int type) {
		TouitDatabase.getInstance().resetHotTouits(success, account, type);
	}

	@Override
	public void onUpdateBegin(int mainType) {
		startBatch(mainType);
	}

	@Override
	public Boolean isAccepted(TimeStampedTouit touit) {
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
