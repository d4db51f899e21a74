/*
 * Keeps a local table of social-network peers keyed by network and screen name, and hands out
 * Twitter or Facebook User objects built from it. getUser reads the stored row, merges the
 * caller's name and avatar by the fresh timestamp, and writes back only when something changed.
 * When a synchronous caller has no avatar, getUser fetches one through AvatarFetchThread, either
 * inline or on a background thread. pendingFetches, guarded by lock, holds one fetch per peer key
 * so that concurrent callers wait on an existing fetch instead of starting another. runIdQuery
 * serves prefix or substring searches, and removeUser deletes through the asynchronous handler.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;
import androidx.collection.SimpleArrayMap;
import android.text.TextUtils;

import co.tophe.TopheException;

import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.socialapi.SocialNetwork;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.FacebookUser;
import com.bridatra.socialapi.facebook.UserFacebook;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.peertable.NetworkType;
import com.bridatra.touiteur.peertable.PeerTableColumns;
import com.bridatra.touiteur.peertable.PeerTableCursor;
import com.bridatra.touiteur.peertable.PeerTableImpl;
import com.bridatra.touiteur.peertable.PeerTableKey;
import com.bridatra.touiteur.peertable.PeerTableKeyImpl;
import com.bridatra.touiteur.peertable.PeerTableModel;
import com.bridatra.touiteur.peertable.PeerTableSelection;
import com.bridatra.touiteur.peertable.PeerTableSqliteDataSource;

import java.util.concurrent.locks.ReentrantLock;

import org.calrevio.asyncdb.AsynchronousDatabase;
import org.calrevio.asyncdb.adapter.UIHandler;
import org.calrevio.asyncdb.purge.DatabasePurgerMaxDate;

public final class DBPeers extends AsynchronousDatabase<PeerTableModel, Long> {
    /**
     * Built during class initialization, and the constructor fills the static dataSource. Because
     * dataSource has no initializer of its own, that value is not reset when its declaration is
     * reached.
     */
    public static final DBPeers instance = new DBPeers();

    public static DBPeers getInstance() {
        return instance;
    }

    private static PeerTableSqliteDataSource dataSource;

    private DBPeers() {
        super(getDataSource(Touiteur.appContext), "DBPeers", TouiteurLog.getLogger()); //$NON-NLS-1$
        // The purger is given the "fresh" column and the same data source that every query here
        // uses.
        setPurgeHandler(new DatabasePurgerMaxDate(4000, 10, "fresh",
                dataSource));
        asyncHandler = new AsyncHandler();
    }

    private final AsyncHandler asyncHandler;

    @NonNull
    public PeerTableSelection getSelection(NetworkType network, @NonNull String screen) {
        return new PeerTableSelection()
                .network(network)
                .and()
                .screen(screen);
    }

    /**
     * Lazily creates the shared data source, which the constructor calls before any instance
     * method reads the static field.
     */
    private static PeerTableSqliteDataSource getDataSource(Context context) {
        if (dataSource == null) {
            dataSource = new PeerTableSqliteDataSource(context);
        }
        return dataSource;
    }

    @Override
    public ContentValues getValuesFromData(PeerTableModel data, boolean partialData) throws java.lang.RuntimeException {
        return DBPeers.dataSource.getDatabaseModelHandler().serializer.getContentValuesFromData(data, partialData);
    }

    /**
     * Any class other than Twitter or Facebook maps to null, and that null is passed on as is to
     * selections and builders.
     */
    private static NetworkType toNetworkType(Class<? extends SocialNetwork> networkClass) {
        if (networkClass == TwitterNetwork.class)
            return NetworkType.TWITTER;
        else if (networkClass == FacebookNetwork.class)
            return NetworkType.FACEBOOK;
        return null;
    }

    /**
     * Looks up or stores a peer and returns a User with the merged name and avatar, as stored. A
     * non-empty stored name or avatar is only replaced when freshDate is newer than the stored
     * fresh value, or nothing is stored.
     */
    @NonNull
    public <N extends SocialNetwork> User<N> getUser(@NonNull Class<N> networkClass, @NonNull String screen,
                                        String name, String id, String avatar, long freshDate, boolean synchronous) {
        // The screen name is the row key, so an empty one is rejected before any lookup.
        if (TextUtils.isEmpty(screen)) throw new IllegalAccessError("invalid screenName "+screen);

        if (id != null && networkClass != TwitterNetwork.class) throw new IllegalAccessError("Facebook user Id not supported");

        boolean rowExists = false;
        boolean update;
        boolean outdated;
        PeerTableModel model = null;

        PeerTableCursor cursor = null;
        try {
            PeerTableSelection selection = getSelection(toNetworkType(networkClass), screen);

            // Limit "1" reads at most one row, since peer_table declares (screen, network) unique.
            cursor = dataSource.query(PeerTableColumns.ALL_COLUMNS, selection,
                    null, null,
                    null, "1");
            if (cursor.moveToFirst()) {
                model = dataSource.getDatabaseModelHandler().cursorToItem(cursor);
                // A row that already exists selects update over insert further down.
                rowExists = true;
            }
        } catch (Exception e) {
            // a failed lookup is handled like an unknown peer
        } finally {
            if (cursor != null) cursor.close();
        }

        // update starts true only for a new peer. Each later merge step can only raise it, never
        // clear it.
        update = model == null;

        // A missing stored fresh counts as outdated, so the incoming value wins. Example: with
        // stored fresh 100, a freshDate of 200 gives true and a freshDate of 50 gives false.
        outdated = model == null || model.getFresh() == null || freshDate > model.getFresh();

        // With no row, the caller's avatar is taken. An empty stored avatar takes any caller
        // value, and a non-empty one is replaced only when the row is outdated and the caller
        // gives a non-empty value. Example: with stored "a" at fresh 100, caller "b" at 200 gives
        // "b" with update set, while at 50 it keeps "a".
        String newAvatar;
        if (model == null)
            newAvatar = avatar;
        else if (TextUtils.isEmpty(model.getAvatar())) {
            update |= !TextUtils.isEmpty(avatar);
            newAvatar = avatar;
        } else if (outdated && !TextUtils.isEmpty(avatar)) {
            update |= !TextUtils.equals(avatar, model.getAvatar());
            newAvatar = avatar;
        } else
            newAvatar = model.getAvatar();

        // A fetch is triggered only for a synchronous caller that still has no avatar.
        if (synchronous && TextUtils.isEmpty(newAvatar)) {

            // The builder serves as the map key, so two callers share a fetch only when their keys
            // compare equal in pendingFetches.
            PeerTableKeyImpl.Builder key = new PeerTableKeyImpl.Builder()
                    .setNetwork(toNetworkType(networkClass))
                    .setScreen(screen);

            lock.lock();
            try {
                AvatarFetchThread sync = this.pendingFetches.get(key);
                // A blocking fetch runs only off the UI thread and only once accounts are loaded.
                // Otherwise a background thread is started and this call returns without an
                // avatar.
                if (!UIHandler.isUIThread() && AccountRegistry.getInstance() != null && AccountRegistry.getInstance().isDataLoaded()) {
                    if (sync == null) {
                        // A null key marks an inline fetch: the thread neither stores nor
                        // deregisters itself, so this caller removes the entry and raises update
                        // to store the result.
                        sync = new AvatarFetchThread(null, networkClass, screen);
                        this.pendingFetches.put(key, sync);
                        // The lock is released while the network call runs, so other callers can
                        // find this entry and wait on it. The finally block takes the lock back so
                        // that the outer unlock stays balanced.
                        lock.unlock();
                        try {
                            sync.run();
                        } finally {
                            lock.lock();
                            this.pendingFetches.remove(key);
                        }
                        newAvatar = sync.avatarUrl;
                        update |= !TextUtils.isEmpty(newAvatar);
                    } else {
                        // Waits up to 5000 ms for a fetch that another caller registered, and
                        // update is not raised here. join returns at once for an inline fetch,
                        // which is never started as a thread, so the value read may still be
                        // empty.
                        lock.unlock();
                        try {
                            sync.join(5000);
                            newAvatar = sync.avatarUrl;
                        } catch (InterruptedException e) {
                        } finally {
                            lock.lock();
                        }
                    }
                } else {
                    if (sync == null) {
                        // A keyed thread stores its own result through getUser and removes itself
                        // from pendingFetches when it is done.
                        sync = new AvatarFetchThread(key, networkClass, screen);
                        this.pendingFetches.put(key, sync);
                        sync.start();
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        // The name follows the same merge rules as the avatar.
        String newName;
        if (model == null)
            newName = name;
        else if (TextUtils.isEmpty(model.getName())) {
            update |= !TextUtils.isEmpty(name);
            newName = name;
        } else if (outdated && !TextUtils.isEmpty(name)) {
            update |= !TextUtils.equals(name, model.getName());
            newName = name;
        } else
            newName = model.getName();

        // When update is false the row exists, so model is non-null here. A row without fresh is
        // still rewritten once the caller brings a non-zero date.
        if (update || (model.getFresh() == null && freshDate != 0)) {

            PeerTableImpl.Builder builder = new PeerTableImpl.Builder();

            builder.setScreen(screen);
            builder.setNetwork(toNetworkType(networkClass));

            // A freshDate of 0 means no date: the stored fresh is kept, or left unset for a new
            // row.
            if (0 != freshDate) {
                builder.setFresh(freshDate);
            } else if (model != null) {
                if (model.getFresh() != null)
                    builder.setFresh(model.getFresh());
            }

            builder.setAvatar(newAvatar);
            builder.setName(newName);

            // rowExists is set only after cursorToItem succeeds, so it matches model being
            // non-null and the row id is available.
            if (rowExists) {
                builder.setId(model.getId());
                dataSource.update(builder.build());
            } else {
                dataSource.insert(builder.build());
            }
        }

        // The returned User carries the merged values even when nothing was written.
        if (networkClass == TwitterNetwork.class)
            return (User<N>) new UserTwitter(screen, newName, newAvatar);
        else if (networkClass == FacebookNetwork.class)
            return (User<N>) new UserFacebook(screen, newName, newAvatar);

        return null;
    }

    public <N extends SocialNetwork> void removeUser(@NonNull User<N> user) {
        // Token 0 and the user are passed to the handler along with the selection text and
        // arguments.
        PeerTableSelection selection = getSelection(toNetworkType(user.getNetworkClass()), user.getScreenName());
        asyncHandler.startDelete(0, user, selection.sel(), selection.args());
    }

    public User<TwitterNetwork> getTwitterUser(String screenName, String name, String avatar, long freshDate, boolean synchronous) {
        return getUser(TwitterNetwork.class, screenName, name, null, avatar, freshDate, synchronous);
    }

    public User<FacebookNetwork> getFacebookUser(String screenName, String name, String avatar, long freshDate, boolean synchronous) {
        return getUser(FacebookNetwork.class, screenName, name, null, avatar, freshDate, synchronous);
    }

    /**
     * An empty constraint lists all peers, or those of one network. Strict mode matches screen
     * prefixes only, and otherwise either screen or name may contain the text. A null networkClass
     * drops the network filter.
     */
    public <N extends SocialNetwork> PeerTableCursor runIdQuery(Class<N> networkClass, boolean strict, String constraint) {
        PeerTableSelection selection = new PeerTableSelection();

        if (TextUtils.isEmpty(constraint)) {
            if (networkClass != null) selection.network(toNetworkType(networkClass));
        } else if (strict) {
            if (networkClass == null) selection.screenStartsWith(constraint);
            else selection.network(toNetworkType(networkClass)).and().screenStartsWith(constraint);
        } else {
            if (networkClass == null) selection.screenContains(constraint).or().nameContains(constraint);
            else selection
                    .network(toNetworkType(networkClass))
                    .and()
                    .openParen()
                    .screenContains(constraint)
                    .or()
                    .nameContains(constraint)
                    .closeParen();
        }

        // Rows come back ordered by screen ascending, with no limit.
        return dataSource.query(PeerTableColumns.ALL_COLUMNS, selection.sel(), selection.args(),
                null, null,
                "screen asc", null);
    }

    /**
     * Guards pendingFetches and is held only for map access, never across a network call.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Holds one entry per peer being fetched, so that concurrent callers wait on a fetch rather
     * than repeat it.
     */
    private final SimpleArrayMap<PeerTableKey, AvatarFetchThread> pendingFetches = new SimpleArrayMap<>();

    /**
     * Fetches a peer's avatar URL through the network's default account. With a key it runs as a
     * background thread and stores the result itself; with a null key, getUser runs it inline.
     */
    private class AvatarFetchThread extends Thread {
        private final PeerTableKey key;
        private final Class<? extends SocialNetwork> networkClass;
        private final String screenName;

        /**
         * Stays null when there is no default account or the request fails, since exceptions are
         * swallowed.
         */
        private String avatarUrl;

        AvatarFetchThread(PeerTableKey key, Class<? extends SocialNetwork> networkClass, String screenName) {
            super("avatarURL-" + screenName); //$NON-NLS-1$
            this.key = key;
            this.networkClass = networkClass;
            this.screenName = screenName;
        }

        @Override
        public void run() {
            if (networkClass == TwitterNetwork.class) {
                TwitterAccount twitter = (TwitterAccount) AccountRegistry.getInstance().getDefaultForNetwork(TwitterNetwork.class);
                if (twitter != null) {
                    try {
                        // Asks the Twitter client for the user by screen name and takes the first
                        // picture.
                        this.avatarUrl = twitter.getClient().showUser(new UserTwitter(screenName, null, null)).getPic(0);
                    } catch (TopheException e) {
                    }
                }
            } else if (networkClass == FacebookNetwork.class) {
                FacebookAccount facebook = (FacebookAccount) AccountRegistry.getInstance().getDefaultForNetwork(FacebookNetwork.class);
                if (facebook != null) {
                    try {
                        FacebookUser user = new FacebookUser();
                        // For Facebook the screen name is used as the user id.
                        user.id = screenName;
                        this.avatarUrl = facebook.client.getProfilePictureUrl(user);
                    } catch (Throwable e) {
                    }
                }
            }

            if (key != null) {
                if (!TextUtils.isEmpty(this.avatarUrl)) {
                    // Stores the fetched avatar with the server time as fresh. synchronous is
                    // false, so this call cannot start another fetch.
                    getUser(networkClass, screenName, null, null, avatarUrl,
                            OAuthConsumerTwitter.instance.getServerTime(), false);
                }

                // Only keyed, background fetches remove themselves; entries added by the inline
                // path are removed by the caller that ran them.
                lock.lock();
                try {
                    pendingFetches.remove(key);
                } finally {
                    lock.unlock();
                }
            }
        }
    }
}
