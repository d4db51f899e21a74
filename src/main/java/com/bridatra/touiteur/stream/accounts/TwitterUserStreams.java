/*
 * Keeps one TwitterStream per authorized Twitter account and presents them to StreamManager as a
 * single listener registry whose connected flag is true while any of them is connected. A static
 * Runnable, handed to Touiteur.uiHandler.runOnUiThread, creates the sole instance when streams are
 * wanted. That constructor registers with AccountRegistry, attaches to StreamManager and adds the
 * notifier, and the Runnable then starts a stream for each authorized account; when streams are
 * not wanted it releases and drops the instance. Touit listeners are held weakly and copied onto
 * each stream, and per-type loading counts decide when streams get database work pushed or popped,
 * including streams created or removed mid-load. The streams map is also the lock for the listener
 * list and the counts.
 */
package com.bridatra.touiteur.stream.accounts;

import androidx.collection.ArrayMap;
import androidx.core.util.DebugUtils;

import com.bridatra.socialapi.CounterListenerRef;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.StreamNotifier;
import com.bridatra.touiteur.StreamStatus;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.analytics.AnalyticsManager;
import com.bridatra.touiteur.columns.ColumnLog;
import com.bridatra.touiteur.stream.ListenerRegistry;
import com.bridatra.touiteur.stream.StreamCallback;
import com.bridatra.touiteur.stream.StreamLifecycleListener;
import com.bridatra.touiteur.stream.TouitListener;
import com.bridatra.touiteur.stream.TwitterStream;
import com.bridatra.touiteur.log.TouiteurLog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages one stream per Twitter account
 */
public final class TwitterUserStreams implements
        StreamCallback<TwitterNetwork>,
        ListenerRegistry<TwitterNetwork>,
        AccountRegistry.AccountListener {

    /**
     * Created and cleared only by updateStreamsTask; null while streams are not wanted or not yet
     * started.
     */
    private static TwitterUserStreams instance;
    /**
     * Written by assertRunningStream or stopAllStreams and read by updateStreamsTask when it runs,
     * so each run acts on whatever value was set last.
     */
    private static final AtomicBoolean userStreamNeeded = new AtomicBoolean();

    /**
     * list of listeners registered to get tweets
     */
    private final CopyOnWriteArrayList<WeakReference<TouitListener<TwitterNetwork>>> updateListeners
            = new CopyOnWriteArrayList<>();

    /**
     * list of streams managed by this instance
     */
    private final Map<TwitterAccount, TwitterStream> streams = new ConcurrentHashMap<>();
    /**
     * Per-type count of loading tasks, kept in step with StreamManager.loadingCounts through
     * beginLoading and endLoading; a positive value makes startListening push that type onto newly
     * created streams.
     */
    private final ArrayMap<Integer, Integer> loadingCounts = new ArrayMap<>(3);

    /**
     * Aggregate connected flag recomputed by onStreamStateChanged; notifications go out only when
     * it flips.
     */
    private final AtomicBoolean streamAlive = new AtomicBoolean();

    /**
     * Attach itself on {@link AccountRegistry} and {@link StreamManager}
     */
    private TwitterUserStreams() {
        // Field initializers have already run here, so the streams map and counts exist when
        // attach replays the manager's loading counts through beginLoading.
        AccountRegistry.getInstance().addListener(this);
        StreamManager.getInstance().attach(this);
        // Registered before any account stream exists; startListening later copies it onto each
        // new stream.
        addListener(notifier);
    }

    /**
     * Notifies the streamed touits (held here: the listeners are held weakly)
     */
    private static final StreamNotifier notifier = new StreamNotifier();

    /**
     * Start listening for an account.
     *
     * @return {@code true} if a new stream actually starts, {@code false} if
     * the stream was already connected before this call
     */
    @SuppressWarnings("unchecked")
    private boolean startListening(TwitterAccount track) {
        // An existing stream is reused. A new one first receives database work for each type with
        // an active count and every listener still alive, so it joins mid-load in the same state
        // as the others.
        TwitterStream stream = streams.get(track);
        if (stream == null) {
            stream = new TwitterStream(track, this);
            streams.put(track, stream);

            for (Map.Entry<Integer, Integer> dbEntry : loadingCounts.entrySet()) {
                if (dbEntry.getValue() > 0)
                    stream.pushDatabaseWork(dbEntry.getKey());
            }

            for (WeakReference<TouitListener<TwitterNetwork>> listener : updateListeners) {
                if (listener.get() != null) {
                    stream.addListener(listener.get());
                }
            }
        }

        if (TouiteurLog.stream != null)
            TouiteurLog.stream.d(stream.socialStream + " startListening isStreamStarted:" + stream.socialStream.isStreamStarted() + " connected:" + stream.socialStream.isConnected());

        // Returns true whenever connect is called, including for an existing stream that is not
        // connected, which makes updateStreamsTask report STREAM_CONNECTING.
        if (stream.socialStream.isConnected()) {
            return false;
        } else {
            stream.socialStream.connect();
            return true;
        }
    }

    /**
     * Stop listening an account.
     *
     * @return {@code false} if no account was given, {@code true} otherwise
     */
    @SuppressWarnings("unchecked")
    private boolean removeAccount(TwitterAccount accountToRemove) {
        if (TouiteurLog.stream != null)
            TouiteurLog.stream.i("removeListeningAccount " + accountToRemove + " from " + this);
        // Any non-null account yields true, even one that had no stream.
        if (accountToRemove == null)
            return false;

        TwitterStream existing = streams.remove(accountToRemove);
        if (existing != null) {
            if (TouiteurLog.stream != null)
                TouiteurLog.stream.d(existing.socialStream + " stopListening isStreamStarted:" + existing.socialStream.isStreamStarted());
            // Disconnects the stream, drops its listeners and pops, with false, each database work
            // type whose count is still positive, balancing the pushes it received.
            existing.socialStream.disconnect();
            existing.listeners.clear();

            for (Map.Entry<Integer, Integer> dbEntry : loadingCounts.entrySet()) {
                if (dbEntry.getValue() > 0)
                    existing.popDatabaseWork(dbEntry.getKey(), false);
            }
        }

        return true;
    }

    @Override
    public boolean isConnected() {
        return streamAlive.get();
    }

    @Override
    public void addListener(TouitListener<TwitterNetwork> listener) {
        synchronized (streams) {
            // Iterating a CopyOnWriteArrayList walks a snapshot, so removing cleared references
            // inside the loop is allowed. A listener already present returns early and is not
            // added to the streams a second time.
            for (WeakReference<TouitListener<TwitterNetwork>> updateListener : updateListeners) {
                if (updateListener.get() == null)
                    updateListeners.remove(updateListener);
                else if (updateListener.get() == listener)
                    return;
            }

            // The wrapper is held in a list of WeakReference, so the caller must keep its own
            // strong reference for the listener to keep receiving touits.
            updateListeners.add(new CounterListenerRef<>(listener));
            if (TouiteurLog.stream != null)
                TouiteurLog.stream.v("addUpdateTweetListener " + listener);

            for (Map.Entry<TwitterAccount, TwitterStream> stream : streams.entrySet()) {
                stream.getValue().addListener(listener);
            }
        }
    }

    @Override
    public void removeListener(TouitListener<TwitterNetwork> listener) {
        synchronized (streams) {
            // Taken off every stream first, then from the list while cleared references are
            // pruned; removed reports whether the listener was found.
            for (Map.Entry<TwitterAccount, TwitterStream> stream : streams.entrySet()) {
                stream.getValue().removeListener(listener);
            }

            boolean removed = false;
            for (WeakReference<TouitListener<TwitterNetwork>> updateListener : updateListeners) {
                if (updateListener.get() == null)
                    updateListeners.remove(updateListener);
                else if (updateListener.get() == listener)
                    removed = updateListeners.remove(updateListener);
            }
            if (TouiteurLog.stream != null)
                TouiteurLog.stream.v("removeUpdateTweetListener " + listener + " removed:" + removed + " remains:" + updateListeners);
        }
    }

    @Override
    public void onAccountsChanged(boolean invalidate) {
        // The account list is read outside the lock, then every stream whose account is gone is
        // removed; ConcurrentHashMap iteration tolerates removal during the loop. Starting streams
        // for new accounts is left to updateStreamsTask, posted afterwards.
        List<TwitterAccount> currentAccounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
        synchronized (streams) {
            if (TouiteurLog.stream != null)
                TouiteurLog.stream.i("validatedAccountCountChanged");
            for (TwitterAccount streamAccount : streams.keySet()) {
                if (!currentAccounts.contains(streamAccount)) {
                    removeAccount(streamAccount);
                }
            }
        }

        if (TouiteurLog.stream != null)
            TouiteurLog.stream.v("validatedAccountCountChanged update Streams");
        Touiteur.uiHandler.runOnUiThread(updateStreamsTask);
    }

    @Override
    public void onAccountRemoving() {
    }

    @Override
    public void onStreamStateChanged() {
        final boolean live;
        synchronized (streams) {
            int disconnectedStream = 0;
            for (Map.Entry<TwitterAccount, TwitterStream> e : streams.entrySet()) {
                if (!e.getValue().connected)
                    ++disconnectedStream;
            }
            // Live means at least one stream is connected. With 3 streams and 2 disconnected, 2 !=
            // 3 gives true; with no streams, 0 == 0 gives false.
            live = disconnectedStream != streams.size();
        }

        final boolean previousState = streamAlive.getAndSet(live);
        // Only a flip notifies StreamManager and logs the analytics event. Losing every connection
        // reports STREAM_CONNECTING; OFFLINE is set only by the detach in release.
        if (previousState != live) { // state change
            if (TouiteurLog.stream != null) TouiteurLog.stream.d("connected changed to " + live + " " + this);
            if (ColumnLog.column != null) ColumnLog.column.d("connected changed to " + live + " " + this);
            StreamManager.getInstance().notifyStreamState(
                    this, live ? StreamStatus.STREAM_ONLINE : StreamStatus.STREAM_CONNECTING);
            AnalyticsManager.getInstance().logSimpleEvent("streaming/connect", live ? "connect" : "disconnect");
        }
    }

    /**
     * Called from StreamManager while it holds its own lock. Only the 0 to 1 transition pushes
     * database work onto the existing streams, since streams created later get it in
     * startListening.
     */
    final void beginLoading(int loadingType) {
        synchronized (streams) {
            int current = loadingCounts.get(loadingType) == null ? 0 : loadingCounts.get(loadingType);
            current = current + 1;
            // The increment can go negative only on int overflow.
            if (current < 0)
                throw new IllegalStateException("invalid running count on " + loadingType);

            loadingCounts.put(loadingType, current);

            if (current == 1) {
                // first loading task of this type
                for (Map.Entry<TwitterAccount, TwitterStream> istream : streams.entrySet()) {
                    istream.getValue().pushDatabaseWork(loadingType);
                }
            }
        }
    }

    final void endLoading(int loadingType) {
        synchronized (streams) {
            // A type that was never begun fails here; a stored 0 fails at the next check instead,
            // with counter -1.
            if (loadingCounts.get(loadingType) == null)
                throw new IllegalStateException("trying to pop running database work that never started on " + loadingType);

            final int counter = loadingCounts.get(loadingType) - 1;
            if (counter < 0)
                throw new IllegalStateException("invalid running count on " + loadingType + " counter:" + counter + " streams:" + streams);

            loadingCounts.put(loadingType, counter);

            // Only the drop to zero pops the work, with true, on every remaining stream: going
            // from 2 to 1 pops nothing, and going from 1 to 0 pops on each stream.
            if (counter == 0) {
                // last loading task is over
                for (Map.Entry<TwitterAccount, TwitterStream> istream : streams.entrySet()) {
                    istream.getValue().popDatabaseWork(loadingType, true);
                }
            }
        }
    }

    /**
     * The only place where instance is created or cleared; it is posted each time the wish changes
     * or the accounts change.
     */
    private static final Runnable updateStreamsTask = new Runnable() {
        @Override
        public void run() {
            if (TouiteurLog.stream != null)
                TouiteurLog.stream.d("run user streams needed:" + userStreamNeeded + " instance:" + instance);

            if (userStreamNeeded.get()) {
                if (instance == null)
                    instance = new TwitterUserStreams();

                boolean changed = false;
                final List<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
                if (accounts.isEmpty()) {
                    if (TouiteurLog.stream != null)
                        TouiteurLog.stream.i("no valid accounts to start " + instance);
                } else {
                    if (TouiteurLog.stream != null)
                        TouiteurLog.stream.v("loadAllAccounts for " + accounts);
                }

                synchronized (instance.streams) {
                    for (TwitterAccount account : accounts) {
                        // Unauthorized accounts lose any stream they had. Authorized ones are
                        // started or reconnected, and changed records whether any connect was
                        // issued.
                        if (!account.isAccountAuthorized()) {
                            if (TouiteurLog.stream != null)
                                TouiteurLog.stream.v(" account not authorized:" + account);
                            instance.removeAccount(account);
                            continue;
                        }
                        if (TouiteurLog.stream != null)
                            TouiteurLog.stream.v(" stream listen for account:" + account);
                        changed |= instance.startListening(account);
                    }
                }

                if (changed) {
                    if (TouiteurLog.stream != null)
                        TouiteurLog.stream.d("added some streams " + instance);
                    if (ColumnLog.column != null)
                        ColumnLog.column.d("added some streams " + instance);
                    // Any connect issued in this run moves the manager to STREAM_CONNECTING.
                    StreamManager.getInstance().notifyStreamState(instance, StreamStatus.STREAM_CONNECTING);
                } else {
                    if (TouiteurLog.stream != null)
                        TouiteurLog.stream.v("no new stream needed " + instance);
                }
            } else if (instance != null) {
                // Release runs before the field is cleared, and its detach compares this object
                // with manager.currentStream.
                instance.release();
                instance = null;
            }
        }
    };

    public static void assertRunningStream() {
        if (TouiteurLog.stream != null)
            TouiteurLog.stream.v("startAccountsListening was:" + userStreamNeeded + " instance:" + instance);
        // Only sets the wish and posts the task; the streams change when the task runs.
        userStreamNeeded.set(true);
        Touiteur.uiHandler.runOnUiThread(updateStreamsTask);
    }

    public static void stopAllStreams() {
        if (TouiteurLog.stream != null)
            TouiteurLog.stream.v("stopAccountsListening was:" + userStreamNeeded + " instance:" + instance);
        userStreamNeeded.set(false);
        Touiteur.uiHandler.runOnUiThread(updateStreamsTask);
    }

    /**
     * Stops all streams, then detaches from {@link StreamManager} and {@link AccountRegistry}
     */
    private void release() {
        if (TouiteurLog.stream != null) TouiteurLog.stream.v("release TwitterUserStreams");
        // Stream removal happens under this lock, which is let go before the manager's lock is
        // taken. That keeps the manager-then-streams order used by attach and onStatus.
        synchronized (streams) {
            for (TwitterAccount account : streams.keySet()) {
                removeAccount(account);
            }
        }

        // With no streams left this computes false, so an instance that was live notifies the
        // manager once before detaching.
        onStreamStateChanged(); // update the connected state

        // detach from the StreamManager, balancing the loading counts pushed on attach
        StreamManager manager = StreamManager.getInstance();
        if (TouiteurLog.stream != null) TouiteurLog.stream.i("detach " + this + " state was:" + manager.state);

        synchronized (manager.lifecycleListeners) {
            if (this != manager.currentStream) {
                if (TouiteurLog.stream != null)
                    TouiteurLog.stream.w("detaching a StreamManager not attached");
            } else {
                for (StreamLifecycleListener<TwitterNetwork> listener : manager.lifecycleListeners) {
                    listener.onDetached(this);
                }
                // Calls endLoading once per count the manager holds, reversing the replay made by
                // attach. The streams map is already empty, so reaching zero pops nothing more.
                if (manager.currentStream instanceof TwitterUserStreams) {
                    TwitterUserStreams casted = (TwitterUserStreams) manager.currentStream;
                    // loading type 1: tweets
                    Integer tasksCount = manager.loadingCounts.get(1);
                    for (int activeTasks = 0; tasksCount != null && activeTasks < tasksCount; ++activeTasks) {
                        if (TouiteurLog.stream != null)
                            TouiteurLog.stream.v("detach has loading tweets");
                        casted.endLoading(1);
                    }

                    // loading type 2: mentions
                    tasksCount = manager.loadingCounts.get(2);
                    for (int activeTasks = 0; tasksCount != null && activeTasks < tasksCount; ++activeTasks) {
                        if (TouiteurLog.stream != null)
                            TouiteurLog.stream.v("detach has loading mentions");
                        casted.endLoading(2);
                    }

                    // loading type 3: direct messages
                    tasksCount = manager.loadingCounts.get(3);
                    for (int activeTasks = 0; tasksCount != null && activeTasks < tasksCount; ++activeTasks) {
                        if (TouiteurLog.stream != null)
                            TouiteurLog.stream.v("detach has loading dms");
                        casted.endLoading(3);
                    }
                }
                // Cleared only when this instance is the attached one; otherwise the manager is
                // left untouched.
                manager.currentStream = null;
                manager.state = StreamStatus.OFFLINE;
            }
        }

        // From here on, account changes no longer reach this instance; a new instance registers
        // again in its constructor.
        AccountRegistry.getInstance().removeListener(this);
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, buf);
        // streamAlive is printed as its boolean value.
        buf //
                .append(" connected:").append(streamAlive) //
                .append('}');
        return buf.toString();
    }
}
