/*
 * Keeps one account stream running for each authorized Twitter account and presents them as a
 * single StreamsManager. The static start/stop calls set a flag and post updateStreams to the UI
 * thread, which creates the instance and loads streams, or releases the instance and drops it. The
 * instance registers with AccountRegistry and UserTwitterStreamManager. It copies its data
 * listeners and per-type database-work counts onto each account stream, including streams created
 * later, and folds each stream's connection state into one flag reported to
 * UserTwitterStreamManager. Compound updates lock on streamsByAccount.
 */
package com.bridatra.touiteur.stream.twitter;

import static com.bridatra.touiteur.Touiteur.uiHandler;
import static com.bridatra.touiteur.columns.TitleWithCounter.COUNTER_LOG;
import static com.galdenix.twitter.stream.AbstractTwitterStream.LOGGER;

import android.support.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.core.util.DebugUtils;

import com.bridatra.socialapi.NamedWeakReference;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.StreamStatus;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.stats.StatsManager;
import com.bridatra.touiteur.stream.AbstractStreamHandler;
import com.bridatra.touiteur.stream.StreamConnectedListener;
import com.bridatra.touiteur.stream.StreamDataListener;
import com.bridatra.touiteur.stream.StreamsManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class TwitterUserStreams implements AccountRegistry.AccountListener, StreamConnectedListener<TwitterNetwork>, StreamsManager<TwitterNetwork> {

    /**
     * Created and cleared only inside updateStreams, which is always posted to the UI thread.
     */
    private static TwitterUserStreams instance;

    /**
     * Desired state. It can be flipped from any thread, and updateStreams reads its latest value
     * when it runs.
     */
    private static final AtomicBoolean accountsListening = new AtomicBoolean();

    /**
     * Reconciles the instance with the flag. Running it repeatedly is harmless, because
     * loadAccountStreams creates streams only for accounts that have none and restarts only
     * unconnected ones.
     */
    private static final Runnable updateStreams = new Runnable() {
        @Override
        public void run() {
            if (LOGGER!=null) LOGGER.d("run user streams needed:"+accountsListening+" instance:"+instance);

            if (accountsListening.get()) {
                if (instance==null) {
                    instance = new TwitterUserStreams();
                }
                instance.loadAccountStreams();
            } else if (instance!=null) {
                instance.release();
                instance = null;
            }
        }
    };

    public static void startAccountsListening() {
        if (LOGGER !=null) LOGGER.v("startAccountsListening was:"+ accountsListening+" instance:"+ instance);

        accountsListening.set(true);
        // Posting instead of running directly means calls from any thread end up on the UI thread,
        // and each posted run reads the flag as it is at that moment.
        uiHandler.runOnUiThread(updateStreams);
    }

    public static void stopAccountsListening() {
        if (LOGGER !=null) LOGGER.v("stopAccountsListening was:"+ accountsListening+" instance:"+ instance);

        accountsListening.set(false);
        uiHandler.runOnUiThread(updateStreams);
    }

    private final CopyOnWriteArrayList<WeakReference<StreamDataListener<TwitterNetwork>>> dataListeners = new CopyOnWriteArrayList<>();
    /**
     * ConcurrentHashMap for lookups, and also the lock object for compound updates, runningCounts
     * and listener propagation.
     */
    private final Map<TwitterAccount, TwitterAccountStream> streamsByAccount = new ConcurrentHashMap<>();

    /**
     * Count of outstanding database work per stream type, guarded by the streamsByAccount lock;
     * entries drop to 0 rather than being removed.
     */
    private final ArrayMap<Integer, Integer> runningCounts = new ArrayMap<>(3);

    /**
     * True when at least one account stream is connected.
     */
    private final AtomicBoolean connected = new AtomicBoolean();

    /**
     * Both registrations are undone in release.
     */
    private TwitterUserStreams() {
        AccountRegistry.getInstance().addListener(this);
        UserTwitterStreamManager.getInstance().attachStreamManager(this);
    }

    private void release() {
        if (LOGGER!=null) LOGGER.v("release TwitterUserStreams");

        synchronized (streamsByAccount) {
            // ConcurrentHashMap iteration is weakly consistent, so stopAccountStream can remove
            // entries during this loop without a ConcurrentModificationException.
            for (TwitterAccount account : streamsByAccount.keySet()) {
                stopAccountStream(account);
            }
        }
        // With every stream removed the map is empty, so the recomputed status is false and a drop
        // from connected is reported as STREAM_CONNECTING.
        onConnectionChanged(null, false);

        UserTwitterStreamManager.getInstance().detachStreamManager(this);
        AccountRegistry.getInstance().removeListener(this);
    }

    private void loadAccountStreams() {
        List<TwitterAccount> validAccounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
        if (validAccounts.isEmpty()) {
            if (LOGGER!=null) LOGGER.i("no valid accounts to start "+this);
        } else if (LOGGER!=null) {
            LOGGER.v("loadAllAccounts for "+validAccounts);
        }

        boolean needsStart = false;

        synchronized (streamsByAccount) {
            for (TwitterAccount account : validAccounts) {
                // Accounts that are present but not authorized have any existing stream stopped.
                if (!account.isAccountAuthorized()) {
                    if (LOGGER!=null) LOGGER.v(" account not authorized:"+account);
                    stopAccountStream(account);
                } else {
                    if (LOGGER!=null) LOGGER.v(" stream listen for account:"+account);
                    // The call sits before || so it runs for every account; written the other way
                    // round, short-circuiting would skip starting streams once needsStart became
                    // true.
                    needsStart = startAccountStream(account) || needsStart;
                }
            }
        }

        if (needsStart) {
            if (LOGGER!=null) LOGGER.d("added some streams "+this);
            if (COUNTER_LOG!=null) COUNTER_LOG.d("added some streams "+this);
            // some of the streams have just been started, we're trying to connect
            UserTwitterStreamManager.getInstance().notifyStreamState(this, StreamStatus.STREAM_CONNECTING);
        } else if (LOGGER!=null) {
            LOGGER.v("no new stream needed "+this);
        }
    }

    /**
     * A new stream is first given the database work already pushed (count above 0) and the
     * listeners already registered, so it is in step with the existing streams. The result comes
     * from startListening, so an existing connected stream yields false.
     */
    private boolean startAccountStream(@NonNull TwitterAccount account) {
        TwitterAccountStream accountStream = streamsByAccount.get(account);
        if (accountStream==null) {
            accountStream = new TwitterAccountStream(account, this);
            streamsByAccount.put(account, accountStream);
            for (Map.Entry<Integer, Integer> dbWork : runningCounts.entrySet()) {
                if (dbWork.getValue()>0) {
                    accountStream.pushPendingDatabaseWork(dbWork.getKey());
                }
            }
            for (WeakReference<StreamDataListener<TwitterNetwork>> dataListener : dataListeners) {
                if (dataListener.get()!=null) {
                    accountStream.addStreamDataListener(dataListener.get());
                }
            }
        }
        return accountStream.startListening();
    }

    /**
     * Pops outstanding database work with notify=false to balance the pushes the stream received.
     * Returns true for any non-null account, whether or not a stream existed. Callers hold the
     * streamsByAccount lock, which guards runningCounts.
     */
    private boolean stopAccountStream(TwitterAccount account) {
        if (LOGGER!=null) LOGGER.i("removeListeningAccount "+account+" from "+this);

        if (account==null) return false;

        TwitterAccountStream accountStream = streamsByAccount.remove(account);
        if (accountStream !=null) {
            accountStream.stopListening();
            for (Map.Entry<Integer, Integer> dbWork : runningCounts.entrySet()) {
                if (dbWork.getValue()>0) {
                    accountStream.popPendingDatabaseWork(dbWork.getKey(), false);
                }
            }
        }

        return true;
    }

    @Override
    public boolean isConnected() {
        return this.connected.get();
    }

    /**
     * Adds the listener to this list and to every current stream; streams created later receive it
     * in startAccountStream.
     */
    @Override
    public void addStreamDataListener(StreamDataListener<TwitterNetwork> listener) {
        synchronized (streamsByAccount) {
            for (WeakReference listeners : dataListeners) {
                if (listeners.get() == null) {
                    dataListeners.remove(listeners);
                } else if (listeners.get() == listener) {
                    return;
                }
            }
            dataListeners.add(new NamedWeakReference<StreamDataListener<TwitterNetwork>>(listener));

            if (LOGGER != null) LOGGER.v("addUpdateTweetListener " + listener);

            for (Map.Entry<TwitterAccount, TwitterAccountStream> streams : streamsByAccount.entrySet()) {
                streams.getValue().addStreamDataListener(listener);
            }
        }
    }

    /**
     * Streams are updated before this list, and the removed flag is used only for logging.
     */
    @Override
    public void delStreamDataListener(StreamDataListener<TwitterNetwork> listener) {
        // when a listener leaves, inform all the streams
        synchronized (streamsByAccount) {
            for (Map.Entry<TwitterAccount, TwitterAccountStream> streams : streamsByAccount.entrySet()) {
                streams.getValue().delStreamDataListener(listener);
            }
            boolean removed = false;
            for (WeakReference listeners : dataListeners) {
                if (listeners.get() == null) {
                    dataListeners.remove(listeners);
                } else if (listeners.get() == listener) {
                    removed = dataListeners.remove(listeners);
                }
            }

            if (LOGGER!=null) LOGGER.v("removeUpdateTweetListener " + listener + " removed:" + removed + " remains:" + dataListeners);
        }
    }

    /**
     * Stream membership follows validatedAccountCountChanged only.
     */
    @Override
    public void accountCountChanged(boolean forManual) {
    }

    /**
     * Stops streams for accounts that are no longer valid, then posts updateStreams, which starts
     * streams for newly valid accounts or releases everything if listening has been stopped.
     */
    @Override
    public void validatedAccountCountChanged(boolean forVerify) {
        List<TwitterAccount> validAccounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);

        synchronized (this.streamsByAccount) {
            if (LOGGER!=null) LOGGER.i("validatedAccountCountChanged");

            for (TwitterAccount account : streamsByAccount.keySet()) {
                if (!validAccounts.contains(account)) {
                    stopAccountStream(account);
                }
            }
        }

        if (LOGGER!=null) LOGGER.v("validatedAccountCountChanged update Streams");

        uiHandler.runOnUiThread(updateStreams);
    }

    /**
     * Both arguments are ignored and the status is recomputed from all streams. Example: 3 streams
     * with 2 disconnected gives 2 != 3, so connected; with no streams, 0 == 0 gives disconnected.
     */
    @Override
    public void onConnectionChanged(AbstractStreamHandler<TwitterNetwork> ignoredSource, boolean ignored) {
        // connected as soon as at least one stream is connected

        final boolean connectedStatus;

        synchronized (this.streamsByAccount) {
            int disconnected = 0;
            for (Map.Entry<TwitterAccount, TwitterAccountStream> streams : this.streamsByAccount.entrySet()) {
                if (!streams.getValue().isConnected()) {
                    disconnected++;
                }
            }
            connectedStatus = disconnected != this.streamsByAccount.size();
        }

        // getAndSet compares and stores in one step, so only an actual flip of the aggregate
        // status is reported and logged.
        if (this.connected.getAndSet(connectedStatus)!=connectedStatus) {
            // only notify when the global status changes
            if (LOGGER!=null) LOGGER.d("connected changed to "+connectedStatus+" "+this);
            if (COUNTER_LOG!=null) COUNTER_LOG.d("connected changed to "+connectedStatus+" "+this);
            UserTwitterStreamManager.getInstance().notifyStreamState(this, connectedStatus ? StreamStatus.STREAM_ONLINE : StreamStatus.STREAM_CONNECTING);

            StatsManager.getInstance().logEvent("streaming/connect", connectedStatus ? "connect" : "disconnect");
        }
    }

    /**
     * Only the 0 to 1 transition forwards a push to the streams. Example: two pushes for type 2
     * set the count to 1, then 2, and only the first reaches the streams. Incrementing past
     * Integer.MAX_VALUE wraps to a negative count and throws.
     */
    void pushDatabaseWork(int streamType) {
        synchronized (streamsByAccount) {
            int currentCount = runningCounts.get(streamType)==null ? 0 : runningCounts.get(streamType);
            if (++currentCount<0) {
                throw new IllegalStateException("invalid running count on "+streamType);
            }
            runningCounts.put(streamType, currentCount);
            if (currentCount==1) {
                for (Map.Entry<TwitterAccount, TwitterAccountStream> streams : streamsByAccount.entrySet()) {
                    streams.getValue().pushPendingDatabaseWork(streamType);
                }
            }
        }
    }

    /**
     * Throws for a type never pushed and for a count that would drop below zero. Only the 1 to 0
     * transition forwards the pop to every stream with notify=true.
     */
    void popDatabaseWork(int streamType) {
        synchronized (streamsByAccount) {
            if (runningCounts.get(streamType)==null) {
                throw new IllegalStateException("trying to pop running database work that never started on "+streamType);
            }
            int currentCount = runningCounts.get(streamType)-1;
            if (currentCount<0) {
                throw new IllegalStateException("invalid running count on "+streamType+" counter:"+currentCount+" streams:"+streamsByAccount);
            }
            runningCounts.put(streamType, currentCount);
            if (currentCount==0) {
                for (Map.Entry<TwitterAccount, TwitterAccountStream> streams : streamsByAccount.entrySet()) {
                    streams.getValue().popPendingDatabaseWork(streamType, true);
                }
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, result);
        // Shows the aggregate connected flag, which is what the log lines in this class print when
        // they include this instance.
        result.append(" connected:").append(connected).append('}');
        return result.toString();
    }

}
