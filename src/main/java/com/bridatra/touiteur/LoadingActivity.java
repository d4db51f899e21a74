package com.bridatra.touiteur;

import com.belletec.logutils.FLoggerTagged;
import com.bridatra.http.twitter.TwitterError;

/**
 * An activity that shows while its columns load and tells the user of Twitter errors met on the way.
 */
public interface LoadingActivity {

	/**
	 * Logs the loading steps of the columns when set, null otherwise.
	 */
	public static FLoggerTagged logger = null;

	/**
	 * A column started loading.
	 */
	public void showProgress();

	/**
	 * A column finished loading.
	 */
	public void hideProgress();

	/**
	 * @param error the error sent by Twitter
	 * @param duration how long the message stays, 0 for short
	 */
	public void showTwitterError(TwitterError error, int duration);
}
