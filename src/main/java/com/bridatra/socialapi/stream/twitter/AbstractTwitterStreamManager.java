/*
 * Keeps one Twitter stream alive for one account and restarts it after failures. The subclass
 * builds the stream in createStream, and this manager registers itself on it as status, state and
 * exception listener. Errors from the stream are sorted by type and HTTP status in
 * onStreamException and passed to the reconnect policy. restartInMsIfPossible drops the current
 * stream and schedules restartRunnable on a single-thread scheduler. State changes are relayed to
 * registered listeners, and most errors to registered exception handlers. wantStarted, set by
 * startStreaming and cleared by stopStreaming, gates every scheduled restart.
 */
package com.bridatra.socialapi.stream.twitter;

import androidx.annotation.NonNull;

import co.tophe.HttpIOException;
import co.tophe.HttpTimeoutException;
import co.tophe.TopheException;
import co.tophe.log.LoggerTagged;

import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.socialapi.stream.LiveStream;
import com.bridatra.socialapi.stream.LiveStreamExceptionHandler;
import com.bridatra.socialapi.stream.LiveStreamManager;
import com.bridatra.socialapi.stream.LiveStreamStateListener;
import com.bridatra.socialapi.stream.StreamException;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.PlumeOnTopManager;
import com.bridatra.touiteur.UserPreferences;
import com.galdenix.twitter.stream.AbstractTwitterStream;
import com.galdenix.twitter.stream.StatusListener;

import java.io.IOException;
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

public abstract class AbstractTwitterStreamManager<S extends AbstractTwitterStream> implements LiveStreamExceptionHandler<TwitterNetwork>,
        LiveStreamManager<TwitterNetwork>, LiveStreamStateListener<TwitterNetwork>, StatusListener<TwitterNetwork> {

    /**
     * May be null, so every logging call checks it first.
     */
    private static final LoggerTagged log = AbstractTwitterStream.LOGGER;

    /**
     * Message of the StreamException sent to exception handlers when the stream gets a 401, in
     * place of the raw exception.
     */
    public static final String TOKEN_ERROR_MSG = "token or time error";
    final TwitterAccount account;

    /**
     * Copy-on-write sets let onStreamStateChanged iterate listeners outside the monitor while
     * others are added or removed; adding the same listener twice has no effect.
     */
    private final Set<LiveStreamStateListener<TwitterNetwork>> stateListeners = new CopyOnWriteArraySet<LiveStreamStateListener<TwitterNetwork>>();
    private final Set<LiveStreamExceptionHandler<TwitterNetwork>> exceptionHandlers = new CopyOnWriteArraySet<LiveStreamExceptionHandler<TwitterNetwork>>();
    /**
     * Null before the first restart and after disconnectStream. It stays set after
     * onStreamFinished, so restartStream reuses the same object.
     */
    private S stream;
    /**
     * Last state reported by the stream; it only counts together with stream.isStreaming(), see
     * isStreamConnected.
     */
    private boolean streamConnected;

    protected final ReconnectPolicy reconnectPolicy = new ReconnectPolicy(this);
    /**
     * Read without the manager's monitor by restartRunnable and restartInMsIfPossible, which is
     * why it is atomic.
     */
    protected final AtomicBoolean wantStarted = new AtomicBoolean();
    /**
     * Only the first 401 since the last successful connection triggers the REST probe. A connected
     * state sets it back to true.
     */
    private boolean authCheckPending = true;
    /**
     * Epoch milliseconds of the latest planned restart; 0 means none, and stopStreaming puts it
     * back to 0.
     */
    private long lastRestartTime;
    /**
     * Guards restartTask, which is written both by callers and by the scheduler thread.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private Future<?> restartTask;
    /**
     * Runs on the scheduler thread. It checks wantStarted again because stopStreaming may have run
     * after scheduling, then restarts under the manager's monitor. The finally block clears
     * restartTask even if restartStream throws.
     */
    private final Runnable restartRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (wantStarted.get()) {
                    synchronized (AbstractTwitterStreamManager.this) {
                        if (log != null) log.d(AbstractTwitterStreamManager.this + " restarting the stream");
                        restartStream();
                    }
                } else {
                    if (log != null) log.d(AbstractTwitterStreamManager.this + " don't restart the stream as it's closed");
                }
            } finally {
                lock.lock();
                try {
                    restartTask = null;
                } finally {
                    lock.unlock();
                }
            }
        }

    };

    /**
     * A single thread, so two scheduled restarts never run at the same time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    protected AbstractTwitterStreamManager(@NonNull final TwitterAccount twitterAccount) {
        // Explicit check, because @NonNull is not enforced at runtime.
        if (twitterAccount == null) throw new NullPointerException();
        account = twitterAccount;
    }

    public synchronized void addStreamLifeCycleListener(LiveStreamStateListener<TwitterNetwork> l) {
        if (l==null) return;
        stateListeners.add(l);
        // A new listener gets the current state at once; the stream may still be null here.
        l.onStreamStateChanged(stream, isStreamConnected());
    }

    public synchronized void removeStreamLifeCycleListener(final LiveStreamStateListener<TwitterNetwork> l) {
        if (l==null) return;
        stateListeners.remove(l);
    }

    public synchronized void addLiveStreamExceptionHandler(final LiveStreamExceptionHandler<TwitterNetwork> exceptionHandler) {
        if (exceptionHandler==null) return;
        exceptionHandlers.add(exceptionHandler);
    }

    public synchronized void removeLiveStreamExceptionHandler(final LiveStreamExceptionHandler<TwitterNetwork> exceptionHandler) {
        if (exceptionHandler==null) return;
        exceptionHandlers.remove(exceptionHandler);
    }

    @Override
    public synchronized boolean isStreamCreated() {
        return stream != null;
    }

    protected boolean isStreamStreaming() {
        return stream != null && stream.isStreaming();
    }

    @Override
    public synchronized boolean isStreamConnected() {
        // Both must hold, so a stale true flag after the stream stops streaming still gives false.
        return streamConnected && isStreamStreaming();
    }

    @Override
    public synchronized void startStreaming() {
        if (log != null) log.v(this + " startStreaming current:" + stream);

        wantStarted.set(true);
        // An already connected stream is left alone; otherwise the reconnect policy is asked to
        // restart now. In this class, streams are only created in restartStream, which runs from
        // restartRunnable.
        if (stream != null && isStreamConnected()) {
            if (log != null) log.v(this + " startStreaming already done");
        } else {
            if (log != null) log.v(this + " connect stream");
            reconnectPolicy.restartNow();
        }
    }

    @Override
    public synchronized void stopStreaming() {
        if (log != null) log.v(this + " stopStreaming");

        wantStarted.set(false);
        lock.lock();
        try {
            if (restartTask != null) {
                // Cancels a pending restart; a run already underway still checks wantStarted
                // before reconnecting.
                restartTask.cancel(true);
                restartTask = null;
            }
            // With 0, the time-window check in restartInMsIfPossible cannot skip the next request.
            lastRestartTime = 0;
        } finally {
            lock.unlock();
        }
        if (stream == null && log != null) log.d(this + " Trying to stop a stream already stopped");
        disconnectStream();
    }

    private void restartStream() {
        if (stream == null) {
            if (log != null) log.v(this + " not running yet, create it");
            // A new stream is built only after disconnectStream has dropped the previous one.
            stream = createStream();
            if (log != null) log.v(this + "  stream created " + stream);
        }
        // Registrations are repeated on every restart because onStreamFinished and
        // disconnectStream remove them.
        stream.addStatusListener(this);
        stream.addLiveStreamStateListener(this);
        stream.addLiveStreamExceptionHandler(this);
        stream.connect();
    }

    private void disconnectStream() {
        if (log != null) log.v(this + " disconnectStream " + stream);
        if (stream!=null) {
            stream.disconnect();
            stream.removeStatusListener(this);
            stream.removeLiveStreamStateListener(this);
            stream.removeLiveStreamExceptionHandler(this);
            // Clearing the field makes the next restartStream call createStream again, so the
            // stream is rebuilt from current settings.
            stream = null;
        }
    }

    @Override
    public void onStreamFinished(final LiveStream<TwitterNetwork> finishedStream) {
        // Not synchronized, so the field is read once and the comparison and removals act on one
        // object. A finish from another stream is only logged. The current stream is detached but
        // kept, so isStreamCreated stays true.
        final S currentStream = stream;
        if (finishedStream!=currentStream) {
            if (currentStream != null && log != null) log.w(this + " unknown finishing stream " + finishedStream + " instead of " + currentStream);
        } else if (currentStream != null) {
            currentStream.removeStatusListener(this);
            currentStream.removeLiveStreamStateListener(this);
            currentStream.removeLiveStreamExceptionHandler(this);
        }
    }

    @Override
    public void onStreamStateChanged(final LiveStream<TwitterNetwork> fromStream, final boolean isConnected) {
        boolean notifyListeners = false;
        synchronized (this) {
            // A null fromStream or a null current stream is treated as coming from the current
            // stream.
            if (fromStream!=null && stream !=null && fromStream!= stream) {
                if (log != null) log.w(this + " onStreamStateChanged with another stream" + fromStream + " vs " + stream);
            } else {
                if (log != null) log.v(this + " onStreamStateChanged connected:" + isConnected);
                if (isConnected) authCheckPending = true;
                streamConnected = isConnected;
                if (isConnected) reconnectPolicy.onConnected();
                notifyListeners = true;
            }
        }
        // Listeners are called after the monitor is released, so their callbacks never run while
        // holding this manager's lock.
        if (notifyListeners) {
            final boolean currentStatus = isStreamConnected(); // send the same status to every listener even if it changes while looping
            for (LiveStreamStateListener<TwitterNetwork> l : stateListeners) {
                l.onStreamStateChanged(fromStream, currentStatus);
            }
        }
    }

    @Override
    public synchronized void onStreamException(final LiveStream<TwitterNetwork> fromStream, final Throwable exception) {
        // Branch order matters. Timeouts are IOExceptions and must match before the generic I/O
        // branch, and status >= 500 is tested before the specific codes. Timeouts, I/O errors and
        // 5xx go only to the reconnect policy, not to handlers; interruptions are only logged.
        if (exception instanceof InterruptedException) {
            if (log != null) log.i(this + " stream got interrupted");
        } else if (exception instanceof java.net.SocketTimeoutException || exception instanceof HttpTimeoutException) {
            if (log != null) log.v(this + " time out detected in stream:" + exception);
            reconnectPolicy.onNetworkError();
        } else if (exception instanceof IOException || exception instanceof HttpIOException) {
            // By operator precedence, a SocketException always counts as a network error, while
            // the message checks also need a connected stream. Example: "Unable to resolve host"
            // while disconnected fails both tests and ends in onError.
            if (exception instanceof SocketException || exception.getMessage()!=null && ( exception.getMessage().contains("timed out") || exception.getMessage().contains("Unable to resolve host") || exception.getMessage().contains("Handshake failed")) && isStreamConnected()) {
                if (log != null) log.v(this + " time out detected in connected stream:" + exception);
                reconnectPolicy.onNetworkError();
            } else if (exception.getMessage()!=null && exception.getMessage().contains("Socket is closed") && !isStreamConnected()) {
                if (log != null) log.d(this + " odd connectivity issue detected in stream:" + exception);
                reconnectPolicy.onNetworkError();
            } else {
                if (log != null) log.v(this + " i/o exception in stream:" + exception);
                reconnectPolicy.onError();
            }
        } else if (exception instanceof TopheException && ((TopheException)exception).getStatusCode() >= 500) {
            reconnectPolicy.onHttpError();
        } else if (exception instanceof TopheException && ((TopheException)exception).getStatusCode() == 401) {
            for (LiveStreamExceptionHandler<TwitterNetwork> exceptionHandler : exceptionHandlers) {
                exceptionHandler.onStreamException(fromStream, new StreamException(TOKEN_ERROR_MSG, account, null));
            }

            if (authCheckPending) {
                // query a known tweet through the REST API with the same account
                try {
                    // The probe runs on the caller's thread with the monitor held. Its
                    // TopheException is ignored, and onError runs through finally whatever the
                    // outcome.
                    account.getClient().showStatus(TweetId.fromId(381505740370116608L));
                } catch (TopheException ignored) {
                } finally {
                    reconnectPolicy.onError();
                }
                authCheckPending = false;
            }
        } else if (exception instanceof TopheException && ((TopheException)exception).getStatusCode() == 420) {
            for (LiveStreamExceptionHandler<TwitterNetwork> exceptionHandler : exceptionHandlers) {
                exceptionHandler.onStreamException(fromStream, exception);
            }

            // 420 and 429 are both forwarded unchanged and handled as rate limiting.
            reconnectPolicy.onRateLimited(true);
        } else if (exception instanceof TopheException && ((TopheException)exception).getStatusCode() == 429) {
            for (LiveStreamExceptionHandler<TwitterNetwork> exceptionHandler : exceptionHandlers) {
                exceptionHandler.onStreamException(fromStream, exception);
            }

            reconnectPolicy.onRateLimited(true);
        } else if (exception instanceof TopheException) {
            if (log != null) log.v(this + " unknown Twitter error", exception);
            for (LiveStreamExceptionHandler<TwitterNetwork> exceptionHandler : exceptionHandlers) {
                exceptionHandler.onStreamException(fromStream, exception);
            }

            reconnectPolicy.onError();
        } else {
            for (LiveStreamExceptionHandler<TwitterNetwork> exceptionHandler : exceptionHandlers) {
                exceptionHandler.onStreamException(fromStream, exception);
            }
            reconnectPolicy.onError();
        }
    }

    /**
     * Ask the manager for a restart
     * @param msRestartInFuture minimum delay before the restart, in milliseconds
     */
    /* package */ void restartInMsIfPossible(final long msRestartInFuture) {
        // -1 means no restart is planned.
        final long msToWait ;
        // Restarts are planned only while the app is visible or the streaming mode is Always.
        if (PlumeOnTopManager.getInstance().isAppVisible() || UserPreferences.getInstance().getStringEnum(UserPreferences.StreamMode2) == UserPreferences.StreamingMode.Always) {
            if (!wantStarted.get()) {
                if (log != null) log.d(this + " restartInMsIfPossible but don't want streaming");
                msToWait = -1;
            } else {
                // The account's backoff is a floor: asking for 5 000 ms with a 20 000 ms backoff
                // waits 20 000 ms.
                msToWait = Math.max(msRestartInFuture, account.getBackoffDuration());
                if (log != null) log.v(this + " restartInMsIfPossible in " + (msRestartInFuture / 1000) + "s backoff:" + (account.getBackoffDuration() / 1000));
            }
        } else {
            if (log != null) log.i(this + " restartInMsIfPossible but app is closed");
            msToWait = -1;
        }

        if (msToWait < 0) return;

        final long now = System.currentTimeMillis();
        final long plannedFutureRestart = now + msToWait;
        // Drops requests that land before one second after the last planned restart. Example: with
        // a restart planned at 10 000, a request at now 8 000 with a 2 500 wait plans 10 500,
        // which is below 11 000, so it is skipped. Earlier restarts are skipped too.
        if (0 != lastRestartTime && plannedFutureRestart < (lastRestartTime + 1000)) {
            if (log != null) log.v(this + " restartInMsIfPossible is already planned in the same time window");
            return;
        }

        lastRestartTime = plannedFutureRestart;

        synchronized (this) {
            // The old stream is dropped before the wait, so restartRunnable builds a new one.
            disconnectStream();
        }

        // Waits of 30 s or more also start a subclass catchup, but only when the rate reset time,
        // turned into milliseconds, is not after the server time.
        if (msToWait >= (30 * 1000)) {
            if (account.getRateResetInSeconds() * 1000L <= OAuthConsumerTwitter.instance.getServerTime()) {
                if (log != null) log.d(this + " start a forced REST update");
                startCatchup();
            } else {
                if (log != null) log.d(this + " don't start a forced REST update, we are rate limited");
            }
        }

        this.lock.lock();
        try {
            // Keeps only one pending restart: a newer request cancels the older task, interrupting
            // it if it is running.
            if (this.restartTask != null)
                this.restartTask.cancel(true);

            if (log != null) log.d(this + " restarting new thread in " + msToWait / 1000 + "s");

            this.restartTask = this.scheduler.schedule(restartRunnable, msToWait, TimeUnit.MILLISECONDS);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Called under the monitor from restartStream, only when no stream exists.
     */
    protected abstract S createStream();
    /**
     * Called from restartInMsIfPossible for waits of 30 s or more when not rate limited.
     */
    protected abstract void startCatchup();
}
