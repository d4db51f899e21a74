/*
 * Keeps a Twitter user stream for one account in step with a REST catch-up of three main touit
 * types (1, 2 and 3). When the stream reports a connection, startCatchup starts one update thread
 * per type through UpdateTwitterFactory and keeps each future. Each thread's start raises a
 * pending counter for its type, and while that counter is above zero, live stream touits of that
 * type are buffered instead of written, so storage stays in order. When a catch-up ends, the
 * counter drops and buffered touits are written on Disk.THREAD_POOL if it succeeded; once no
 * catch-up is left, the stream is either reconnected or its state is passed to the parent.
 * Futures, buffers and the connected flag are shared under the instance lock.
 */
package com.bridatra.socialapi.stream.twitter;

import androidx.annotation.NonNull;
import androidx.core.util.DebugUtils;

import co.tophe.async.AsyncCallback;
import co.tophe.async.AsyncTask;
import co.tophe.async.BaseAsyncCallback;

import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.TouitReceiver;
import com.bridatra.socialapi.UpdateFlavor;
import com.bridatra.socialapi.UpdateThread;
import com.bridatra.socialapi.UpdateThreadFuture;
import com.bridatra.socialapi.stream.LiveStream;
import com.bridatra.socialapi.stream.StreamTouitHandler;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UpdateTwitterFactory;
import com.bridatra.utils.Disk;
import com.galdenix.twitter.stream.AbstractTwitterStream;
import com.galdenix.twitter.stream.TwitterUserStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TwitterUserStreamManager extends AbstractTwitterStreamManager<TwitterUserStream> implements TouitReceiver<TwitterNetwork> {

	/**
	 * Future of the running catch-up for main type 1, 2 or 3. It is set in startCatchup and set
	 * back to null, under the instance lock, when that catch-up finishes or the stream
	 * disconnects.
	 */
	private UpdateThreadFuture<TwitterNetwork> type1Future;
	private UpdateThreadFuture<TwitterNetwork> type2Future;
	private UpdateThreadFuture<TwitterNetwork> type3Future;

	private final StreamTouitHandler<TwitterNetwork> touitStorage;

	public TwitterUserStreamManager(@NonNull TwitterAccount account, StreamTouitHandler<TwitterNetwork> streamStorage) {
		super(account);
		// A null storage is rejected at once, so every later touitStorage call can rely on a
		// handler being present.
		if (streamStorage==null) throw new IllegalArgumentException("We need a storage for the tweets");
		this.touitStorage = streamStorage;
	}

	@Override
	protected TwitterUserStream createStream() {
		return new TwitterUserStream(account.getClient());
	}

	@Override
	public TimeStampedTouit<TwitterNetwork> getNewest(Account<TwitterNetwork> account, int mainType) {
		// The account argument is ignored; the newest stored touit is looked up for the account
		// this manager was built with.
		return touitStorage.getStreamNewest(this.account, mainType);
	}

	/** Flag set when a REST catch up call failed with an error other than a rate limit */
	private boolean reconnectNeeded = false;

	@Override
	protected void startCatchup() {
		TouitContext.getMutes();
		UpdateTwitterFactory updateProcess = UpdateTwitterFactory.instance;
		List<UpdateFlavor<TwitterNetwork>> updateList = new ArrayList<>(3);
		updateList.add(new UpdateFlavor<TwitterNetwork>(1, account));
		updateList.add(new UpdateFlavor<TwitterNetwork>(2, account));
		updateList.add(new UpdateFlavor<TwitterNetwork>(3, account));
		// Cleared before the new threads start, so only errors from this round of catch-up can
		// force a reconnect when it ends.
		reconnectNeeded = false;
		// The futures are recorded while holding the lock that onAsyncTaskFinished also takes, so
		// a thread that ends at once still finds its future in the matching field and is treated
		// as finished.
		synchronized (this) {
			List<UpdateThreadFuture<TwitterNetwork>> futures = updateProcess.startUpdateThread(updateList, this, catchupCallback, true);
			for (UpdateThreadFuture<TwitterNetwork> future : futures) {
				// Each returned future is filed by the main type of its thread; a future of any
				// other type is not kept.
				switch (future.getUpdateThread().getMainType()) {
					case 1:
						type1Future = future;
						break;
					case 2:
						type2Future = future;
						break;
					case 3:
						type3Future = future;
						break;
				}
			}
		}
	}

	private boolean streamConnected2;

	/** We need to kickstart the REST catchup after being connected */
	@Override
	public void onStreamStateChanged(LiveStream<TwitterNetwork> stream, boolean isConnected) {
		// Stored before anything else, so restartStream sees the latest state when the last
		// catch-up ends.
		this.streamConnected2 = isConnected;

		if (isConnected) {
			if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.d(this+" interim onStreamStateChanged isConnected");

			// we need to kick start the REST catch up process
			startCatchup();
		} else {
			if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.d(this+" onStreamStateChanged disConnected");
			// Each running catch-up is cancelled and its field cleared. When those threads later
			// finish, onAsyncTaskFinished finds no matching field and so reports no stream state.
			synchronized (this) {
				// clear any update thread
				if (type1Future!=null) {
					type1Future.cancel(false);
					type1Future = null;
				}
				if (type2Future!=null) {
					type2Future.cancel(false);
					type2Future = null;
				}
				if (type3Future!=null) {
					type3Future.cancel(false);
					type3Future = null;
				}
			}

			// Only the disconnected state is passed to the parent here; the connected state
			// reaches it from the catch-up callback once every catch-up thread has finished.
			super.onStreamStateChanged(stream, false);
		}
	}

	/**
	 * Catch-up touits go straight to storage without buffering, and the storage's answer is
	 * returned to the update thread.
	 */
	@Override
	public Boolean onNewTouit(TimeStampedTouit<TwitterNetwork> touit) {
		// called for the REST catch up
		return touitStorage.streamAddTouit(touit);
	}

	@Override
	public void onStartUpdateTouits(int mainType) {
		touitStorage.streamCatchupStarted(account, mainType);
	}

	@Override
	public void onFinishedUpdateTouits(boolean success, Account<TwitterNetwork> account, int mainType) {
		// Like getNewest, reports for this manager's own account, not the one passed in.
		touitStorage.streamCatchupFinished(this.account, mainType, success);
	}

	@Override
	public void onUpdateExceptionOccurred(Throwable exception, Account<TwitterNetwork> account, UpdateThread<?> updateThread) {
		// Any failure restarts the stream later unless it is a Twitter server error with code 88,
		// which is treated as a rate limit.
		boolean needRestart = true;
		if (exception instanceof TwitterException) {
			TwitterError twitterError = ((TwitterException) exception).getServerError();
			if (twitterError.errorCode==88) {
				// we've hit a rate limit
				HttpTwitterRequest<?> failedRequest = twitterError.request;
				((TwitterAccount)account).setRateLimitResetInSeconds((failedRequest.getRateLimitResetDuration() + OAuthConsumerTwitter.instance.getServerTime()) / 1000L);
				// The reset time given to the account is the request's reset duration plus the
				// consumer's server time, divided by 1000; for example 5000 plus 10000 gives 15.
				// The reconnect policy is told of the rate limit, and no restart is requested.
				reconnectPolicy.onRateLimited();
				needRestart = false;
			}
		}

		if (needRestart) {
			// other error, restart the stream once the catch up is done
			reconnectNeeded = true;
			if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.i(this+" onUpdateExceptionOccurred restart the stream later "+exception);
		}
	}

	/**
	 * Tracks each catch-up thread: its start raises the pending counter of its type, and its end
	 * lowers that counter and may trigger the stream state update once no catch-up remains.
	 */
	private final AsyncCallback<Collection<?>> catchupCallback = new BaseAsyncCallback<Collection<?>>() {
		@Override
		public void onAsyncTaskStarted(AsyncTask<Collection<?>> task) {
			super.onAsyncTaskStarted(task);
			@SuppressWarnings("unchecked") // it should be an UpdateThreadFuture given that we've been registered as a callback on it
			UpdateThreadFuture<TwitterNetwork> future = (UpdateThreadFuture<TwitterNetwork>) task;
			pushPendingDatabaseWork(future.getUpdateThread().getMainType());
		}

		@Override
		public void onAsyncTaskFinished(AsyncTask<Collection<?>> task) {
			super.onAsyncTaskFinished(task);
			@SuppressWarnings("unchecked") // it should be an UpdateThreadFuture given that we've been registered as a callback on it
			UpdateThreadFuture<TwitterNetwork> future = (UpdateThreadFuture<TwitterNetwork>) task;
			// Non-null only when the finished future was still registered, meaning a disconnect
			// had not already dropped it.
			UpdateThreadFuture<TwitterNetwork> canceledUpdate = null;
			int pendingCatchups;
			synchronized (TwitterUserStreamManager.this) {
				if (future == type1Future) {
					type1Future = null;
					canceledUpdate = future;
				} else if (future == type2Future) {
					type2Future = null;
					canceledUpdate = future;
				} else if (future == type3Future) {
					type3Future = null;
					canceledUpdate = future;
				}

				// Counted inside the same lock as the clearing. For example, if type 2 ends while
				// types 1 and 3 still run, this gives 2 and nothing more happens.
				pendingCatchups = 0;
				if (type1Future != null) pendingCatchups++;
				if (type2Future != null) pendingCatchups++;
				if (type3Future != null) pendingCatchups++;
			}

			boolean catchupSucceeded = false;
			try {
				// A null result or any exception from get counts as a failed catch-up. The pop
				// runs in finally, so the pending counter is lowered in every case; otherwise
				// stream touits of that type would stay buffered.
				Collection<?> userList = task.get();
				catchupSucceeded = userList != null;
			} catch (Throwable t) {
				// failed catch up, reported as unsuccessful
			} finally {
				popPendingDatabaseWork(future.getUpdateThread().getMainType(), catchupSucceeded);
			}

			// Only the last registered catch-up to finish acts. A non-rate-limit error during the
			// round forces an immediate reconnect; otherwise the parent gets the result of
			// restartStream as the connected state.
			if (canceledUpdate!=null && pendingCatchups==0) {
				if (reconnectNeeded) {
					if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.i(this+" we need to quickly restart the stream");
					reconnectNeeded = false;
					reconnectPolicy.reconnectNow();
				} else {
					TwitterUserStreamManager.super.onStreamStateChanged(null, restartStream());
				}
			}
		}
	};

	/**
	 * True only while the last reported state was connected and isStreamStreaming also holds; read
	 * under the instance lock.
	 */
	synchronized boolean restartStream() {
		return streamConnected2 && isStreamStreaming();
	}

	/**
	 * Stream touits of each type that arrived while a catch-up of that type was pending; guarded
	 * by the instance lock.
	 */
	private final ArrayList<TimeStampedTouit<TwitterNetwork>> bufferedType1Touits = new ArrayList<>();
	private final ArrayList<TimeStampedTouit<TwitterNetwork>> bufferedType2Touits = new ArrayList<>();
	private final ArrayList<TimeStampedTouit<TwitterNetwork>> bufferedType3Touits = new ArrayList<>();
	/**
	 * Number of catch-ups per type that have started and not yet popped; any value above zero
	 * makes onNewStreamTouit buffer that type.
	 */
	private final AtomicInteger pendingCounter1 = new AtomicInteger();
	private final AtomicInteger pendingCounter2 = new AtomicInteger();
	private final AtomicInteger pendingCounter3 = new AtomicInteger();

	/** Report that the REST catch up will try to store results in the database, this will prevent the storage of stream data being out-of-order */
	@Override
	public void pushPendingDatabaseWork(int touitType) {
		switch (touitType) {
			case 1:
				pendingCounter1.incrementAndGet();
				break;
			case 2:
				pendingCounter2.incrementAndGet();
				break;
			case 3:
				pendingCounter3.incrementAndGet();
				break;
		}
	}

	/** Report that the REST catch up has stored its results in the database, this will prevent the storage of stream data being out-of-order */
	@Override
	public void popPendingDatabaseWork(final int touitType, boolean successful) {
		final List<TimeStampedTouit<TwitterNetwork>> touitsToStore;
		synchronized (this) {
			switch (touitType) {
				case 1:
					// Buffered touits are released only when the count reaches zero. After a
					// failed catch-up they are cleared without being stored, and while the count
					// is still above zero the buffer is left for the last pop.
					if (pendingCounter1.decrementAndGet()==0 && !bufferedType1Touits.isEmpty()) {
						touitsToStore = successful ? new ArrayList<>(bufferedType1Touits) : Collections.<TimeStampedTouit<TwitterNetwork>>emptyList();
						bufferedType1Touits.clear();
					} else {
						touitsToStore = Collections.<TimeStampedTouit<TwitterNetwork>>emptyList();
					}
					break;
				case 2:
					if (pendingCounter2.decrementAndGet()==0 && !bufferedType2Touits.isEmpty()) {
						touitsToStore = successful ? new ArrayList<>(bufferedType2Touits) : Collections.<TimeStampedTouit<TwitterNetwork>>emptyList();
						bufferedType2Touits.clear();
					} else {
						touitsToStore = Collections.<TimeStampedTouit<TwitterNetwork>>emptyList();
					}
					break;
				case 3:
					if (pendingCounter3.decrementAndGet()==0 && !bufferedType3Touits.isEmpty()) {
						touitsToStore = successful ? new ArrayList<>(bufferedType3Touits) : Collections.<TimeStampedTouit<TwitterNetwork>>emptyList();
						bufferedType3Touits.clear();
					} else {
						touitsToStore = Collections.<TimeStampedTouit<TwitterNetwork>>emptyList();
					}
					break;
				default:
					touitsToStore = Collections.emptyList();
			}
		}

		if (!touitsToStore.isEmpty()) {
			// Writing happens on the disk pool outside the lock and is bracketed by
			// streamStartAdding and streamFinishedAdding. The finish call sits in finally, so it
			// runs even if adding a touit throws.
			Disk.THREAD_POOL.execute(new Runnable() {
				@Override
				public void run() {
					touitStorage.streamStartAdding(account);
					try {
						for (TimeStampedTouit touit : touitsToStore) {
							touitStorage.streamAddTouit(touit);
						}
					} finally {
						touitStorage.streamFinishedAdding(account, touitType);
					}
				}
			});
		}
	}

	@Override
	public void onNewStreamTouit(final LiveStream<TwitterNetwork> stream, final TimeStampedTouit<TwitterNetwork> touit) {
		// Touits with no source stream are dropped.
		if (stream==null) return;

		TimeStampedTouit<TwitterNetwork> needThreading = null;
		// The counter check and the buffer add share the lock with popPendingDatabaseWork, so a
		// touit cannot be buffered after its buffer has been flushed.
		synchronized (this) {
			switch(touit.getType()) {
				case 1:
					if (pendingCounter1.get()!=0) {
						// Database catch-up in progress, we need to buffer the tweet
						bufferedType1Touits.add(touit);
					} else {
						needThreading = touit;
					}
					break;
				case 2:
					if (pendingCounter2.get()!=0) {
						// Database catch-up in progress, we need to buffer the tweet
						bufferedType2Touits.add(touit);
					} else {
						needThreading = touit;
					}
					break;
				case 3:
					if (pendingCounter3.get()!=0) {
						// Database catch-up in progress, we need to buffer the tweet
						bufferedType3Touits.add(touit);
					} else {
						needThreading = touit;
					}
					break;
				// Types other than 1, 2 and 3 have no pending counter and are never buffered.
				default:
					needThreading = touit;
					break;
			}
		}

		if (needThreading!=null) {
			final TimeStampedTouit<TwitterNetwork> touit1 = needThreading;
			Disk.THREAD_POOL.execute(
					new Runnable() {
						@Override
						public void run() {
							touitStorage.streamStartAdding(account);
							try {
								touitStorage.streamAddTouit(touit1);
							} catch (Throwable t) {
								if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.d("onStatus exception for " + TwitterUserStreamManager.this.account + " tweet:" + touit1, t);
								onStreamException(stream, t);
							} finally {
								touitStorage.streamFinishedAdding(account, touit1.getType());
							}
						}
					});
		}
	}

	@Override
	public String toString() {
		// Builds the short class tag from DebugUtils, then a space, the account's screen name and
		// a closing brace.
		StringBuilder builder = new StringBuilder(64);
		DebugUtils.buildShortClassTag(this, builder);
		builder.append(' ').append(account.getUser().getScreenName()).append('}');
		return builder.toString();
	}
}
