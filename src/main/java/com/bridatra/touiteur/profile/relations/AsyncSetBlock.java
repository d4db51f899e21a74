/*
 * Blocks or unblocks one profile user from one account on a background thread. The user is the
 * task's first parameter. The monitor is told when the task starts and finishes, and receives the
 * user on success or null otherwise. Blocking also deletes that user's rows from TouitDatabase.
 */
package com.bridatra.touiteur.profile.relations;

import android.os.AsyncTask;

import co.tophe.TopheException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.log.TouiteurLog;

public class AsyncSetBlock extends AsyncTask<User<TwitterNetwork>, Void, User<TwitterNetwork>> {

	final AccountRelationsDialog.AsyncTaskMonitor monitor;
	final TwitterAccount account;
	/**
	 * The target state. Subclasses read it too, and isBlocking exposes it.
	 */
	final boolean blocking;

	public AsyncSetBlock(AccountRelationsDialog.AsyncTaskMonitor monitor, TwitterAccount account, boolean blockingState) {
		this.monitor = monitor;
		this.account = account;
		this.blocking = blockingState;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (monitor!=null) {
			monitor.onAsyncStarting(this);
		}
	}

	@Override
	protected User<TwitterNetwork> doInBackground(User<TwitterNetwork> ... screenNames) {
		try {
			// Only the first parameter is used; running the task with none throws
			// ArrayIndexOutOfBoundsException.
			account.getClient().setBlockUser(screenNames[0], blocking);
			account.setCanShowRateLimit();
			// The local deletion happens only after the server call returns without an exception,
			// and only when blocking.
			if (blocking) {
				TouitDatabase.getInstance().deleteAllFromUser(screenNames[0]);
			}
			return screenNames[0];
		} catch (TwitterException e) {
			// Temporary failures are logged as warnings without a stack trace; other failures are
			// logged as errors with it.
			if (e.isTemporaryFailure()) {
				TouiteurLog.w(AsyncSetBlock.class, "createBlock error "+e.getMessage());
			} else {
				TouiteurLog.e(AsyncSetBlock.class, "createBlock error", e);
			}
			if (monitor != null) {
				// Runs on the worker thread, before onPostExecute reports null.
				monitor.handleTwitterError(e.getTwitterError(), this);
			}
		} catch (TopheException e) {
			// A TopheException is only logged; the monitor still receives null in onAsyncDone.
			if (e.isTemporaryFailure()) {
				TouiteurLog.w(AsyncSetBlock.class, "createBlock error "+e.getMessage());
			} else {
				TouiteurLog.e(AsyncSetBlock.class, "createBlock error", e);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(User<TwitterNetwork> success) {
		super.onPostExecute(success);
		if (monitor!=null) {
			monitor.onAsyncDone(success, this);
		}
	}

	public boolean isBlocking() {
		return blocking;
	}

	public TwitterAccount getAccount() {
		return account;
	}
}
