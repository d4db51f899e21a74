package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.content.Context;

import com.bridatra.ThreadedMultiCall;
import com.bridatra.socialapi.TimeStampedTouitDummy;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.RestorableTouitPos;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

// storage for a column, there should be only one instance of everything for each column
class DBColumnInfo implements TweetMarker.MarkerReceiver {

	private static final int MIN_TWEETMARKER_QUERY_DELAY = 5000;

	/** column currently using the storage */
	protected final ColumnView mColumnView;
	/** latest position stored for the column */
	private RestorableTouitPos mItem;
	/** last time the marker was updated */
	private long mLastMarkerSent;
	/** object managing querying and updating the marker */
	private TweetMarker mMarker;
	private final Context mContext;

	/** query the column marker if possible, do one query max per column */
	private QueryMarkColumn mQueryMarkColumn;

	/** marks the column read on a separate thread */
	private ThreadedMultiCall mMarkColumn = new ThreadedMultiCall() {

		@Override
		protected void process() {
			assertTweerMarker();
			if (mItem!=null)
				mMarker.markColumn(mColumnView, (TweetId) mItem.getTouit().getId());
			mLastMarkerSent = System.currentTimeMillis();
		}
	};

	public DBColumnInfo(Context context, ColumnView columnView) {
		// Rejected early because equals, toString and the marker calls all dereference the column.
		if (columnView==null) throw new NullPointerException();
		mColumnView = columnView;
		mContext = context;
	}

	@Override
	public boolean equals(Object o) {
		if (o==this) return true;
		if (!(o instanceof DBColumnInfo)) return false;
		return mColumnView.equals(((DBColumnInfo)o).mColumnView);
	}

	@Override
	public String toString() {
		return new StringBuilder().append(mColumnView).append(", id:").append(mItem==null?"<invalid>":mItem.getTouit()+", y:"+mItem.getYPos()).toString();
	}

	/**
	 * Synchronized so the marking thread and the query thread share a single TweetMarker.
	 */
	private synchronized void assertTweerMarker() {
		if (mMarker==null)
			mMarker = new TweetMarker(mContext);
	}

	protected RestorableTouitPos getRestorableTouit() {
		return mItem;
	}

	/**
	 * Returns false when the stored position is unchanged. The marker is sent only when the touit
	 * itself changes, not when only the y position moves.
	 */
	protected boolean setRestorableTouit(RestorableTouitPos item, boolean marker) {
		if (mItem!=null && mItem.equals(item)) {
			// unchanged
			return false;
		}

		if (marker) {
			if (item!=null && (mItem==null || !mItem.getTouit().equals(item.getTouit())))
				marker = true;
			else
				marker = false;
		}

		mItem = item;
		if (marker && canDoAsync()) {
			// Stamped before starting the thread, so the query delay in queryLastViewed applies at
			// once.
			mLastMarkerSent = System.currentTimeMillis();
			mMarkColumn.run();
		}
		return true;
	}

	public boolean canDoAsync() {
		return AppUtils.isPremium() 
				&& TouiteurUtils.getPrefs(mContext).getBoolean("UseTweetMarker", false)
				&& mColumnView.getAccount() instanceof TwitterAccount 
				&& AppUtils.hasNetworkConnection();
	}

	/**
	 * query the Marker for this column
	 * @param receiver LastViewedReceiver to send the answer to
	 * @param preferMarker true to try to use the marker anyway, false to use the locally stored position without accessing the marker server
	 * @return true if the request process is started, false if the receiver was given the answer right away
	 */
	public boolean queryLastViewed(TouitListPositionStorage.LastViewedReceiver receiver, boolean preferMarker) {
		boolean markerQuery = false;
		// Asks the marker server only if nothing was sent yet (0) or more than 5000 ms passed
		// since the last send, so a read right after marking uses the local value.
		if (preferMarker && (mLastMarkerSent==0 || System.currentTimeMillis()>mLastMarkerSent+MIN_TWEETMARKER_QUERY_DELAY) && canDoAsync()) {
			if ( mQueryMarkColumn==null )
				mQueryMarkColumn = new QueryMarkColumn();
			// False when the receiver is null or already waiting; the local position is then
			// delivered right away below.
			markerQuery = mQueryMarkColumn.addQueryReceiver(receiver);
		}
			
		if (!markerQuery) {
			if (mMarkColumn.running())
				TouiteurLog.i(false, mColumnView + " can't use async pos, use the locally stored value :"+mItem);
			receiver.receivedColumnLastViewed(mColumnView, mItem);
		}

		return markerQuery;
	}

	class QueryMarkColumn extends ThreadedMultiCall implements TweetMarker.MarkerReceiver {

		private ArrayList<TouitListPositionStorage.LastViewedReceiver> mReceivers = new ArrayList<TouitListPositionStorage.LastViewedReceiver>();
		private ReentrantLock mReceiversLock = new ReentrantLock();

		/**
		 * add a receiver waiting for the marker answer, the first one starts the query
		 * @param receiver LastViewedReceiver to send the answer to
		 * @return true if the receiver was added, false if it is null or already waiting
		 */
		boolean addQueryReceiver(TouitListPositionStorage.LastViewedReceiver receiver) {
			if (receiver==null)
				return false;
			mReceiversLock.lock();
			boolean valid = false;
			if (!mReceivers.contains(receiver)) {
				valid = true;
				boolean isFirst = mReceivers.isEmpty();
				mReceivers.add(receiver);
				if (isFirst)
					run();
			}
			mReceiversLock.unlock();
			return valid;
		}

		@Override
		protected void process() {
			assertTweerMarker();
			mMarker.queryMarkColumn(mColumnView, this, null);
			// Dropped so the next queryLastViewed builds a new query instead of reusing this
			// finished one.
			mQueryMarkColumn = null;
		}

		@Override
		public void receivedTweetMarker(ColumnView columnView,
				TweetId readId, Object cookie) {

			mReceiversLock.lock();
			for (TouitListPositionStorage.LastViewedReceiver r : mReceivers)
				DBColumnInfo.this.receivedTweetMarker(DBColumnInfo.this.mColumnView, readId, r);
			mReceivers.clear();
			mReceiversLock.unlock();
		}

	}

	@Override
	public void receivedTweetMarker(ColumnView columnView, TweetId readId,
			Object cookie) {

		// A null or invalid id leaves the stored position as it is; the receiver still gets the
		// current local value.
		if (readId!=null && !readId.isInvalid()) {
			RestorableTouitPos temp = new RestorableTouitPos(new TimeStampedTouitDummy(columnView.getAccount(), readId, 0L), 0);
			// Replaced only when the touit differs, so a known y position for the same touit is
			// kept.
			if (mItem==null || !temp.getTouit().equals(mItem.getTouit()))
				mItem = temp;
		}

		if (cookie instanceof TouitListPositionStorage.LastViewedReceiver)
			((TouitListPositionStorage.LastViewedReceiver)cookie).receivedColumnLastViewed(columnView, mItem);
	}

	/**
	 * Matches on the column IDs, unlike equals, which compares the whole column view.
	 */
	public boolean isSameStorage(DBColumnInfo foundColumn) {
		return mColumnView.getColumnIDs().equals(foundColumn.mColumnView.getColumnIDs());
	}

}
