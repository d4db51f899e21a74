/*
 * Tracks the one stream source currently attached, relays its connection state to registered
 * lifecycle listeners, and counts how many loading tasks of each type are in progress. Callers
 * report loading through onStatus, which updates the per-type count and forwards a begin or end
 * call to the attached TwitterUserStreams. attach replays the counts onto a newly attached source,
 * and TwitterUserStreams.release plays them back out when it detaches. The lifecycleListeners set
 * doubles as the lock for currentStream, state and loadingCounts, which stay package-private so
 * that release can clear them under that same lock. Whether streams should run is a flag set by
 * startAllStreams and stopAllStreams and acted on by assertRunningStream.
 */
package com.bridatra.touiteur.stream.accounts;

import androidx.collection.SimpleArrayMap;
import androidx.core.util.DebugUtils;

import com.bridatra.socialapi.stream.twitter.ConnectionStatusListener;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.StreamStatus;
import com.bridatra.touiteur.columns.ColumnLog;
import com.bridatra.touiteur.stream.ListenerRegistry;
import com.bridatra.touiteur.stream.StreamLifecycleListener;
import com.bridatra.touiteur.stream.InvalidBalancedCalls;
import com.bridatra.touiteur.log.TouiteurLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages the attached stream and publishes its lifecycle to the registered listeners
 */
public final class StreamManager implements ConnectionStatusListener {

    /**
     * Created eagerly, and the private constructor keeps every caller on getInstance.
     */
    private static final StreamManager instance = new StreamManager();

    /**
     * The stream currently attached to
     */
    ListenerRegistry<TwitterNetwork> currentStream;

    /**
     * Listeners of the stream lifecycle
     */
    final Set<StreamLifecycleListener<TwitterNetwork>> lifecycleListeners = new HashSet<>();

    /**
     * How many tasks are running for each loading task
     */
    final SimpleArrayMap<Integer, Integer> loadingCounts = new SimpleArrayMap<>(3);

    /**
     * The state of the attached stream
     */
    StreamStatus state = StreamStatus.OFFLINE;

    /**
     * Whether the streams should be running
     */
    private final AtomicBoolean wantsStreamRunning = new AtomicBoolean(true);

    private StreamManager() {
    }

    public static StreamManager getInstance() {
        return instance;
    }

    /**
     * Returns the stored state after refreshing it from the attached source: STREAM_ONLINE when it
     * reports connected, STREAM_CONNECTING otherwise. With nothing attached, the last stored value
     * is returned unchanged, which is OFFLINE after a detach.
     */
    public StreamStatus onStreamStateChanged() {
        synchronized (lifecycleListeners) {
            // make sure we're up to date with attached stream state
            if (currentStream != null) {
                state = currentStream.isConnected() ? StreamStatus.STREAM_ONLINE : StreamStatus.STREAM_CONNECTING;
            }
            return state;
        }
    }

    public boolean addStreamsLifecycleListener(StreamLifecycleListener<TwitterNetwork> lifecycleListener) {
        if (TouiteurLog.stream != null)
            TouiteurLog.stream.i(this + " addStreamsLifecycleListener " + lifecycleListener + " state:" + state);

        synchronized (lifecycleListeners) {
            // A null or already registered listener gets no callback and the method returns false.
            // A new one is told at once about a source that is already attached, so it does not
            // wait for the next attach.
            if (lifecycleListener != null && lifecycleListeners.add(lifecycleListener)) {
                if (currentStream != null) {
                    lifecycleListener.onAttached(currentStream);
                }
                return true;
            }
        }
        return false;
    }

    public boolean removeStreamsLifecycleListener(StreamLifecycleListener<TwitterNetwork> lifecycleListener) {
        if (TouiteurLog.stream != null)
            TouiteurLog.stream.i(this + " removeStreamsLifecycleListener " + lifecycleListener);

        synchronized (lifecycleListeners) {
            // The listener is sent onDetached for the attached source before it leaves the set;
            // the return value only reports whether it was in the set.
            if (currentStream != null) lifecycleListener.onDetached(currentStream);
            return lifecycleListeners.remove(lifecycleListener);
        }
    }

    /**
     * Asks to start running all streams needed
     */
    public void assertRunningStream() {
        if (TouiteurLog.stream != null) TouiteurLog.stream.d("assertRunningStream wantsStreamRunning:" + wantsStreamRunning.get());
        // Delegates to the static TwitterUserStreams entry points, which only set a flag and post
        // work through the UI handler, so streams start or stop when that work runs rather than
        // inside this call.
        if (wantsStreamRunning.get())
            TwitterUserStreams.assertRunningStream();
        else
            TwitterUserStreams.stopAllStreams();
    }

    /**
     * Called from the TwitterUserStreams constructor. Listeners hear onAttached before
     * currentStream is replaced, and state is recomputed from the new source straight away.
     */
    final void attach(ListenerRegistry<TwitterNetwork> stream) {
        if (TouiteurLog.stream != null)
            TouiteurLog.stream.i("attach " + stream + " state was:" + state);

        synchronized (lifecycleListeners) {
            // Re-attaching the same source only logs a warning: no callback fires and the loading
            // counts are not replayed, which would double them.
            if (stream == currentStream) {
                if (TouiteurLog.stream != null)
                    TouiteurLog.stream.w("attaching the same StreamManager");
            } else {
                for (StreamLifecycleListener<TwitterNetwork> listener : lifecycleListeners) {
                    listener.onAttached(stream);
                }
                currentStream = stream;
                state = stream.isConnected() ? StreamStatus.STREAM_ONLINE : StreamStatus.STREAM_CONNECTING;

                if (ColumnLog.column != null)
                    ColumnLog.column.d("attach stream manager state:" + state);

                // Replays the manager's counts so the new source's own counters match. With
                // loadingCounts {1=2, 3=1}, beginLoading(1) runs twice and beginLoading(3) once,
                // and type 2 is skipped because its count is null. Only types 1 to 3 are replayed.
                if (currentStream instanceof TwitterUserStreams) {
                    TwitterUserStreams casted = (TwitterUserStreams) stream;
                    // loading type 1: tweets
                    Integer tasksCount = loadingCounts.get(1);
                    for (int activeTasks = 0; tasksCount != null && activeTasks < tasksCount; ++activeTasks) {
                        if (TouiteurLog.stream != null)
                            TouiteurLog.stream.v("attach has loading tweets");
                        casted.beginLoading(1);
                    }

                    // loading type 2: mentions
                    tasksCount = loadingCounts.get(2);
                    for (int activeTasks = 0; tasksCount != null && activeTasks < tasksCount; ++activeTasks) {
                        if (TouiteurLog.stream != null)
                            TouiteurLog.stream.v("attach has loading mentions");
                        casted.beginLoading(2);
                    }

                    // loading type 3: direct messages
                    tasksCount = loadingCounts.get(3);
                    for (int activeTasks = 0; tasksCount != null && activeTasks < tasksCount; ++activeTasks) {
                        if (TouiteurLog.stream != null)
                            TouiteurLog.stream.v("attach has loading dms");
                        casted.beginLoading(3);
                    }
                }
            }
        }
    }

    /**
     * Moves the count for onType by one under the manager lock, then mirrors the change onto the
     * attached TwitterUserStreams. Counts change even with nothing attached, so a later attach can
     * replay them.
     */
    @Override
    public void onStatus(int onType, boolean loading) {
        if (TouiteurLog.stream != null)
            TouiteurLog.stream.v("onStreamCursorLoading type:" + onType + " loading:" + loading + " running:" + currentStream);

        synchronized (lifecycleListeners) {
            int current = loadingCounts.get(onType) == null ? 0 : loadingCounts.get(onType);
            current = loading ? current + 1 : current - 1;
            // An end without a matching begin fails before anything is stored. With {2=0},
            // onStatus(2, false) computes -1 and throws, leaving the stored 0 in place.
            if (current < 0)
                throw new IllegalStateException("invalid running count on " + onType);

            loadingCounts.put(onType, current);

            if (currentStream instanceof TwitterUserStreams) {
                try {
                    if (loading) {
                        ((TwitterUserStreams) currentStream).beginLoading(onType);
                    } else {
                        ((TwitterUserStreams) currentStream).endLoading(onType);
                    }
                } catch (InvalidBalancedCalls ex) {
                    // InvalidBalancedCalls from the stream is rethrown as IllegalStateException
                    // with the counter attached.
                    throw new IllegalStateException("incorrect balanced call on " + currentStream + " loading:" + loading + " counter:" + current);
                }
            }
        }
    }

    /**
     * Stores the reported status and sends each listener the one callback matching it; the stream
     * argument is only logged, not compared with currentStream.
     */
    final void notifyStreamState(ListenerRegistry<TwitterNetwork> stream, StreamStatus alive) {
        if (TouiteurLog.stream != null)
            TouiteurLog.stream.i("notifyStreamState " + stream + " alive:" + alive + " was:" + state);
        synchronized (lifecycleListeners) {
            state = alive;
            for (StreamLifecycleListener<TwitterNetwork> listener : lifecycleListeners) {
                switch(state) {
                    case OFFLINE: listener.onOffline(); break;
                    case STREAM_CONNECTING: listener.onConnecting(); break;
                    case STREAM_ONLINE: listener.onOnline(); break;
                }
            }
        }
    }

    /**
     * Asks manager to stop active streams
     */
    public void stopAllStreams() {
        if (TouiteurLog.stream != null) TouiteurLog.stream.v("stopAllStreams");
        // The flag is written before assertRunningStream reads it, so that call takes the stop
        // branch.
        wantsStreamRunning.set(false);
        assertRunningStream();
    }

    /**
     * Asks manager to start active streams
     */
    public void startAllStreams() {
        if (TouiteurLog.stream != null) TouiteurLog.stream.v("startAllStreams");
        // Written before assertRunningStream reads it, so that call takes the start branch.
        wantsStreamRunning.set(true);
        assertRunningStream();
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, buf);
        // buildShortClassTag writes the class name and an opening brace, which the appended brace
        // closes; the state follows the tag in every log line that prints this object.
        buf //
                .append(' ').append(state) //
                .append('}');
        return buf.toString();
    }
}
