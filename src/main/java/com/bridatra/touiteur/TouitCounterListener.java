package com.bridatra.touiteur;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.UpdateListener;
import com.bridatra.socialapi.UpdateTask;
import com.bridatra.touiteur.log.PlumeLog;

/**
 * Stores the touits an update brings into {@link TouitDatabase}, one batch per update: the batch
 * opens the database write, each touit is added, and the end clears the HOT flag of the update's
 * type and commits (on failure the batch is dropped).
 */
public class TouitCounterListener<N> implements UpdateListener<N> {

	public void startBatch(int type) {
		TouitDatabase.getInstance().startWriting();
	}

	/**
	 * @return TRUE when the touit was new in the database
	 */
	public Boolean addTouit(TimeStampedTouit<?> touit) {
		Boolean added = TouitDatabase.getInstance().addTouit(touit, false, false);
		return added != null ? added : Boolean.FALSE;
	}

	public void endBatch(boolean success, Account<?> account, int type) {
		TouitDatabase.getInstance().resetHotTouits(success, account, type);
	}

	@Override
	public Boolean isAccepted(TimeStampedTouit<N> touit) {
		return addTouit(touit);
	}

	@Override
	public void onUpdateBegin(int mainType) {
		startBatch(mainType);
	}

	@Override
	public void onUpdateDone(boolean success, Account<N> account, int mainType) {
		endBatch(success, account, mainType);
	}

	@Override
	public void onUpdateFailed(Throwable exception, Account<N> account, UpdateTask<?> task) {
		PlumeLog.logWarning(TouitCounterListener.class, "update failed for " + account + " " + task, exception);
	}

	@Override
	public TimeStampedTouit<N> getTouitAt(Account<N> account, int mainType) {
		return TouitDatabase.getInstance().getNewestTouit(account, mainType);
	}

	@Override
	public void onUpdateEnd() {
	}
}
