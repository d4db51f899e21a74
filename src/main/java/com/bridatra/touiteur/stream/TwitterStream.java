/*
 * Wraps the user stream of one Twitter account and routes each touit it receives into the database
 * and then to the registered listeners. Callers bracket database loading with pushDatabaseWork and
 * popDatabaseWork of the same type. While any count is above zero, incoming touits are queued in
 * heldTouits instead of being stored. The pop that brings every count back to zero takes the queue
 * under the lock and, when asked, replays it through onTouit once the lock is released. The inner
 * Connection forwards stream events here and mirrors its connection state into the connected flag
 * and the callback.
 */
package com.bridatra.touiteur.stream;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.stream.StreamItem;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.stream.twitter.AbstractTwitterStream;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.RestUpdateManager;
import com.bridatra.touiteur.TouitCounterListener;
import com.bridatra.touiteur.Touiteur;
import com.galdenix.twitter.stream.UserStream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stream of one Twitter account. Touits received while database work of the streams' types is
 * running are held and handed to the listeners once the last work is over.
 */
public final class TwitterStream {

	/**
	 * Passed to the Connection's superclass, and announced to each new listener.
	 */
	private final TwitterAccount account;
	private final StreamCallback<TwitterNetwork> callback;

	/** listeners of the touits of this stream */
	public final List<TouitListener<TwitterNetwork>> listeners = new CopyOnWriteArrayList<>();

	/** last connected state reported to the callback */
	public volatile boolean connected;

	/**
	 * Built in the constructor after account is assigned, because the Connection constructor reads
	 * the outer account.
	 */
	public final Connection socialStream;

	/**
	 * Per loading type, the number of pushes not yet popped; indexes 0 to 3, guarded by this.
	 */
	private final int[] pendingWork = new int[4];
	/**
	 * Touits queued in arrival order while any count is non-zero; guarded by this.
	 */
	private final List<TimeStampedTouit<TwitterNetwork>> heldTouits = new ArrayList<>();

	public TwitterStream(TwitterAccount account, StreamCallback<TwitterNetwork> callback) {
		this.account = account;
		this.callback = callback;
		this.socialStream = new Connection();
	}

	public void addListener(TouitListener<TwitterNetwork> listener) {
		// Duplicates are ignored, so onAccount reaches a listener only once per add.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			listener.onAccount(account);
		}
	}

	public void removeListener(TouitListener<TwitterNetwork> listener) {
		listeners.remove(listener);
	}

	public synchronized void pushDatabaseWork(int loadingType) {
		// loadingType must be 0 to 3, or the array access throws; each push needs exactly one
		// popDatabaseWork of the same type.
		++pendingWork[loadingType];
	}

	/**
	 * @param notify whether the touits held during the work go to the listeners
	 */
	public void popDatabaseWork(int loadingType, boolean notify) {
		final List<TimeStampedTouit<TwitterNetwork>> release;
		synchronized (this) {
			// Popping a type with no pending work throws InvalidBalancedCalls and changes nothing.
			if (pendingWork[loadingType] == 0)
				throw new InvalidBalancedCalls();
			--pendingWork[loadingType];
			// Only the pop that empties every type releases the queue: after push(0), push(2), a
			// pop(0) returns here and the later pop(2) releases.
			if (hasPendingWork())
				return;
			// The queue is copied and cleared under the lock and delivered after it, so listeners
			// never run while this monitor is held.
			release = new ArrayList<>(heldTouits);
			heldTouits.clear();
		}
		// With notify false, the held touits are neither stored nor delivered.
		if (notify) {
			// Each touit goes through onTouit with no work pending now, so it is stored and then
			// delivered.
			for (TimeStampedTouit<TwitterNetwork> touit : release)
				onTouit(touit);
			for (TouitListener<TwitterNetwork> listener : listeners)
				listener.onCatchupFinished();
		}
	}

	private boolean hasPendingWork() {
		for (int count : pendingWork)
			if (count != 0) return true;
		return false;
	}

	/** a touit received from the stream, stored with the touits of its type for their columns */
	void onTouit(TimeStampedTouit<TwitterNetwork> touit) {
		synchronized (this) {
			// Checked under the same lock that popDatabaseWork empties the queue under.
			if (hasPendingWork()) {
				heldTouits.add(touit);
				return;
			}
		}
		// Each touit is a batch of its own type; endBatch runs in finally, so the batch is closed
		// even when addTouit throws.
		TouitCounterListener database = new TouitCounterListener();
		database.startBatch(touit.getType());
		try {
			database.addTouit(touit);
		} finally {
			database.endBatch(true, account, touit.getType());
		}
		// with no database work held, the stream is up to date after each touit
		for (TouitListener<TwitterNetwork> listener : listeners) {
			listener.onTouit(touit);
			listener.onCatchupFinished();
		}
	}

	void setConnected(boolean connected) {
		// The callback runs on every set, even when the value is unchanged.
		this.connected = connected;
		callback.onStreamStateChanged();
	}

	/**
	 * The connection of the stream: the user stream of the account (GET user.json on the stream
	 * host), restarted after errors as the other Twitter streams are.
	 */
	public final class Connection extends AbstractTwitterStream<UserStream> implements StreamItem<TwitterNetwork> {
		Connection() {
			// Runs inside the outer constructor, where account is already assigned.
			super(account);
		}

		public boolean isStreamStarted() {
			return isRunning();
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public void connect() {
			start();
		}

		@Override
		public void disconnect() {
			pause();
			// The state is reported as down at once, without waiting for a stream update.
			setConnected(false);
		}

		@Override
		protected UserStream createStream() {
			return new UserStream(account.getClient());
		}

		@Override
		public void onStreamUpdate(StreamItem<TwitterNetwork> streamItem, boolean connectedOrConnecting) {
			super.onStreamUpdate(streamItem, connectedOrConnecting);
			// connected follows isFullyConnected, so a stream that is still connecting reports
			// false.
			setConnected(isFullyConnected());
		}

		@Override
		public void onTouit(StreamItem<TwitterNetwork> source, TimeStampedTouit<TwitterNetwork> touit) {
			// Goes through the outer onTouit so that stream touits are held during database work.
			TwitterStream.this.onTouit(touit);
		}

		/** the stream waits long before it comes back: the columns are refreshed meanwhile */
		@Override
		protected void startForcedRestUpdate() {
			RestUpdateManager.instance.reload(true, true, false);
		}

		@Override
		public void startDelayed(int after) {
			// Handler.postDelayed takes milliseconds; the restart runs on the UI thread.
			Touiteur.uiHandler.postDelayed(this::start, after);
		}

		@Override
		public void setState(int taskType, boolean enable) {
		}
	}
}
