/*
 * Keeps one tweet stream connection alive for an account and reconnects it after failures. start
 * asks RestartBackoff for a restart; it stretches the delay to cover the account backoff and the
 * rate reset time, then calls restartInMsIfPossible. That method tears down the current stream and
 * schedules restartRunnable on a single-thread scheduler, which builds the stream with the
 * subclass's createStream, hooks this object in as its listener and exception handler, and
 * connects. State events reset the backoffs and are passed on to the registered stream listeners.
 * Errors are sorted by type and HTTP status into network backoff, doubling HTTP backoff, rate
 * backoff or a short fixed restart. pause clears wantStreaming and cancels any pending restart, so
 * a restart task that still runs later does nothing.
 */
package com.bridatra.socialapi.stream.twitter;

import co.tophe.HttpIOException;
import co.tophe.HttpTimeoutException;
import co.tophe.TopheException;
import co.tophe.log.LoggerTagged;

import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.socialapi.stream.StreamControl;
import com.bridatra.socialapi.stream.StreamErrorListener;
import com.bridatra.socialapi.stream.StreamException;
import com.bridatra.socialapi.stream.StreamItem;
import com.bridatra.socialapi.stream.StreamListener;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.ActivityVisibilityTracker;
import com.bridatra.touiteur.UserPreferences;
import com.galdenix.twitter.stream.AbstractUserStream;
import com.galdenix.twitter.stream.TouitListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the stream callbacks itself, so restartRunnable can register this one object as the
 * stream's tweet listener, state listener and exception handler.
 */
public abstract class AbstractTwitterStream<S extends AbstractUserStream> implements StreamErrorListener<TwitterNetwork>, StreamControl<TwitterNetwork>,
		StreamListener<TwitterNetwork>, TouitListener<TwitterNetwork> {

	/**
	 * Shared with the stream library and may be null, so every log call checks it first.
	 */
	private static final LoggerTagged log = AbstractUserStream.log;

	/**
	 * Null when not running. restartRunnable sets it and onUpdateEnd clears it, both under this
	 * object's monitor.
	 */
	private S stream;

	/**
	 * Last state reported through onStreamUpdate. isFullyConnected also checks the stream's own
	 * isConnected.
	 */
	private boolean connected;
	/**
	 * Pending scheduled restart, guarded by restartLock. It is cleared by pause and by
	 * restartRunnable when that finishes.
	 */
	private Future<?> restartTask;

	final TwitterAccount account;

	/**
	 * Copy-on-write sets let onStreamUpdate loop over listeners outside the monitor while other
	 * threads add or remove them.
	 */
	private final Set<StreamListener<TwitterNetwork>> streamListeners = new CopyOnWriteArraySet<>();
	private final Set<StreamErrorListener<TwitterNetwork>> errorListeners = new CopyOnWriteArraySet<>();

	/**
	 * Calls back restartInMsIfPossible on this object once it has worked out the delay.
	 */
	protected final RestartBackoff backoff = new RestartBackoff(this);
	/**
	 * Set by start and cleared by pause. It is checked before a restart is scheduled and again
	 * when the restart task runs.
	 */
	protected final AtomicBoolean wantStreaming = new AtomicBoolean();

	/**
	 * Guards restartTask, so the scheduler thread can clear it without taking this object's
	 * monitor.
	 */
	private final ReentrantLock restartLock = new ReentrantLock();

	protected AbstractTwitterStream(TwitterAccount account) {
		if (account==null) throw new NullPointerException();
		this.account = account;
	}

	/**
	 * @param listener notified at once with the current state of the stream
	 */
	public final synchronized void addStreamListener(StreamListener<TwitterNetwork> listener) {
		if (listener != null) {
			this.streamListeners.add(listener);
			// Called under the monitor with the current stream, which may be null, and the fully
			// connected flag.
			listener.onStreamUpdate(this.stream, isFullyConnected());
		}
	}

	public final synchronized void removeStreamListener(StreamListener<TwitterNetwork> listener) {
		if (listener != null)
			this.streamListeners.remove(listener);
	}

	public final synchronized void addErrorListener(StreamErrorListener<TwitterNetwork> listener) {
		this.errorListeners.add(listener);
	}

	@Override
	public final synchronized boolean isRunning() {
		// Running only means a stream object exists, whether or not it is connected.
		return this.stream != null;
	}

	protected final boolean isStreamConnected() {
		// Reads the field once, so the null check and isConnected use the same reference even
		// without the monitor.
		S stream = this.stream;
		return stream != null && stream.isConnected();
	}

	@Override
	public final synchronized boolean isFullyConnected() {
		// True when the stream is both reported connected and actually connected.
		return this.connected && isStreamConnected();
	}

	@Override
	public final synchronized void start() {
		if (log !=null) log.v(this+" startStreaming current:"+this.stream);
		this.wantStreaming.set(true);
		// If already fully connected, nothing is done. Otherwise a zero delay is requested, which
		// RestartBackoff may still raise to the account backoff or the rate reset time.
		if ((this.stream!=null) && isFullyConnected()) {
			if (log !=null) log.v(this+" startStreaming already done");
			return;
		}

		if (log !=null) log.v(this+" connect stream");
		this.backoff.scheduleRestart(0L);
	}

	@Override
	public final synchronized void pause() {
		if (log !=null) log.v(this+" stopStreaming");
		this.wantStreaming.set(false);
		// Cancelled under restartLock so it cannot interleave with restartRunnable clearing the
		// field. Cancelling with true interrupts a restart that is already running.
		this.restartLock.lock();
		try {
			if (this.restartTask!=null) {
				this.restartTask.cancel(true);
				this.restartTask = null;
			}
			// Resetting the planned time means the next restartInMsIfPossible is not dropped by
			// its same-window check.
			this.plannedRestartAt = 0;
		} finally {
			this.restartLock.unlock();
		}
		if (this.stream==null) {
			if (log !=null) log.d(this+" Trying to stop a stream already stopped");
		}
		onUpdateEnd();
	}

	/**
	 * Disconnects the stream and unhooks this object from it before dropping the reference. It is
	 * called only from pause and restartInMsIfPossible, both with this object's monitor held.
	 */
	private void onUpdateEnd() {
		if (log !=null) log.v(this+" disconnectStream "+this.stream);
		if (this.stream!=null) {
			this.stream.disconnect();
			this.stream.tweetListener = null;
			//noinspection unchecked
			this.stream.removeListener(this);
			this.stream.removeExceptionHandler(this);
			this.stream = null;
		}
	}

	@Override
	public final void onStreamStop(StreamItem<TwitterNetwork> streamToStop) {
		// A stop from a stream other than the current one is ignored, and it is logged only when a
		// current stream exists.
		S stream = this.stream;
		if (streamToStop != stream) {
			if ((stream!=null)&&(log !=null))
				log.w(this + " unknown finishing stream " + streamToStop + " instead of " + this.stream);
			return;
		}

		// Only unhooks the callbacks. The stream field is kept, so isRunning stays true until
		// onUpdateEnd clears it.
		try {
			stream.tweetListener = null;
			//noinspection unchecked
			this.stream.removeListener(this);
			if (this.stream!=null) this.stream.removeExceptionHandler(this);
		} catch (NullPointerException ignored) {
			// the stream may already be gone
		}
	}

	/** allow one REST request and restart after a 401 until the stream gets connected */
	private boolean tokenRetryAllowed = true;

	/**
	 * @param streamItem the stream sending the event
	 * @param connectedOrConnecting connecting or connected (to show something?)
	 */
	@Override
	public void onStreamUpdate(StreamItem<TwitterNetwork> streamItem, boolean connectedOrConnecting) {
		// The checks and updates run under the monitor, but listeners are notified after it is
		// released.
		synchronized (this) {
			// Events from a replaced stream are dropped. A null streamItem, or no current stream,
			// passes through.
			if ((streamItem != null) && (this.stream != null) && (streamItem != this.stream)) {
				if (log != null) log.w(this + " onStreamStateChanged with another stream" + streamItem + " vs " + this.stream);
				return;
			}

			if (log != null) log.v(this + " onStreamStateChanged connected:" + connectedOrConnecting);

			// Once connected, a later 401 may trigger another REST request and retry.
			if (connectedOrConnecting)
				this.tokenRetryAllowed = true;

			this.connected = connectedOrConnecting;

			// A connection resets both local backoffs and the account's backoff timeout, so the
			// next error starts again from the first step.
			if (connectedOrConnecting) {
				this.backoff.networkBackoffMs = 0;
				this.backoff.httpBackoffMs = 0;
				this.backoff.owner.account.resetBackoffTimeout();
			}
		}

		// Listeners get the combined flag rather than connectedOrConnecting. For example, if
		// connected is reported but stream.isConnected() is false, they get false.
		boolean fullyConnected = isFullyConnected();
		for (StreamListener<TwitterNetwork> listener : this.streamListeners) {
			listener.onStreamUpdate(streamItem, fullyConnected);
		}
	}

	@Override
	public final synchronized void onError(StreamItem<TwitterNetwork> source, Throwable t) {
		// An interruption is only logged, and no restart is scheduled.
		if (t instanceof InterruptedException) {
			if (log!=null) log.i(this+" stream got interrupted");
			return;
		}

		// Timeouts use the network backoff: 10 s, then 20 s, and so on, capped at 90 s.
		if ((t instanceof SocketTimeoutException) || (t instanceof HttpTimeoutException)) {
			if (log!=null) log.v(this+" time out detected in stream:"+t);
			this.backoff.onNetworkError();
			return;
		}
		if ((t instanceof IOException) || (t instanceof HttpIOException)) {
			// A SocketException always counts as a network error. A message containing one of
			// these phrases counts only while fully connected, because isFullyConnected is joined
			// to the message test.
			if ((t instanceof SocketException) || ((t.getMessage() != null) && (t.getMessage().contains("timed out") || t.getMessage().contains("Unable to resolve host") || t.getMessage().contains("Handshake failed")) && isFullyConnected())) {
				// a SocketException, or a time out while connected, is handled as a network error
				if (log != null) log.v(this + " time out detected in connected stream:" + t);
				this.backoff.onNetworkError();
				return;
			}

			if (((t.getMessage() != null) && (t.getMessage().contains("Socket is closed")) && !isFullyConnected())) {
				if (log != null)
					log.d(this + " odd connectivity issue detected in stream:" + t);
				this.backoff.onNetworkError();
				return;
			}

			if (log !=null) log.v(this+" i/o exception in stream:"+t);
			// Any other i/o error restarts after 3 s, or later if the account backoff or rate
			// reset requires it.
			this.backoff.scheduleRestart(STREAM_POST_ERROR_RESTART_MS);
			return; // let's schedule a stream update so it gets connected
		}
		
		// On a 5xx, the network backoff is cleared and the HTTP backoff doubles: 5 s, 10 s, 20 s,
		// and so on, until a connection resets it.
		if ((t instanceof TopheException) && (((TopheException) t).getStatusCode()>=500)) {
			RestartBackoff backoff = this.backoff;
			backoff.networkBackoffMs = 0;
			if (backoff.httpBackoffMs == 0)
				backoff.httpBackoffMs = HTTP_BACKOFF_MS;
			else
				backoff.httpBackoffMs = backoff.httpBackoffMs * 2;

			if (RestartBackoff.log != null) RestartBackoff.log.i(backoff.owner + " HTTP error, restart after " + (backoff.httpBackoffMs / 1000) + "s");
			backoff.scheduleRestart(backoff.httpBackoffMs);
			return;
		}
		
		// On a 401, listeners get a StreamException instead of the original error. One REST
		// request and a restart 3 s later are allowed only until the next connection sets
		// tokenRetryAllowed back to true. Later 401s only notify listeners.
		if ((t instanceof TopheException) && (((TopheException) t).getStatusCode()==HttpURLConnection.HTTP_UNAUTHORIZED)) {
			for (StreamErrorListener<TwitterNetwork> listener : this.errorListeners) {
				listener.onError(source, new StreamException("token or time error", account));
			}
			if (this.tokenRetryAllowed) {
				try {
					// one REST request before restarting the stream
					account.getClient().getTweet(TweetId.fromId(381505740370116608L));
				} catch (TopheException e) {}
				finally {
					// Runs in finally, so the restart is scheduled whether the REST request
					// succeeds or throws TopheException.
					this.backoff.scheduleRestart(TIME_ERROR_DELAY_MS);
				}
				this.tokenRetryAllowed = false;
			}
			return;
		}
		
		// On a 420, listeners get the original error. The account backoff grows and the restart
		// waits for it.
		if ((t instanceof TopheException) && (((TopheException) t).getStatusCode()==420)) {
			for (StreamErrorListener<TwitterNetwork> listener : this.errorListeners) {
				listener.onError(source, t);
			}
			// it will be restarted if needed after resetting the rate timer
			this.backoff.onRateBackoff();
			return;
		}
		
		// A 429 is handled the same way as a 420.
		if ((t instanceof TopheException) && (((TopheException) t).getStatusCode()==429)) {
			for (StreamErrorListener<TwitterNetwork> listener : this.errorListeners) {
				listener.onError(source, t);
			}
			// it will be restarted if needed after resetting the rate timer
			this.backoff.onRateBackoff();
			return;
		}

		// Any other HTTP error notifies listeners and restarts after 3 s.
		if (t instanceof TopheException) {
			if (log != null) log.v(this + " unknown Twitter error", t);
			for (StreamErrorListener<TwitterNetwork> listener : this.errorListeners) {
				listener.onError(source, t);
			}
			this.backoff.scheduleRestart(TIME_ERROR_DELAY_MS);
			return;
		}

		// Any other throwable is treated the same way as an unknown HTTP error.
		for (StreamErrorListener<TwitterNetwork> listener : this.errorListeners) {
			listener.onError(source, t);
		}
		this.backoff.scheduleRestart(TIME_ERROR_DELAY_MS);
	}

	/**
	 * Cancel a current streaming refresh and schedule a new one
	 * @param delay the minimum number of milliseconds to wait before restarting the stream
	 */
	final void restartInMsIfPossible(long delay) {
		// Returns without touching the current stream when the app is not visible, unless the
		// streaming mode is Always.
		if (!ActivityVisibilityTracker.getInstance().isVisible() && //
				(UserPreferences.getInstance().getEnum(UserPreferences.StreamMode2) != UserPreferences.StreamingMode.Always)) {
			if (log != null) log.i(this + " restartInMsIfPossible but app is closed");
			return;
		}
		if (!this.wantStreaming.get()) {
			if (log != null) log.d(this + " restartInMsIfPossible but don't want streaming");
			return;
		}

		if (log != null)
			log.v(this + " restartInMsIfPossible in " + (delay / 1000) + "s backoff:" + (this.account.getBackoffDuration() / 1000));

		// The delay is never shorter than the account backoff.
		final long backoff = this.account.getBackoffDuration();
		if (delay < backoff) delay = backoff;

		long time = System.currentTimeMillis();
		long plannedTime = this.plannedRestartAt;
		// Drops this request if a restart is already planned and this one would fire before that
		// time plus 1 s. Example: planned at T+10000 and called at T with a delay of 5000, T+5000
		// is before T+11000, so it is skipped. With a delay of 12000 it replaces the planned one.
		if ((0 != plannedTime) && ((time + delay) < plannedTime + 1000)) {
			if (log != null) log.v(this + " restartInMsIfPossible is already planned in the same time window");
			return;
		}
		plannedRestartAt = time + delay;

		// The stream is torn down now, so it is not running during the wait.
		synchronized (this) {
			onUpdateEnd();
		}

		// For waits of 30 s or more, the subclass does a REST update instead, but only if the
		// account's rate reset time is not after the server time.
		if (delay >= 30000L) {
			// waiting 30s or more: do a REST update meanwhile unless rate limited
			long fromTimestamp = OAuthConsumerTwitter.instance.getServerTime();
			long rateResetDelay = this.account.getRateResetInSeconds() * 1000L;
			if (rateResetDelay <= fromTimestamp) {
				if (log != null) log.d(this + " start a forced REST update");
				startForcedRestUpdate();
			} else {
				if (log != null) log.d(this + " don't start a forced REST update, we are rate limited");
			}
		}

		this.restartLock.lock();
		try {
			// The previous task is cancelled before the new one is stored, so at most one restart
			// stays scheduled.
			if (this.restartTask!=null) {
				this.restartTask.cancel(true);
			}
			if (log !=null) log.d(this+" restarting new thread in "+(delay/1000)+"s");
			this.restartTask = this.scheduler.schedule(this.restartRunnable, delay, TimeUnit.MILLISECONDS);
		} finally {
			this.restartLock.unlock();
		}
	}

	/**
	 * A single thread, so restart tasks run one after another.
	 */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Called from restartInMsIfPossible when the wait is 30 s or more and no rate limit is in
	 * effect.
	 */
	protected abstract void startForcedRestUpdate();

	/**
	 * The finally block clears restartTask even if createStream or connect throws.
	 */
	private final Runnable restartRunnable = new Runnable() {
		@Override
		public final void run() {
			try {
				if (wantStreaming.get()) {
					synchronized (AbstractTwitterStream.this) {
						if (log !=null) log.d(AbstractTwitterStream.this +" restarting the stream");

						// A stream is created only when none exists. Otherwise the existing one is
						// rewired and connected again.
						if (AbstractTwitterStream.this.stream==null) {
							if(log !=null) log.v(AbstractTwitterStream.this+" not running yet, create it");
							AbstractTwitterStream.this.stream = createStream();
							if(log !=null) log.v(AbstractTwitterStream.this+"  stream created "+AbstractTwitterStream.this.stream);
						}

						AbstractTwitterStream.this.stream.tweetListener = AbstractTwitterStream.this;
						AbstractTwitterStream.this.stream.listener = AbstractTwitterStream.this;							// monitor streaming state
						AbstractTwitterStream.this.stream.setExceptionHandler(AbstractTwitterStream.this);
						AbstractTwitterStream.this.stream.connect(); // run the stream for tweets!
					}
				} else if (log != null) {
					log.d(AbstractTwitterStream.this + " don't restart the stream as it's closed");
				}
			} finally {
				restartLock.lock();
				try {
					restartTask = null;
				} finally {
					restartLock.unlock();
				}
			}
		}
	};

	/**
	 * Called on the scheduler thread with this object's monitor held.
	 */
	protected abstract S createStream();

	/**
	 * Absolute time in milliseconds. 0 means no restart is planned.
	 */
	private long plannedRestartAt; // when the stream is going to restart (to avoid restarting it multiple times)

	/** first number of milliseconds to wait if the server replies 5xx, doubled on each new one */
	private static final long HTTP_BACKOFF_MS = 5000L;

	/** number of milliseconds to wait before trying to restart the stream after an i/o error */
	private static final long STREAM_POST_ERROR_RESTART_MS = 3000L;
	/** number of milliseconds to wait before trying to restart the stream after an unknown error */
	private static final long TIME_ERROR_DELAY_MS = 3000L;

}
