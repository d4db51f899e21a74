/*
 * Bridges one account's live stream to the shared touit database and to the UI listeners. The
 * LiveStreamManager built by the subclass's createStreamManager calls back into this handler with
 * touits, connection changes and exceptions. Inserted touits that are not muted are forwarded to
 * weakly held StreamDataListeners. Catch-up phases are bracketed by
 * streamCatchupStarted/streamCatchupFinished, which hold a partial wake lock and a counter so
 * listeners hear onStreamAddingDone only when the last open catch-up ends. Pending database work
 * per stream type is forwarded to the manager through push/pop calls that are expected to come in
 * pairs.
 */
package com.bridatra.touiteur.stream;

import static com.galdenix.twitter.stream.AbstractTwitterStream.LOGGER;

import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import androidx.core.util.DebugUtils;
import androidx.collection.SimpleArrayMap;
import android.text.TextUtils;

import co.tophe.TopheException;

import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.NamedWeakReference;
import com.bridatra.socialapi.SocialNetwork;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.stream.LiveStream;
import com.bridatra.socialapi.stream.LiveStreamExceptionHandler;
import com.bridatra.socialapi.stream.LiveStreamManager;
import com.bridatra.socialapi.stream.LiveStreamStateListener;
import com.bridatra.socialapi.stream.StreamException;
import com.bridatra.socialapi.stream.StreamTouitHandler;
import com.bridatra.touiteur.DBMutes;
import com.bridatra.touiteur.TouitReceiverInDb;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.TouiteurLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractStreamHandler<N extends SocialNetwork> implements LiveStreamExceptionHandler<N>, LiveStreamStateListener<N>, StreamTouitHandler<N>, StreamsManager<N> {

    /**
     * Acquired once per catch-up start and released once per catch-up finish, so the CPU stays
     * awake while a catch-up writes to the database; the tag carries the account's screen name.
     */
    private final PowerManager.WakeLock wakeLock;

    /**
     * Static, so every handler instance, for every account, writes through the same
     * TouitReceiverInDb.
     */
    static private final TouitReceiverInDb receiver = new TouitReceiverInDb();

    /**
     * References are weak, and cleared ones are pruned lazily whenever a loop walks the list;
     * CopyOnWriteArrayList lets those loops remove entries while iterating over a snapshot.
     */
    private final CopyOnWriteArrayList<WeakReference<StreamDataListener<N>>> dataListeners = new CopyOnWriteArrayList<>();
    /**
     * Number of catch-ups currently open. Example: two overlapping catch-ups move it 1, 2, then 1
     * (no notification), then 0, which fires onStreamAddingDone.
     */
    private final AtomicInteger catchupCount = new AtomicInteger();

    /**
     * Set when an insert between streamStartAdding and streamFinishedAdding returns FALSE, reset
     * at the start, and reported as success=false at the finish.
     */
    private boolean dbInsertFailed;
    /**
     * Per stream type, TRUE between a push and its pop; it is only used to log pairing that does
     * not match.
     */
    private final SimpleArrayMap<Integer, Boolean> pendingDatabaseWork = new SimpleArrayMap<>();

    private final LiveStreamManager<N> streamManager;

    protected AbstractStreamHandler(@NonNull Account<N> requiredAccount, final StreamConnectedListener<N> listener) {
        Context context = Touiteur.appContext;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Stream:" + requiredAccount.getUser().getScreenName());

        this.connectivityListener = listener;
        // createStreamManager runs inside this constructor, so a subclass implementation runs
        // before the subclass's own field initializers and constructor body.
        this.streamManager = createStreamManager(requiredAccount);
    }

    protected abstract LiveStreamManager<N> createStreamManager(@NonNull Account<N> requiredAccount);

    /** connected status is changing */
    @Override
    public void onStreamStateChanged(LiveStream<N> stream, boolean connected) {
        // Cached so isConnected can answer without asking the manager; the listener is told of
        // every change, including repeats of the same value.
        this.connected = connected;
        if (connectivityListener!=null) {
            connectivityListener.onConnectionChanged(this, connected);
        }
    }

    @Override
    public void onStreamFinished(LiveStream<N> stream) {}

    /** cached connected status */
    private boolean connected;

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    private final StreamConnectedListener<N> connectivityListener;

    /**
     * Returns false only when the stream is already connected. A created but unconnected stream is
     * started again and returns true, which TwitterUserStreams treats as "a stream is now
     * connecting".
     */
    public boolean startListening() {
        if (LOGGER!=null) {
            LOGGER.d(streamManager+" startListening isStreamStarted:"+streamManager.isStreamCreated()+" connected:"+streamManager.isStreamConnected());
        }

        if (streamManager.isStreamConnected()) {
            return false;
        }

        streamManager.startStreaming();
        return true;
    }

    public void stopListening() {
        if (LOGGER!=null) {
            LOGGER.d(streamManager+" stopListening isStreamStarted:"+streamManager.isStreamCreated());
        }
        streamManager.stopStreaming();
        // Listeners are dropped with the stream, so a handler used again after stopListening
        // delivers nothing until listeners are added back.
        dataListeners.clear();
    }

    /**
     * A null touit returns false without touching the database. FALSE from the receiver logs and
     * marks the batch failed; TRUE forwards the touit to every live listener unless it is muted,
     * so muted touits are stored but not shown. Any other result matches neither branch and is
     * returned as is.
     */
    @Override
    public Boolean streamAddTouit(TimeStampedTouit<N> touit) {
        Boolean inserted = false;

        if (touit!=null) {
            inserted = receiver.onNewTouit(touit);
            if (inserted == Boolean.FALSE) {
                TouiteurLog.w(AbstractStreamHandler.class, "failed to add to the DB:"+touit);
                dbInsertFailed = true;
            } else if (inserted == Boolean.TRUE && !DBMutes.instance.isMuted(touit)) {
                for (final WeakReference<StreamDataListener<N>> listener : dataListeners) {
                    if (listener.get() == null) {
                        dataListeners.remove(listener);
                    } else {
                        listener.get().onStreamNewTouit(touit);
                    }
                }
            }
        }

        return inserted;
    }

    @Override
    public TimeStampedTouit<N> getStreamNewest(@NonNull Account<N> requiredAccount, int streamType) {
        return receiver.getNewest(requiredAccount, streamType);
    }

    @Override
    public final void streamStartAdding(@NonNull Account<N> requiredAccount) {
        if (requiredAccount==null) return;

        // -1: no specific touit type for this catchup
        streamCatchupStarted(requiredAccount, -1);
        // Reset after the catch-up has started, so failures from an earlier batch do not leak into
        // the success flag of this one.
        dbInsertFailed = false;
    }

    @Override
    public final void streamFinishedAdding(@NonNull Account<N> requiredAccount, int streamType) {
        if (requiredAccount==null) return;

        streamCatchupFinished(requiredAccount, streamType, !dbInsertFailed);
    }

    /**
     * Each call acquires the wake lock once and must be matched by exactly one
     * streamCatchupFinished; otherwise the lock stays held or a later release fails.
     */
    @Override
    public void streamCatchupStarted(@NonNull Account<N> requiredAccount, final int streamType) {
        wakeLock.acquire();
        receiver.onStartUpdateTouits(streamType);

        catchupCount.incrementAndGet();
    }

    @Override
    public void streamCatchupFinished(@NonNull Account<N> requiredAccount, final int streamType, boolean success) {
        // The finally block releases the wake lock even when the receiver or a listener throws.
        try {
            TouiteurLog.e(AbstractStreamHandler.class, "[SNACKBAR_DUPLICATION] !!! streamCatchupFinished call onFinishedUpdateTouits");
            receiver.onFinishedUpdateTouits(success, requiredAccount, streamType);

            if (catchupCount.decrementAndGet()==0) {
                for (final WeakReference<StreamDataListener<N>> listener : dataListeners) {
                    if (listener.get() == null) {
                        dataListeners.remove(listener);
                    } else {
                        listener.get().onStreamAddingDone();
                    }
                }
            }
        } finally {
            // Releasing more times than acquiring makes Android throw with "WakeLock
            // under-locked"; that case is rewrapped with the account, catchupCount and lock for
            // diagnosis, and any other runtime exception is rethrown unchanged.
            try {
                this.wakeLock.release();
            } catch (RuntimeException caught) {
                if (!TextUtils.isEmpty(caught.getMessage()) && caught.getMessage().contains("WakeLock under-locked")) {
                    throw new RuntimeException("Caught up too much on " + requiredAccount + " catchupCount:"+catchupCount + " lock:"+this.wakeLock, caught);
                } else {
                    throw caught;
                }
            }
        }
    }

    /**
     * StreamException goes to each listener's onStreamException. A TopheException with status 420
     * from a HttpTwitterRequest becomes onStreamBackoff for that request's account. Every other
     * throwable is ignored here.
     */
    @Override
    public void onStreamException(LiveStream<N> stream, Throwable caught) {
        if (caught instanceof StreamException) {
            for (final WeakReference<StreamDataListener<N>> listener : dataListeners) {
                if (listener.get() == null) {
                    dataListeners.remove(listener);
                } else {
                    listener.get().onStreamException((StreamException)caught);
                }
            }
        } else if (caught instanceof TopheException && ((TopheException) caught).getStatusCode()==420 && ((TopheException) caught).getHttpRequest() instanceof HttpTwitterRequest) {
            HttpTwitterRequest request = (HttpTwitterRequest) ((TopheException) caught).getHttpRequest();
            for (final WeakReference<StreamDataListener<N>> listener : dataListeners) {
                if (listener.get() == null) {
                    dataListeners.remove(listener);
                } else {
                    listener.get().onStreamBackoff(request.getAccount());
                }
            }
        }
    }

    /**
     * Deduplicates by identity and prunes cleared references on the way, so adding the same
     * listener twice keeps a single entry.
     */
    @Override
    public void addStreamDataListener(StreamDataListener<N> listener) {
        for (WeakReference listeners : dataListeners) {
            if (listeners.get()==null) {
                dataListeners.remove(listeners);
            } else if (listeners.get()==listener) {
                return;
            }
        }
        dataListeners.add(new NamedWeakReference<StreamDataListener<N>>(listener));
    }

    /**
     * Removes every reference to the listener, along with any cleared references met during the
     * walk.
     */
    @Override
    public void delStreamDataListener(StreamDataListener<N> listener) {
        for (WeakReference listeners : dataListeners) {
            if (listeners.get()==null) {
                dataListeners.remove(listeners);
            } else if (listeners.get()==listener) {
                dataListeners.remove(listeners);
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, result);
        result.append(' ')
                .append(streamManager)
                .append('}');
        return result.toString();
    }

    /**
     * A second push of the same type without a pop is logged as wtf but still forwarded to the
     * manager.
     */
    public void pushPendingDatabaseWork(int streamType) {
        if (pendingDatabaseWork.get(streamType)==Boolean.TRUE) {
            TouiteurLog.wtf(AbstractStreamHandler.class, "pushing a database work that already started for "+streamManager+" type:"+streamType, new IllegalStateException());
        }
        pendingDatabaseWork.put(streamType, true);
        streamManager.pushPendingDatabaseWork(streamType);
    }

    public void popPendingDatabaseWork(int streamType, boolean notify) {
        if (LOGGER!=null) {
            LOGGER.v(""+this+" popPendingDatabaseWork "+streamType+" success:"+notify);
        }
        if (pendingDatabaseWork.get(streamType)!=Boolean.TRUE) {
            TouiteurLog.wtf(AbstractStreamHandler.class, "popping a database work that never started for "+streamManager+" type:"+streamType, new IllegalStateException());
        }
        streamManager.popPendingDatabaseWork(streamType, notify);
        // Marked false only after forwarding, so the next push of this type is accepted without a
        // warning.
        pendingDatabaseWork.put(streamType, false);
    }
}
