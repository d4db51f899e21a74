package com.bridatra.touiteur.stream;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.stream.StreamItem;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.log.TouiteurLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stream of one Twitter account. Touits received while database work of the streams' types is
 * running are held and handed to the listeners once the last work is over.
 */
public final class TwitterStream {

	private final TwitterAccount account;
	private final StreamCallback<TwitterNetwork> callback;

	/** listeners of the touits of this stream */
	public final List<TouitListener<TwitterNetwork>> listeners = new CopyOnWriteArrayList<>();

	/** last connected state reported to the callback */
	public volatile boolean connected;

	public final Connection socialStream = new Connection();

	private final int[] pendingWork = new int[4];
	private final List<TimeStampedTouit<TwitterNetwork>> heldTouits = new ArrayList<>();

	public TwitterStream(TwitterAccount account, StreamCallback<TwitterNetwork> callback) {
		this.account = account;
		this.callback = callback;
	}

	public void addListener(TouitListener<TwitterNetwork> listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			listener.onAccount(account);
		}
	}

	public void removeListener(TouitListener<TwitterNetwork> listener) {
		listeners.remove(listener);
	}

	public synchronized void pushDatabaseWork(int loadingType) {
		++pendingWork[loadingType];
	}

	/**
	 * @param notify whether the touits held during the work go to the listeners
	 */
	public void popDatabaseWork(int loadingType, boolean notify) {
		final List<TimeStampedTouit<TwitterNetwork>> release;
		synchronized (this) {
			if (pendingWork[loadingType] == 0)
				throw new InvalidBalancedCalls();
			--pendingWork[loadingType];
			if (hasPendingWork())
				return;
			release = new ArrayList<>(heldTouits);
			heldTouits.clear();
		}
		if (notify) {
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

	/** a touit received from the stream */
	void onTouit(TimeStampedTouit<TwitterNetwork> touit) {
		synchronized (this) {
			if (hasPendingWork()) {
				heldTouits.add(touit);
				return;
			}
		}
		for (TouitListener<TwitterNetwork> listener : listeners)
			listener.onTouit(touit);
	}

	void setConnected(boolean connected) {
		this.connected = connected;
		callback.onStreamStateChanged();
	}

	/**
	 * The connection of the stream. Twitter's streaming endpoint is gone and no server serves it,
	 * so a started stream stays connecting and the callers keep to the REST calls.
	 */
	public final class Connection implements StreamItem<TwitterNetwork> {
		private volatile boolean started;

		public boolean isStreamStarted() {
			return started;
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public void connect() {
			if (TouiteurLog.stream != null) TouiteurLog.stream.d("connect stream of " + account + ": no streaming endpoint");
			started = true;
			setConnected(false);
		}

		@Override
		public void disconnect() {
			started = false;
			setConnected(false);
		}
	}
}
