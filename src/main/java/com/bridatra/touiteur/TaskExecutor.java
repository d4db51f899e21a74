package com.bridatra.touiteur;

<<<<<<< HEAD
import com.bridatra.touiteur.log.PlumeLog;
=======
import com.bridatra.media.AsyncTaskExecutor;
>>>>>>> chainb
import com.bridatra.touiteur.peers.Peer;
import com.bridatra.touiteur.peers.PeerDatabase;
import com.bridatra.touiteur.peers.PeerValue;

<<<<<<< HEAD
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the peers {@link PeerCache} hands over into the peer table, one after the other on a
 * background thread, so the callers never wait on the database.
 */
public final class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }
=======
/**
 * Stores the peers seen by {@link PeerCache} in the background, one after the other.
 */
public final class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
>>>>>>> chainb

    private TaskExecutor() {
    }

<<<<<<< HEAD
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
                    if (!exists || !helper.saveItem(value))
                        helper.addItem(value);
                } catch (Throwable e) {
                    PlumeLog.logError(TaskExecutor.class, "failed to store peer " + screenName, e);
                }
=======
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
>>>>>>> chainb
            }
        });
    }
}
