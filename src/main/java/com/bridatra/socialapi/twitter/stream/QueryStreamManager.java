/*
 * Keyword-filtered live stream that turns each matching status into a TouitTweet and hands it to
 * one NewTouitListener. StreamManager owns the start and stop state; this class supplies the
 * filter request and receives the stream callbacks. A listener must be set before listening
 * starts, or the start fails. Keywords and the retweet flag are swapped on a background thread by
 * stopping the stream and starting it again. The TouitUpdater methods are minimal: no databases,
 * logging only, and a fixed download limit.
 */
package com.bridatra.socialapi.twitter.stream;

import com.bridatra.SimpleLogger;
import com.bridatra.socialapi.AbstractHashtagDB;
import com.bridatra.socialapi.AbstractTouitDB;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.NewTouitListener;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.TouitUpdater;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;

import twitter4j.ConnectionLifeCycleListener;
import twitter4j.FilterQuery;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.conf.Configuration;

/**
 * The keywords and mWithRetweets fields are written on the thread started by setKeywords and read
 * by stream callbacks on other threads.
 */
public class QueryStreamManager extends StreamManager implements TouitUpdater {
	private NewTouitListener listener;
	private String[] keywords;
	private boolean mWithRetweets;

	public QueryStreamManager(TwitterAccount account, ConnectionLifeCycleListener connectionListener) {
		super(account, connectionListener);
	}

	public void setListener(NewTouitListener listener) {
		this.listener = listener;
	}

	@Override
	public void onException(Exception ex) {
		TouitContext.getLogger().d("onException: "+ex.getLocalizedMessage());
	}

	@Override
	public void onStatus(Status status) {
		// Retweets are dropped unless setKeywords enabled them. A status that arrives while no
		// listener is set is discarded, not queued.
		if (!status.isRetweet() || mWithRetweets)
			if (listener != null) {
				TouitTweet touit = new TouitTweet(status, mAccount, false, true);
				listener.onNewTouit(touit);
			}
	}

	@Override
	public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
		TouitContext.getLogger().d("onDeletionNotice: "+statusDeletionNotice.getStatusId());
	}

	@Override
	public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
		TouitContext.getLogger().d("onTrackLimitationNotice: "+numberOfLimitedStatuses);
	}

	@Override
	public void onScrubGeo(long userId, long upToStatusId) {
		TouitContext.getLogger().d("onScrubGeo: "+upToStatusId);
	}

	@Override
	protected void onStartRequest() throws TwitterStreamException {
		// The exception reaches StreamManager.startListening, which logs it and clears its connect
		// flag so a later start can retry.
		if (listener == null)
			throw new TwitterStreamException("Need a listener");
		try {
			FilterQuery query = new FilterQuery();
			query.track(keywords);
			mStream.filter(query);
			Configuration conf = mStream.getConfiguration();
			TouitContext.getLogger().v("Stream listening started, isUserStreamRepliesAllEnabled: "+conf.isUserStreamRepliesAllEnabled());
		} catch(Exception e) {
			TouitContext.getLogger().e("startListening failed on for: " + keywords, e);
		}
	}

	public void setKeywords(final String[] keywords, final boolean withRetweets) {
		// A null array or the very same array reference leaves the running stream untouched.
		if (keywords == null || keywords.equals(this.keywords))
			return;

		// stopListening shuts the stream down asynchronously, so this startListening usually finds
		// the stream still closing. The base class then defers the restart to onCleanUp, which
		// waits 3 s before reconnecting with the new keywords.
		new Thread() {
			public void run() {
				QueryStreamManager.this.stopListening();
				QueryStreamManager.this.keywords = keywords;
				mWithRetweets = withRetweets;
				QueryStreamManager.this.startListening();
			}
		}.start();
	}

	@Override
	public void onConnect() {
		TouitContext.getLogger().v("Search connected :"+keywords);
		if (mConListener != null) {
			mConListener.onConnect();
		}
	}

	@Override
	public void onDisconnect() {
		TouitContext.getLogger().v("Search disconnected :"+keywords);
		if (mConListener != null) {
			mConListener.onDisconnect();
		}
	}

	@Override
	public void onUpdateExceptionOccured(Throwable e, Account acc) {
	}

	@Override
	public SimpleLogger getLogger() {
		return TouitContext.getLogger();
	}

	@Override
	public AbstractTouitDB getDbTouits() {
		return null;
	}

	@Override
	public AbstractHashtagDB getDbHashtags() {
		return null;
	}

	@Override
	public int getMaxTouitDownload(int loadingCause) {
		// The same limit of 90 is returned whatever the loading cause.
		return 90;
	}

	@Override
	public void addedNewTouit(TimeStampedTouit t) {
		TouitContext.getLogger().d("got a Tweet in "+ this +" = "+t);
	}
}
