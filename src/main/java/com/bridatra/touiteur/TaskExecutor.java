package com.bridatra.touiteur;

import com.bridatra.media.AsyncTaskExecutor;
import com.bridatra.touiteur.peers.Peer;
import com.bridatra.touiteur.peers.PeerDatabase;
import com.bridatra.touiteur.peers.PeerValue;

/**
 * Stores the peers seen by {@link PeerCache} in the background, one after the other.
 */
public final class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    /**
     * Queues the write of a peer: the stored row when {@code peer} is known or {@code inDatabase}, else a new row.
     */
    public void submit(final String screen, final Class<?> networkClass, final long fresh, final Peer peer,
                       final long userId, final String avatar, final String name, final boolean inDatabase,
                       final PeerDatabase db, final Boolean protectedAccount, final Boolean verified, final long updateTime) {
        AsyncTaskExecutor.serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                PeerValue.PeerBuilder b = peer != null ? new PeerValue.PeerBuilder(peer) : new PeerValue.PeerBuilder();
                b.screen = screen;
                b.screenLower = screen != null ? screen.toLowerCase() : null;
                b.network = PeerCache.getNetworkType(networkClass);
                b.fresh = fresh;
                b.avatar = avatar;
                b.name3 = name;
                if (userId != -1L) b.userId = userId;
                if (protectedAccount != null) b.protectedAccount = protectedAccount;
                if (verified != null) b.verified = verified;
                b.updateTime = updateTime;
                PeerValue value = b.build();
                if (!((peer != null || inDatabase) && db.saveItem(value)))
                    db.addItem(value);
            }
        });
    }
}
