package com.bridatra.touiteur;

import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.peers.Peer;
import com.bridatra.touiteur.peers.PeerDatabase;
import com.bridatra.touiteur.peers.PeerValue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the peers {@link PeerCache} hands over into the peer table, one after the other on a
 * background thread, so the callers never wait on the database.
 */
public final class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    /**
     * One thread runs the writes in the order they were submitted, so two writes for the same peer
     * never overlap and the later one lands last.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    private TaskExecutor() {
    }

    /**
     * Stores a peer, updating the stored row when {@code exists} is set, otherwise adding it.
     * A null flag keeps what the stored peer had.
     */
    public void submit(final String screenName, final Class<?> networkClass, final long fresh, final Peer peer,
                       final Long userId, final String pic, final String displayName, final boolean exists,
                       final PeerDatabase helper, final Boolean protectedAccount, final Boolean verified, final long updateTime) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starting from the stored peer keeps the fields that a null userId,
                    // protectedAccount or verified below leave unchanged.
                    PeerValue.PeerBuilder b = peer != null ? new PeerValue.PeerBuilder(peer) : new PeerValue.PeerBuilder();
                    b.screen = screenName;
                    b.network = PeerCache.getNetworkType(networkClass);
                    b.fresh = fresh;
                    b.avatar = pic;
                    b.name = displayName;
                    if (userId != null)
                        b.userId = userId;
                    if (protectedAccount != null)
                        b.protectedAccount = protectedAccount;
                    if (verified != null)
                        b.verified = verified;
                    b.updateTime = updateTime;
                    PeerValue value = b.build();
                    // With exists set, a false result from saveItem falls back to addItem, so the
                    // peer is stored either way.
                    if (!exists || !helper.saveItem(value))
                        helper.addItem(value);
                } catch (Throwable e) {
                    // A failed write is logged and dropped; the writes submitted after it still
                    // run.
                    PlumeLog.logError(TaskExecutor.class, "failed to store peer " + screenName, e);
                }
            }
        });
    }
}
