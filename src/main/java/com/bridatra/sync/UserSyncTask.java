package com.bridatra.sync;

import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.peers.NetworkType;
import com.bridatra.touiteur.peers.Peer;
import com.bridatra.touiteur.peers.PeerCursor;
import com.bridatra.touiteur.peers.PeerDatabase;
import com.bridatra.touiteur.peers.PeerQuery;
import com.bridatra.touiteur.peers.PeerValue;
import com.bridatra.touiteur.peers.PeersContract;

import java.util.concurrent.Callable;

/**
 * Builds a peer record from the given fields and writes it to the store, unless the stored copy is
 * already newer than staleAfter. Returns null in every case.
 */
public final class UserSyncTask implements Callable<Object> {

    private String screenName;
    private Class<? extends Object> networkClass;
    private long userId;
    private Peer cachedAccount;
    private String name;
    private String lowerName;
    private boolean foundInDb;
    private PeerDatabase store;
    long timestamp;
    private final Boolean alwaysRefresh;
    private final Boolean notifyEnabled;
    private final long staleAfter;

    public UserSyncTask(String screenName, Class<? extends Object> networkClass, long userId, Peer cachedAccount, String name, String lowerName,
                        long timestamp, boolean foundInDb, PeerDatabase store, Boolean alwaysRefresh, Boolean notifyEnabled, long staleAfter) {
        this.screenName = screenName;
        this.networkClass = networkClass;
        this.userId = userId;
        this.cachedAccount = cachedAccount;
        this.name = name;
        this.lowerName = lowerName;
        this.foundInDb = foundInDb;
        this.store = store;
        this.timestamp = timestamp;
        this.alwaysRefresh = alwaysRefresh;
        this.notifyEnabled = notifyEnabled;
        this.staleAfter = staleAfter;
    }

    /**
     * Looks the screen name up on this task's network and marks foundInDb when a row exists. Any
     * query failure is swallowed and reported as "not found" (null).
     */
    private Peer findCachedUser(String screenName) {
        PeerCursor c = null;
        Peer cachedAccount = null;
        Peer cachedAccount2;
        try {
            NetworkType network = toNetworkType(networkClass);
            PeerQuery query = new PeerQuery().whereNetworkIn(network).and().whereScreenIn(screenName);
            // The "1" limits the query to a single row, so only the first match is ever read.
            c = (PeerCursor) store.query(PeersContract.COLUMNS, query, null, "1");
            if (c.moveToFirst()) {
                cachedAccount2 = store.peerFactory.fromCursor(c);
                this.foundInDb = true;
                cachedAccount = cachedAccount2;
            }
            cachedAccount2 = cachedAccount;
            return cachedAccount2;
        } catch (Exception e) {
            return cachedAccount;
        } finally {
            // The cursor is closed on every path, including the swallowed exception.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Only the Twitter and Facebook network classes map to a type; any other class yields null,
     * which then lands in the query and in builder.network.
     */
    private static NetworkType toNetworkType(Class<? extends Object> networkClass) {
        if (networkClass == TwitterNetwork.class) {
            return NetworkType.TWITTER;
        } else if (networkClass == FacebookNetwork.class) {
            return NetworkType.FACEBOOK;
        }
        return null;
    }

    @Override
    public Object call() throws Exception {
        PeerValue.PeerBuilder builder = new PeerValue.PeerBuilder();
        builder.screenName = screenName;
        builder.lowerScreenName = screenName.toLowerCase();
        builder.network = toNetworkType(networkClass);

        // A userId of 0 means "unknown", so the id stored on the cached peer is kept instead of
        // being overwritten with 0.
        if (0L != userId) {
            builder.userId = userId;
        } else {
            if (cachedAccount != null && cachedAccount.getUserId() != null) {
                builder.userId = cachedAccount.getUserId();
            }
        }
        builder.avatar = name;
        builder.lowerName = lowerName;
        builder.timestamp = timestamp;
        builder.updateTime = staleAfter;
        builder.verified = notifyEnabled;
        builder.protectedAccount = alwaysRefresh;
        builder.updateTime = staleAfter;
        // A known database row is updated in place using its id. Otherwise the store is searched
        // by screen name, which replaces cachedAccount with the lookup result, possibly null.
        if (foundInDb && cachedAccount != null) {
            builder.dbId = cachedAccount.getId();
            PeerValue peerValue = builder.build();
            store.update(peerValue);
        } else {
            cachedAccount = findCachedUser(screenName);
        }
        // A stored update time greater than staleAfter ends the task before save. For example, a
        // stored time of 200 with staleAfter 150 skips the save.
        if (cachedAccount != null && cachedAccount.getUpdateTime() > staleAfter) {
            // the stored entry is newer than the given time
            return null;
        }
        // A timestamp of -1 means none was given, so the stored timestamp is carried over rather
        // than saving -1.
        if (cachedAccount != null && timestamp == -1L) {
            builder.timestamp = cachedAccount.getTimestamp();
        }
        PeerValue peerValue = builder.build();
        store.save(peerValue);
        return null;
    }
}
