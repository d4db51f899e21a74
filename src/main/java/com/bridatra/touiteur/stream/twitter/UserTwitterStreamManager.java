/*
 * Keeps one process-wide record of the Twitter StreamsManager that is currently attached, along
 * with its connection status, a set of lifecycle listeners and a count of pending loads for each
 * cursor type. The stream side calls attachStreamManager, notifyStreamState and
 * detachStreamManager, and each call is passed on to every registered listener. Cursor loading
 * events arrive through onStreamCursorLoading, which keeps the count for that type and mirrors
 * each change as pushDatabaseWork or popDatabaseWork on an attached TwitterUserStreams. Attach
 * replays the current counts onto the new manager and detach removes them from the old one, so
 * both stay balanced. The listener set, the manager reference, the status and the counts are all
 * updated while holding the lock on the listeners set.
 */
package com.bridatra.touiteur.stream.twitter;

import androidx.core.util.DebugUtils;
import androidx.collection.SimpleArrayMap;

import com.bridatra.socialapi.stream.twitter.StreamCursorListener;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.StreamStatus;
import com.bridatra.touiteur.columns.TitleWithCounter;
import com.bridatra.touiteur.stream.InvalidBalancedCalls;
import com.bridatra.touiteur.stream.StreamsLifecycleListener;
import com.bridatra.touiteur.stream.StreamsManager;
import com.galdenix.twitter.stream.AbstractTwitterStream;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UserTwitterStreamManager  implements StreamCursorListener {

    /**
     * Created eagerly, and the constructor is private, so every caller shares this single instance
     * and its counts.
     */
    private static final UserTwitterStreamManager instance = new UserTwitterStreamManager();

    private final Set<StreamsLifecycleListener<TwitterNetwork>> listeners = new HashSet<StreamsLifecycleListener<TwitterNetwork>>();
    /**
     * Number of outstanding loading signals for each cursor type. It is never stored negative,
     * because onStreamCursorLoading throws before the put. Its capacity of 3 matches the three
     * types replayed in attachStreamManager.
     */
    private final SimpleArrayMap<Integer, Integer> loadingCounts = new SimpleArrayMap<Integer, Integer>(3);
    private StreamsManager<TwitterNetwork> streamsManager;
    /**
     * Stays OFFLINE until a manager attaches, and detachStreamManager resets it to OFFLINE.
     */
    private StreamStatus streamState = StreamStatus.OFFLINE;

    /**
     * Should we be running streams when possible?
     */
    private final AtomicBoolean wantsStreamRunning = new AtomicBoolean(true);

    private UserTwitterStreamManager() {
    }

    public static UserTwitterStreamManager getInstance() {
        return instance;
    }

    /**
     * @return the connection status of the streams
     */
    public StreamStatus getStreamState() {
        // While a manager is attached, the status is recomputed from isConnected on every call.
        // This overwrites whatever notifyStreamState stored: after notifyStreamState(OFFLINE),
        // this still returns STREAM_CONNECTING if the manager reports it is not connected.
        synchronized (this.listeners) {
            if (this.streamsManager != null) {
                this.streamState = this.streamsManager.isConnected() ? StreamStatus.STREAM_ONLINE : StreamStatus.STREAM_CONNECTING;
            }
            return this.streamState;
        }
    }

    /**
     * Add a listener interested in stream status
     * @param listener the listener to add
     * @return true if the listener was added
     */
    public boolean addStreamsLifecycleListener(StreamsLifecycleListener<TwitterNetwork> listener) {
        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.i(this+" addStreamsLifecycleListener "+listener+" state:"+this.streamState);
        synchronized (this.listeners) {
            // Rejects null and listeners already in the set, because HashSet.add returns false for
            // an equal element. This keeps a listener from receiving onStreamsAttached twice from
            // this method.
            if (null==listener || !this.listeners.add(listener))
                return false;

            // Lets a late listener catch up on the attached manager. No connection callback is
            // fired here, so the listener learns the current status from getStreamState.
            if (this.streamsManager!=null)
                listener.onStreamsAttached(this.streamsManager);

            // listener will get notified when StreamStatus changes
        }
        return true;
    }

    /**
     * Stop interesting in stream events
     * @param listener the listener to remove
     * @return true if the listener was removed
     */
    public boolean removeStreamsLifecycleListener(StreamsLifecycleListener<TwitterNetwork> listener) {
        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.i(this+" removeStreamsLifecycleListener "+listener);
        synchronized (this.listeners) {
            // Called before the removal, while the manager is still attached, and whether or not
            // the listener was registered.
            if (this.streamsManager!=null)
                listener.onStreamsDetached(this.streamsManager);

            return this.listeners.remove(listener);
        }
    }

    /**
     * Stop all running streams
     */
    public void stopAllStreams() {
        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.v("stopAllStreams");
        // The flag is set before assertRunningStream so that call acts on the new value.
        this.wantsStreamRunning.set(false);
        assertRunningStream();
    }

    /**
     * Start streams
     */
    public void startAllStreams() {
        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.v("startAllStreams");
        this.wantsStreamRunning.set(true);
        assertRunningStream();
    }

    /**
     * Start all streams if they should be, stop them otherwise
     */
    public void assertRunningStream() {
        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.d("assertRunningStream wantsStreamRunning:"+this.wantsStreamRunning.get());
        // The flag is read once, and the static TwitterUserStreams methods then start or stop
        // listening for the accounts.
        if (this.wantsStreamRunning.get())
            TwitterUserStreams.startAccountsListening();
        else
            TwitterUserStreams.stopAccountsListening();
    }

    /**
     * Register streams
     * @param newStream the streams to register
     */
    void attachStreamManager(StreamsManager<TwitterNetwork> newStream) {
        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.i("attach "+newStream+" state was:"+this.streamState);
        synchronized (this.listeners) {
            // Compares by identity. Re-attaching the same instance skips both the notifications
            // and the replay, so the counts are not pushed twice.
            if (newStream==this.streamsManager) {
                if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.w("attaching the same StreamManager");
                return;
            }
            // Listeners are told about newStream before the field changes, so getStreamState
            // during the callback still reflects the previous manager.
            for (StreamsLifecycleListener<TwitterNetwork> listener : this.listeners)
                listener.onStreamsAttached(newStream);

            this.streamsManager = newStream;
            // Only the stored status is set here, and no connection callback is fired. Listeners
            // hear about status changes through notifyStreamState.
            this.streamState = this.streamsManager.isConnected() ? StreamStatus.STREAM_ONLINE : StreamStatus.STREAM_CONNECTING;
            if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.d("attach stream manager state:"+this.streamState);

            // replay the pending loading counts of each type (1 tweets, 2 mentions, 3 DMs) on the new manager
            if (this.streamsManager instanceof TwitterUserStreams) {
                // Example: with counts {1→2, 3→1}, the new manager gets pushDatabaseWork(1) twice
                // and pushDatabaseWork(3) once. Key 2 is absent, so it returns null and that type
                // is skipped.
                TwitterUserStreams twitterUserStreams = (TwitterUserStreams) newStream;

                Integer tweetsLoading = this.loadingCounts.get(1);
                if (tweetsLoading != null) {
                    for (int i = 0; i < tweetsLoading; i++) {
                        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.v("attach has loading tweets");
                        twitterUserStreams.pushDatabaseWork(1);
                    }
                }
                Integer mentionsLoading = this.loadingCounts.get(2);
                if (mentionsLoading != null) {
                    for (int i = 0; i < mentionsLoading; i++) {
                        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.v("attach has loading mentions");
                        twitterUserStreams.pushDatabaseWork(2);
                    }
                }
                Integer dmsLoading = this.loadingCounts.get(3);
                if (dmsLoading != null) {
                    for (int i = 0; i < dmsLoading; i++) {
                        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.v("attach has loading dms");
                        twitterUserStreams.pushDatabaseWork(3);
                    }
                }
            }
        }
    }

    /**
     * Remove the registered streams
     * @param removeStream the streams to remove
     */
    void detachStreamManager(StreamsManager<TwitterNetwork> removeStream) {
        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.i("detach "+removeStream+" state was:"+this.streamState);
        synchronized (this.listeners) {
            // Only the manager currently attached can be detached, so a late detach from a
            // replaced manager is ignored.
            if (removeStream != this.streamsManager) {
                if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.w("detaching a StreamManager not attached");
                return;
            }
            for (StreamsLifecycleListener<TwitterNetwork> listener : this.listeners)
                listener.onStreamsDetached(removeStream);

            // Pops exactly what was pushed on this manager, through attach replay or
            // onStreamCursorLoading, so it is left balanced. loadingCounts itself is kept so the
            // next attach can replay it.
            if (this.streamsManager instanceof TwitterUserStreams) {
                TwitterUserStreams twitterUserStreams = (TwitterUserStreams) this.streamsManager;
                Integer tweetsLoading = this.loadingCounts.get(1);
                if (tweetsLoading != null) {
                    for (int i = 0; i < tweetsLoading; i++) {
                        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.v("detach has loading tweets");
                        twitterUserStreams.popDatabaseWork(1);
                    }
                }
                Integer mentionsLoading = this.loadingCounts.get(2);
                if (mentionsLoading != null) {
                    for (int i = 0; i < mentionsLoading; i++) {
                        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.v("detach has loading mentions");
                        twitterUserStreams.popDatabaseWork(2);
                    }
                }
                Integer dmsLoading = this.loadingCounts.get(3);
                if (dmsLoading != null) {
                    for (int i = 0; i < dmsLoading; i++) {
                        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.v("detach has loading dms");
                        twitterUserStreams.popDatabaseWork(3);
                    }
                }
            }

            // Cleared only after the listeners were notified, so they still see this manager
            // during onStreamsDetached.
            this.streamsManager = null;
            this.streamState = StreamStatus.OFFLINE;
        }
    }

    /**
     * Set the state of the streams and notify the listeners of it.
     * 
     * @param runningStream
     *            the streams reporting their state
     * @param alive
     *            the new state of the streams
     */
    void notifyStreamState(StreamsManager<TwitterNetwork> runningStream, StreamStatus alive) {
        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.i("notifyStreamState "+runningStream+" alive:"+alive+" was:"+this.streamState);
        synchronized (this.listeners) {
            // runningStream is only logged. The status is stored whichever manager reports it.
            this.streamState = alive;

            for (StreamsLifecycleListener<TwitterNetwork> listener : this.listeners) {
                // Each listener gets exactly one callback matching the new status. A StreamStatus
                // value outside these three cases fires nothing.
                switch (this.streamState) {
                    case OFFLINE:
                        listener.onStreamsDisconnected();
                        break;
                    case STREAM_CONNECTING:
                        listener.onStreamsConnecting();
                        break;
                    case STREAM_ONLINE:
                        listener.onStreamsConnected();
                        break;
                }
            }

        }
    }

    @Override
    public void onStreamCursorLoading(final int forCursor, final boolean cursorLoading) {
        if (AbstractTwitterStream.LOGGER!=null) AbstractTwitterStream.LOGGER.v("onStreamCursorLoading type:"+forCursor+" loading:"+cursorLoading+" running:"+this.streamsManager);

        synchronized (this.listeners) {
            // A missing key counts as zero.
            int counter = this.loadingCounts.get(forCursor) == null ? 0 : this.loadingCounts.get(forCursor);
            if (cursorLoading) {
                counter++;
            }
            else {
                counter--;
            }
            // Example: if the first event for cursor 2 has loading false, the counter becomes -1
            // and this throws. The map is left unchanged because the put comes after the check.
            if (counter<0)
                throw new IllegalStateException("invalid running count on "+forCursor);
            this.loadingCounts.put(forCursor, counter);

            // Without an attached TwitterUserStreams, only the count changes, and
            // attachStreamManager replays it later.
            if (this.streamsManager instanceof TwitterUserStreams) {
                try {
                    if (cursorLoading)
                        ((TwitterUserStreams) this.streamsManager).pushDatabaseWork(forCursor);
                    else
                        ((TwitterUserStreams) this.streamsManager).popDatabaseWork(forCursor);
                } catch (InvalidBalancedCalls e) {
                    // The checked InvalidBalancedCalls is rethrown unchecked. By this point the
                    // new count is already stored in loadingCounts.
                    throw new IllegalStateException("incorrect balanced call on "+this.streamsManager+" loading:"+cursorLoading+" counter:"+counter);
                }
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(64);
        // Produces the short class tag with its identity hash, then a space, the status and a
        // closing brace.
        DebugUtils.buildShortClassTag(this, sb);
        sb.append(' ').append(this.streamState).append('}');
        return sb.toString();
    }

}
