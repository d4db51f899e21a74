/*
 * Base class that keeps one account's TwitterStream started or stopped under a reentrant lock. It
 * also decides whether to reconnect when the stream's cleanup callback fires. startListening
 * creates the stream and lets the subclass issue its request. stopListening marks the stream as
 * closing and shuts it down on a separate thread. onCleanUp clears the flags and restarts the
 * stream if a start arrived during closing or the stream ended without a stop.
 */
package com.bridatra.socialapi.twitter.stream;

import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import twitter4j.ConnectionLifeCycleListener;
import twitter4j.StatusListener;
import twitter4j.TwitterStream;

public abstract class StreamManager implements StatusListener, ConnectionLifeCycleListener {
	protected final TwitterAccount mAccount;
	protected ConnectionLifeCycleListener mConListener;
	protected TwitterStream mStream;

	/**
	 * True from the moment a start is attempted until cleanup, or until a failed start clears it.
	 * It blocks duplicate starts.
	 */
	private final AtomicBoolean mConnectRequested = new AtomicBoolean();

	private ReentrantLock mStartStopLock = new ReentrantLock();
	/**
	 * Records the caller's intent. Cleanup uses it to tell a requested stop from a stream that
	 * ended on its own.
	 */
	private boolean mShouldBeRunning;
	private boolean mStartAfterClosed;
	protected AtomicBoolean mIsClosing = new AtomicBoolean();

	public StreamManager(TwitterAccount account, ConnectionLifeCycleListener connectionListener) {
		mAccount = account;
		mConListener = connectionListener;
	}

	public TwitterAccount getAccount() {
		return mAccount;
	}

	private void assertStream() {
		// A fresh stream is taken from the account on every start, with this object registered for
		// both status and lifecycle callbacks.
		mStream = mAccount.getTwitterStream();
		mStream.addListener(this);
		mStream.addConnectionLifeCycleListener(this);
	}

	protected abstract void onStartRequest() throws TwitterStreamException;

	/**
	 * Returns false when there is no stream to shut down, so the stop thread must run the cleanup
	 * itself.
	 */
	protected boolean onStopRequest() {
		if (mStream != null) {
			mStream.shutdown();
			mStream = null;
			return true;
		}
		return false;
	}

	public void startListening() {
		TouitContext.getLogger().v(mAccount+": startListening");

		mStartStopLock.lock();
		try {
			mShouldBeRunning = true;
			// if already trying to close the stream
			if (mIsClosing.get()) {
				// The start is only recorded here; onCleanUp performs it once the close completes.
				mStartAfterClosed = true;
				TouitContext.getLogger().i("startListening scheduled for later");
				return;
			} 
			
			// if stream already created
			if (mConnectRequested.getAndSet(true)) {
				TouitContext.getLogger().v("startListening already done");
				return;
			}

			try {
				mStartAfterClosed = false;
				assertStream();
				onStartRequest();
			} catch (Throwable e) {
				TouitContext.getLogger().e("Exception: ", e);
				// Clearing the flag lets the next startListening call try again, instead of being
				// taken for an already running stream.
				mConnectRequested.set(false);
			} 
		} finally {
			mStartStopLock.unlock();
		}
	}

	public void stopListening() {
		TouitContext.getLogger().v(mAccount+": stopListening");
		mStartStopLock.lock();
		try {
			// A stop that follows no start, or a second stop in a row, does nothing.
			if (!mShouldBeRunning)
				return;
			
			mShouldBeRunning = false;
			mStartAfterClosed = false;
			if (!mIsClosing.getAndSet(true)) {
				new Thread() {
					public void run() {
						// With no stream there is no cleanup callback to wait for, so onCleanUp
						// runs directly to reset the flags.
						if (!onStopRequest())
							onCleanUp();
					}
				}.start();
			} else {
				TouitContext.getLogger().e("Trying to stop a stream already stopping "+mAccount);
			}
		} finally {
			mStartStopLock.unlock();
		}
	}

	@Override
	public void onCleanUp() {
		TouitContext.getLogger().v(mAccount+": onCleanUp restart:"+mStartAfterClosed);

		mStartStopLock.lock();
		try {
			mConnectRequested.set(false);
			mIsClosing.set(false);

			// The stream reference is dropped here even when onStopRequest has already cleared it.
			mStream = null;

			if (mStartAfterClosed) {
				TouitContext.getLogger().i(" restart the listener after 3s");
				try {
					// The lock is held during this sleep, so start and stop calls from other
					// threads wait for the restart. The lock is reentrant, so the nested
					// startListening can take it again.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				startListening();
			} else if (mShouldBeRunning) {
				TouitContext.getLogger().w("Restarting stream that stopped unexpectedly "+this);
				startListening();
			}
		} finally {
			mStartStopLock.unlock();
		}
	}

	@Override
	public void onTimeOuts() {
	}
}
