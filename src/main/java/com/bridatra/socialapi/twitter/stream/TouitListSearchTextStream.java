/*
 * Search-text list that adds live matches to its paged search results. It owns a
 * QueryStreamManager whose statuses arrive in onNewTouit. Statuses are buffered in a copy-on-write
 * pending list and forwarded to an optional update listener. A page load moves the buffered tweets
 * into the list before fetching. The page number of the last fetch stops the same or an earlier
 * page from being fetched twice.
 */
package com.bridatra.socialapi.twitter.stream;

import android.os.Parcel;

import com.bridatra.socialapi.NewTouitListener;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.twitter.TouitListSearchText;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import twitter4j.ConnectionLifeCycleListener;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TouitListSearchTextStream extends TouitListSearchText implements NewTouitListener {
	/**
	 * Once the buffer exceeds this size, further live tweets evict the oldest pending one and are
	 * not forwarded.
	 */
	private static final int MAX_PENDING = 333;
	private final CopyOnWriteArrayList<TouitTweet> mPendingTouits = new CopyOnWriteArrayList<TouitTweet>();
	/**
	 * -1 means no page has been fetched yet, so the first loadSearchPage call with page 0 or above
	 * reaches the server.
	 */
	private int mLastLoadedPage = -1;
	private final QueryStreamManager querystream;
	private final AtomicBoolean mStopping = new AtomicBoolean();

	public TouitListSearchTextStream(TwitterAccount ta, int touitsPerPage, boolean loadViaMore, ConnectionLifeCycleListener connectionListener) {
		super(ta, touitsPerPage, loadViaMore);
		// The stream manager is built from the account, so a null account is rejected here rather
		// than when streaming starts.
		if (ta==null) 
			throw new NullPointerException();
		querystream = new QueryStreamManager(mAccount, connectionListener);
		querystream.setListener(this);
	}

	@Override
	protected void postCreateInit(ArrayList<Touit> list) {
		super.postCreateInit(list);
		assertTouitNew();
		// The reset lets the next page load fetch from the server again.
		mLastLoadedPage = -1;
	}

	@Override
	public boolean setSearchTerm(String term, boolean withRetweets) {
		boolean result = super.setSearchTerm(term, withRetweets);
		if (result) {
			// The stream tracks only the single new term. Live tweets buffered under the old term
			// are dropped, and a null touit tells the update listener to refresh.
			String[] keywords = new String[] {term};
			querystream.setKeywords(keywords, withRetweets);
			mPendingTouits.clear();
			if (listener != null)
				listener.onNewTouit(null);
		}
		return result;
	}

	@Override
	public void onNewTouit(TimeStampedTouit touit) {
		if (touit instanceof TouitTweet) {
			// Adding to a CopyOnWriteArrayList always returns true, so the branch depends only on
			// size. At 333 pending, the 334th tweet makes the size 334, which is over 333, so
			// index 0 is removed and the new tweet is not forwarded.
			if (!mPendingTouits.add((TouitTweet)touit) || !(mPendingTouits.size()>MAX_PENDING)) {
				if (listener != null)
					listener.onNewTouit(touit);
			} else {
				mPendingTouits.remove(0);
			}
		}
	}

	public int getUnreadCount() {
		// The count covers live tweets received since the last page load or term change.
		return mPendingTouits.size();
	}

	@Override
	public void onStreamException(Exception e) {
		if (listener != null)
			listener.onStreamException(e);
	}

	private NewTouitListener listener;

	public void startSearch() {
		mStopping.set(false);
		querystream.startListening();
	}

	public void stopSearch() {
		// Only the first stop call after a start is acted on; startSearch resets the flag, so
		// repeated stops without a new start are ignored.
		if (!mStopping.getAndSet(true)) {
			new Thread() {
				public void run() {
					querystream.stopListening();
				}
			}.start();
		}
	}

	@Override
	public boolean loadSearchPage(Twitter twitter, int page) throws TwitterException {
		// The iterator walks a snapshot of the list, so removing elements while iterating throws
		// nothing. Tweets that arrive during the loop stay pending for the next load.
		for (Iterator<TouitTweet> itt = mPendingTouits.iterator(); itt.hasNext();) {
			TouitTweet touit = itt.next();
			add(touit);
			mPendingTouits.remove(touit);
		}
		// Pending tweets are merged first, so they are still added when the page itself is
		// skipped.
		if (page <= mLastLoadedPage) {
			// page already loaded
			return true;
		}
		mLastLoadedPage = page;
		return super.loadSearchPage(twitter, page);
	}

	public TouitListSearchTextStream(Parcel in) {
		super(in);
		// An unparcelled list has no connection listener, so connect and disconnect events are
		// only logged.
		querystream = new QueryStreamManager(mAccount, null);
		querystream.setListener(this);
	}

	public void setUpdateListener(NewTouitListener listener) {
		this.listener = listener;
	}
}
