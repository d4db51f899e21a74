/*
 * Blocks or unblocks one user, given as params[0], for one Twitter account off the UI thread.
 * Blocking also deletes that user's stored tweets from the local database. The monitor, when set,
 * is told on start and on completion; onAsyncDone gets the user name on success or null on
 * failure. A TwitterException is first passed to handleTwitterException from the background
 * thread.
 */
package com.bridatra.touiteur.profile.relations;

import android.os.AsyncTask;

import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.log.TouiteurLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class AsyncToggleBlock extends AsyncTask<String, Void, String> {

	private final boolean mBlockingState;
	private final TwitterAccount mAccount;
	private final AccountRelationsDialog.AsyncTaskMonitor mMonitor;
	
	public AsyncToggleBlock(AccountRelationsDialog.AsyncTaskMonitor monitor, TwitterAccount ta, boolean blockingState) {
		mMonitor = monitor;
		mAccount = ta;
		mBlockingState = blockingState;
	}
	
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mMonitor!=null)
        	mMonitor.onAsyncStarting(this);
    }

	@Override
	protected String doInBackground(String... params) {
        try {
            Twitter twitter = mAccount.getTwitterClient();
			// mBlockingState true creates the block and false removes it; unblocking leaves the
			// database untouched.
			if (mBlockingState)
				twitter.createBlock(params[0]);
			else
				twitter.destroyBlock(params[0]);
			// we remove the tweets from this user
			if (mBlockingState)
				TouitDatabase.getInstance().deleteAllFromUser(params[0]);
			mAccount.setCanShowRateLimit();
			return params[0];
        } catch (TwitterException e) {
    		TouiteurLog.e(false, "createBlock error",e);
    		if (mMonitor!=null)
    			mMonitor.handleTwitterException(e, this);
        }
		return null;
	}


	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mMonitor!=null)
			mMonitor.onAsyncDone(result, this);
	}
	
	public boolean isBlocking() {
		return mBlockingState;
	}
	
	public TwitterAccount getAccount() {
		return mAccount;
	}

}
