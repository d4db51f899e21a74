/*
 * Follows or unfollows one user, given as params[0], for one Twitter account off the UI thread. It
 * uses the same monitor callbacks as the block task: start, then done with the user name on
 * success or null on failure. Failures go to handleTwitterException, on the background thread, as
 * a new TwitterException. Its message is one of the constants below and its cause is the original
 * error, so the monitor can tell the cases apart by message.
 */
package com.bridatra.touiteur.profile.relations;

import android.os.AsyncTask;

import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.TouiteurLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class AsyncToggleFriendship extends AsyncTask<String, Void, String> {

	// exception for creating friendship because the user requested is already a friend
	public static final String ALREADY_FRIEND = "already_friend";
	
	// exception for destroying friendship refused by the server (HTTP 403)
	public static final String UNFOLLOW_FAILED = "unfollow_failed";
	
	// miscellaneous error
	public static final String UNKNOWN = "unknown";
	
	private final boolean mFriendshipState;
	private final TwitterAccount mAccount;
	private final AccountRelationsDialog.AsyncTaskMonitor mMonitor;
	
	public AsyncToggleFriendship(AccountRelationsDialog.AsyncTaskMonitor monitor, TwitterAccount ta, boolean friendshipState) {
		mMonitor = monitor;
		mAccount = ta;
		mFriendshipState = friendshipState;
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
			
			if (mFriendshipState)
				twitter.createFriendship(params[0]);
			else
				twitter.destroyFriendship(params[0]);
			
			if (mFriendshipState)
				TouiteurLog.d(false, mAccount+" is now following "+params[0]);
			else
				TouiteurLog.d(false, mAccount+" is not following "+params[0]);
			mAccount.setCanShowRateLimit();
			return params[0];
		} catch (TwitterException e) {
			if (mFriendshipState)
			{
				TouiteurLog.e(false, "createFriendship exception", e);
				// A follow error whose message contains this phrase becomes ALREADY_FRIEND; any
				// other follow error, or one with no message, becomes UNKNOWN.
				if (e.getMessage()!=null && e.getMessage().indexOf("already on your list.")!=-1)
					mMonitor.handleTwitterException(new TwitterException(ALREADY_FRIEND, e) , this);
				else
					mMonitor.handleTwitterException(new TwitterException(UNKNOWN, e) , this);
			}
			else
			{
				TouiteurLog.e(false, "destroyFriendship exception", e);
				// For an unfollow, only HTTP 403 maps to UNFOLLOW_FAILED; a 404, for instance, is
				// reported as UNKNOWN.
				if (e.getStatusCode()==403)
					mMonitor.handleTwitterException(new TwitterException(UNFOLLOW_FAILED, e) , this);
				else
					mMonitor.handleTwitterException(new TwitterException(UNKNOWN, e) , this);
			}
		}
		return null;
	}


	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mMonitor!=null)
			mMonitor.onAsyncDone(result, this);
	}
	
	public TwitterAccount getAccount() {
		return mAccount;
	}
	
	public boolean isFriend()
	{
		return mFriendshipState;
	}

}
