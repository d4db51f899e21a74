/*
 * Holds the last-viewed position of one column and, for Twitter accounts with the UseTweetMarker
 * preference on and a network connection, sends it to and reads it back from a TweetMarker on
 * background calls. setRestorableTouit stores a new position and may push it; queryLastViewed
 * answers a receiver either at once with the local value or later through QueryMarkColumn, whose
 * remote reply replaces the local item when it names a different tweet. Equality is by column view
 * only.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import com.bridatra.ThreadedMultiCall;
import com.bridatra.socialapi.TimeStampedTouitDummy;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.RestorableTouitPos;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

class ColumnPositionItem implements TweetMarker.MarkerReceiver {
	protected final ColumnView mColumnView;
	private RestorableTouitPos mItem;

	/**
	 * A remote query is skipped for this many milliseconds after a position was last sent.
	 */
	private static final int MIN_TWEETMARKER_QUERY_DELAY = 5000; // ms
	private TweetMarker mMarker;
	private long mLastMarkerSent;

    /**
     * Background push of the current item's tweet id; mLastMarkerSent is refreshed after the send
     * completes as well as before it starts.
     */
    private ThreadedMultiCall mMarkColumn = new ThreadedMultiCall() {

        @Override
        protected void process() {
            assertTweerMarker();
            if (mItem != null)
                mMarker.markColumn(mColumnView, (TweetId) mItem.getTouit().getId());
            // TODO handle failure and retry
            // TODO handle rate limit

            mLastMarkerSent = System.currentTimeMillis();
        }
    };

    public ColumnPositionItem(ColumnView columnView) {
		if (columnView==null)
			throw new NullPointerException();
		mColumnView = columnView;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o==this) 
			return true;
		if (!(o instanceof ColumnPositionItem))
			return false;
		return mColumnView.equals(((ColumnPositionItem) o).mColumnView);
	}
	
	@Override
	public String toString() {
		return mColumnView + ", id:" + (mItem != null ? (mItem.getTouit() + ", y:" + mItem.getYPos()) : "<invalid>");
	}

    /**
     * Synchronized so the background push and the query cannot each create their own TweetMarker.
     */
    private synchronized void assertTweerMarker() {
        if (mMarker == null)
            mMarker = new TweetMarker();
    }

    protected RestorableTouitPos getRestorableTouit() {
		return mItem;
	}

	protected boolean setRestorableTouit(RestorableTouitPos item, boolean sendToNetwork) {
		if (item!=null && !item.equals(mItem)) {
			if (sendToNetwork) {
				// A change of scroll offset on the same tweet is stored but not sent.
				if (item == null || mItem != null && mItem.getTouit().equals(item.getTouit())) {
					// then we don't care, very few has changed
					sendToNetwork = false;
				}
			}
			// Returns true only when the item is non-null and differs from the current one; the
			// item is stored even when nothing is sent.
			mItem = item;
			if (sendToNetwork && canDoAsync()) {
				mLastMarkerSent = System.currentTimeMillis();
				mMarkColumn.run();
			}
			return true;
		}
		return false;
	}

	public boolean canDoAsync() {
		return mColumnView.getAccount() instanceof TwitterAccount
            && TouiteurUtils.getPrefs().getBoolean("UseTweetMarker", false)
            && AppUtils.hasNetworkConnection();
	}

	private QueryMarkColumn mQueryMarkColumn;

	public boolean queryLastViewed(TouitListPositionStorage.LastViewedReceiver receiver, boolean forceAsync) {
        boolean isAsyncRunning = false;


		// Example: a send at t=1000 ms blocks remote queries until after t=6000 ms; a value of 0
		// means nothing has been sent yet.
		if (forceAsync
            && (mLastMarkerSent == 0 || System.currentTimeMillis() > (mLastMarkerSent+MIN_TWEETMARKER_QUERY_DELAY))
            && canDoAsync()) {
            if (mQueryMarkColumn == null) {
                mQueryMarkColumn = new QueryMarkColumn();
            }
			isAsyncRunning = mQueryMarkColumn.addQueryReceiver(receiver);
		}

        // When no remote query takes this receiver, including when it is already waiting, it is
        // answered right away with the local item and false.
        if (!isAsyncRunning) {
            if (forceAsync && mMarkColumn.running())
                TouiteurLog.i(false, mColumnView+" can't use async pos still loading, use the locally stored value :"+mItem);
            receiver.receivedColumnLastViewed(mColumnView, mItem, false);
        }

        return isAsyncRunning;
	}

	class QueryMarkColumn extends ThreadedMultiCall implements TweetMarker.MarkerReceiver {
        private ArrayList<TouitListPositionStorage.LastViewedReceiver> mReceivers = new ArrayList<TouitListPositionStorage.LastViewedReceiver>();
        private ReentrantLock mReceiversLock = new ReentrantLock();

        boolean addQueryReceiver(TouitListPositionStorage.LastViewedReceiver receiver) {
            if (receiver != null) {
                mReceiversLock.lock();
                try {
                    if (!mReceivers.contains(receiver)) {
                        // Only the first waiting receiver starts the background query; later ones
                        // just join the list and are answered by the same reply.
                        final boolean needStart = mReceivers.isEmpty();
                        mReceivers.add(receiver);
                        if (needStart) {
                            run();
                        }
                        return true;
                    }
                } finally {
                    mReceiversLock.unlock();
                }
            }
            return false;
        }

		@Override
		protected void process() {
			assertTweerMarker();
			mMarker.queryMarkColumn(mColumnView, this, null);
            // Dropping the instance lets the next query build a fresh one.
            mQueryMarkColumn = null;
			// TODO handle failure and retry
			// TODO handle rate limit
		}

        @Override
        public void receivedTweetMarker(ColumnView column, TweetId id, Object userData) {
            mReceiversLock.lock();
            try {
                for (TouitListPositionStorage.LastViewedReceiver receiver : mReceivers) {
                    // Each receiver travels as userData so the outer handler can answer it.
                    ColumnPositionItem.this.receivedTweetMarker(mColumnView, id, receiver);
                }
                mReceivers.clear();
            } finally {
                mReceiversLock.unlock();
            }
        }
	}

	@Override
	public void receivedTweetMarker(ColumnView column, TweetId id, Object userData) {
		// An absent or invalid id keeps the current item, but the receiver is still answered with
		// true.
		if (id != null && !id.isInvalid()) {
			RestorableTouitPos newLastViewedItem = new RestorableTouitPos(new TimeStampedTouitDummy(column.getAccount(), id, 0L), 0);
			if (mItem==null || !newLastViewedItem.getTouit().equals(mItem.getTouit())) {
				mItem = newLastViewedItem;
			}
		}
		if (userData instanceof TouitListPositionStorage.LastViewedReceiver)
			((TouitListPositionStorage.LastViewedReceiver) userData).receivedColumnLastViewed(column, mItem, true);
	}

	public boolean isSameStorage(ColumnPositionItem foundColumn) {
        return mColumnView.getColumnIDs().equals(foundColumn.mColumnView.getColumnIDs());
	}
}
