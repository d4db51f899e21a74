/*
 * Keeps user profiles for two networks, keyed by network class and screen name, in a 2048-entry
 * in-memory LRU backed by a SQLite peer table reached through the static helper. fetchUser looks
 * in memory first, then reads one stored row, merges it with what the caller passed, and returns a
 * new user object. Row writes from the lookups are handed to TaskExecutor, while saveUser writes
 * synchronously. getUserById reads by numeric id and, when no recent row exists, asks the default
 * account's client, then saves and caches the result. The single instance is made in a static
 * initializer, which also creates the shared helper and the purge policy.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.text.TextUtils;

import androidx.collection.LruCache;

import co.tophe.HttpUriParameters;
import co.tophe.TopheException;
import co.tophe.UriParams;

import com.bridatra.socialapi.AbstractUser;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.FacebookUser;
import com.bridatra.socialapi.facebook.UserFacebook;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.peers.NetworkType;
import com.bridatra.touiteur.peers.Peer;
import com.bridatra.touiteur.peers.PeerCursor;
import com.bridatra.touiteur.peers.PeerDatabase;
import com.bridatra.touiteur.peers.PeerQuery;
import com.bridatra.touiteur.peers.PeerValue;
import com.bridatra.touiteur.peers.PeersContract;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.UserTwitterFull;

import android.text.TextUtils;
import org.calrevio.asyncdb.AsynchronousDatabase;
import org.calrevio.asyncdb.purge.DatabasePurgerMaxDate;

public final class PeerCache extends AsynchronousDatabase {

    /**
     * Callers pass this to runCallback, which runs it at once on the calling thread.
     */
    public interface Callback {
        public void run();
    }

    /**
     * Set once by initHelper and shared by the static query methods; the lookups also hand it to
     * every TaskExecutor submission.
     */
    public static PeerDatabase helper;
    public static final PeerCache INSTANCE;
    /**
     * LruCache's default size of one per entry caps this at 2048 users; the least recently used
     * one is evicted first.
     */
    private final LruCache<String, User> userCache = new LruCache<String, User>(2048);

    /**
     * Turns a Peer into column values through the helper's mapper; any other object type fails the
     * cast with a ClassCastException.
     */
    @Override
    public ContentValues getValuesFromData(Object peerData, boolean forUpdate) throws RuntimeException {
        return helper.itemHandler.mapper.toValues((Peer)peerData, forUpdate);
    }

    final AsyncHandler queryHandler = new AsyncHandler();

    private PeerCache() {
        // initHelper runs inside the super() argument because no statement may come before super,
        // so the static helper is set before the purge handler below reads it.
        super(initHelper(Touiteur.appContext), "DBPeers", PlumeLog.getLogger());
        // The purge policy is given the helper and the fresh column, the timestamp that the
        // lookups compare against now.
        this.setPurgeHandler(new DatabasePurgerMaxDate(4000, 10, "fresh", helper));
    }

    /**
     * Creates the helper only on the first call; later calls return the same one.
     */
    private static PeerDatabase initHelper(Touiteur touiteur) {
        if (helper == null) {
            helper = new PeerDatabase(touiteur);
        }
        return helper;
    }

    static {
        // Runs once, on first use of the class; the helper is built from whatever
        // Touiteur.appContext holds at that moment.
        INSTANCE = new PeerCache();
    }

    public static PeerCache getInstance() {
        return INSTANCE;
    }

    public static void runCallback(Callback callback) {
        callback.run();
    }

    /**
     * Compares by identity, so only these two exact classes map; any other class, including a
     * subclass, gives null, which the query builders then receive as the network.
     */
    public static NetworkType getNetworkType(Class<? extends Object> networkClass) {
        if (networkClass == TwitterNetwork.class)
            return NetworkType.TWITTER;
        if (networkClass == FacebookNetwork.class)
            return NetworkType.FACEBOOK;
        return null;
    }

    /**
     * ANDs a network filter with a screen-name filter; fetchUser reads at most one row of its
     * result.
     */
    public static PeerQuery queryByScreenName(NetworkType network, String screenName) {
        return new PeerQuery()
                .whereNetworkIn(network)
                .and()
                .whereScreenIn(screenName)
                ;
    }

    /**
     * Null verified and protected flags mean updateUserState changes no state flag for this call.
     */
    @SuppressWarnings("unchecked")
    public final <N extends Object> User<N> getUser(Class<N> networkClass, String screenName, String displayName, String userId, String pic, long updateTime, boolean force) {
        return fetchUser(networkClass, screenName, displayName, userId, pic, updateTime, force, null, null);
    }

    /**
     * Returns the memory entry directly only for a recent Twitter hit; every other path builds a
     * new user object, caches it under the same key and may queue a background row write.
     */
    @SuppressWarnings("unchecked")
    public final <N extends Object> User<N> fetchUser(Class<N> networkClass, String screenName, String displayName,
                                         String userId, String pic, long updateTime, boolean force, Boolean verified, Boolean protectedAccount) {
        // One timestamp drives the expiry checks, the row freshness test and the queued writes.
        long now = System.currentTimeMillis();

        User<N> cachedUser = null;
        boolean missingFromCache;

        // Keys are the network class name, a colon and the screen name, for example
        // "com.bridatra.socialapi.twitter.TwitterNetwork:bob"; every read, write and removal must
        // build the same form.
        cachedUser = (User<N>) userCache.get(networkClass.getName() + ":" + screenName);
        // Only Twitter entries are reused from memory; Facebook lookups always fall through to the
        // checks below, and missingFromCache is true for them.
        if (cachedUser != null && networkClass == TwitterNetwork.class) {

            // cached entries are only trusted for one hour
            if (cachedUser.getCachedTime() == -1L || now - 3600000L > cachedUser.getCachedTime() || (displayName != null && !displayName.equals(cachedUser.getDisplayName()))) {
                removeUser(networkClass, cachedUser.getScreenName());
            } else {
                // An entry with no display name is not returned; the lookup goes on to the
                // database path below.
                if (cachedUser.getDisplayName() != null) {
                    updateUserState(cachedUser, protectedAccount, verified, updateTime, null);
                    return cachedUser;
                }
            }
            // Stays false even when the entry was just removed, so the later write treats the row
            // as already existing.
            missingFromCache = false;
        } else {
            missingFromCache = true;
        }

        // Checked only after the memory step, so a cache hit returns before an empty name is
        // rejected.
        if (TextUtils.isEmpty(screenName)) {
            throw new IllegalAccessError("invalid screenName " + screenName);
        }

        if (userId != null && networkClass != TwitterNetwork.class) {
            throw new IllegalAccessError("Facebook user Id not supported");
        }

        // Fast path: with both a picture and a name supplied, no row is read; the row is written
        // in the background and the user is cached straight away.
        if (pic != null && displayName != null) {
            AbstractUser<N> user = null;
            if (networkClass == TwitterNetwork.class) {
                user = (AbstractUser<N>)new UserTwitter(screenName, displayName, pic);
            } else if (networkClass == FacebookNetwork.class) {
                user = (AbstractUser<N>)new UserFacebook(screenName, displayName, pic);
            }

            // A non-empty userId is parsed with Long.valueOf, so a non-numeric id throws
            // NumberFormatException; an empty one becomes -1.
            TaskExecutor.getInstance().submit(screenName, networkClass, now, null,
                    !TextUtils.isEmpty(userId) ? Long.valueOf(userId) : -1L, pic, displayName,
                    !missingFromCache, helper, protectedAccount, verified, updateTime);

            user.setCachedTime(System.currentTimeMillis());
            // Null flags default to false on the new object.
            user.setVerified(verified != null ? verified : false);
            user.setProtected(protectedAccount != null ? protectedAccount : false);
            user.setUpdateTime(updateTime);
            cacheUser(networkClass.getName() + ":" + screenName, user);

            // Applies flag changes to the entry found before this lookup, not to the new user, and
            // only when one was found.
            updateUserState(cachedUser, protectedAccount, verified, now, null);

            return user;
        }

        Peer peer = null;
        boolean peerFoundInDatabase = false;

        PeerCursor cursor = null;
        try {
            PeerQuery query = queryByScreenName(getNetworkType(networkClass), screenName);

            // The limit "1" reads at most one row; any exception while querying is swallowed,
            // leaving peer null and peerFoundInDatabase false.
            cursor = helper.queryItems(PeersContract.COLUMNS, query, null, "1");
            if (cursor.moveToFirst()) {
                peer = helper.itemHandler.readItem(cursor);
                peerFoundInDatabase = true;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }

        String userPic;
        // Here a row counts as outdated once now passes its fresh value; with no row both flags
        // start true.
        boolean peerChanged = peer == null;
        boolean peerOutdated = peer == null || peer.getFresh() == null || now > peer.getFresh();
        // With a stored row its name always replaces the caller's. Example: row avatar "a" not yet
        // outdated and caller pic "b" keeps "a" with no change; once outdated it takes "b" and
        // marks the row changed.
        if (peer == null) {
            userPic = pic;
        } else if (TextUtils.isEmpty(peer.getAvatar())) {
            peerChanged |= !TextUtils.isEmpty(pic);
            displayName = peer.getName();
            userPic = pic;
        } else if (!peerOutdated || TextUtils.isEmpty(pic)) {
            userPic = peer.getAvatar();
            displayName = peer.getName();
        } else {
            peerChanged |= !TextUtils.equals(pic, peer.getAvatar());
            displayName = peer.getName();
            userPic = pic;
        }

        // Read again since the entry may have been removed above; a remaining entry with an
        // unchanged row skips the write.
        cachedUser = (User<N>) userCache.get(networkClass.getName() + ":" + screenName);
        // A write also needs force or a known display name, so a lookup with neither only builds
        // the object.
        if ((cachedUser == null || peerChanged) && (force || displayName != null)) {
            // The user id comes from the caller first, then the stored row, else -1.
            TaskExecutor.getInstance().submit(screenName, networkClass, now, peer,
                    !TextUtils.isEmpty(userId)
                            ? Long.valueOf(userId)
                            : (peer == null) ? -1L : peer.getUserId(), userPic, displayName,
                    peerFoundInDatabase, helper, protectedAccount, verified, updateTime);
        }
        AbstractUser<N> user = null;
        if (networkClass == TwitterNetwork.class) {
            user = (AbstractUser<N>)new UserTwitter(screenName, displayName, userPic != null ? userPic : pic);
        } else if (networkClass == FacebookNetwork.class) {
            user = (AbstractUser<N>)new UserFacebook(screenName, displayName, userPic != null ? userPic : pic);
        }

        user.setCachedTime(System.currentTimeMillis());
        // Flags come from the row; the caller's verified and protected values reach only the
        // earlier entry through updateUserState.
        if (peer != null) {
            user.setVerified(peer.isVerified());
            user.setProtected(peer.isProtected());
            user.setUpdateTime(peer.getUpdateTime());
        }
        if (!TextUtils.isEmpty(userId)) {
            user.setUserId(Long.valueOf(userId));
        }
        cacheUser(networkClass.getName() + ":" + screenName, user);

        // Passes the row so that any queued flag update carries it.
        updateUserState(cachedUser, protectedAccount, verified, now, peer);

        return user;
    }

    @SuppressWarnings("unchecked")
    public final <N extends Object> void saveUser(User<N> user) {
        PeerValue.PeerBuilder b = new PeerValue.PeerBuilder();
        b.screen = user.getScreenName();
        b.network = getNetworkType(user.getNetworkClass());
        b.fresh = System.currentTimeMillis();
        b.avatar = user.getPic(0);
        b.name = user.getDisplayName();
        b.userId = user.getUserId();
        b.verified = user.isVerified();
        b.protectedAccount = user.isProtected();
        helper.addItem(b.build());

        cacheUser(user.getNetworkClass().getName() + ":" + user.getScreenName(), user);
    }

    @SuppressWarnings("unchecked")
    public final <N extends Object> void cacheUserIfMissing(User<N> user) {
        User<N> inCache = (User<N>) userCache.get(TwitterNetwork.class.getName() + ":" + user.getScreenName());
        if (inCache != null) {
            return;
        }

        // Without a picture the user is not cached, though the background write below is still
        // queued.
        if (user.getPic(0) != null) {
            cacheUser(user.getNetworkClass().getName() + ":" + user.getScreenName(), user);
        }

        TaskExecutor.getInstance().submit(user.getScreenName(), TwitterNetwork.class, System.currentTimeMillis(), null,
                user.getUserId() != -1L ? user.getUserId() : -1L, user.getPic(0), user.getDisplayName(),
                false, helper, user.isProtected(), user.isVerified(), -1L);
    }


    /**
     * Twitter shortcut with no user id and no state flags.
     */
    public final User<TwitterNetwork> getTwitterUser(String screenName, String displayName, String pic, long updateTime, boolean force) {
        return getUser(TwitterNetwork.class, screenName, displayName, null, pic, updateTime, force);
    }

    /**
     * Facebook shortcut with no user id and no state flags.
     */
    public final User<FacebookNetwork> getFacebookUser(String screenName, String displayName, String pic, long updateTime, boolean force) {
        return getUser(FacebookNetwork.class, screenName, displayName, null, pic, updateTime, force);
    }

    /**
     * Returns the raw cursor, sorted by screen ascending; the caller closes it. An empty filter
     * lists every row, or one network's rows.
     */
    public static <N extends Object> PeerCursor queryPeers(Class<N> networkClass, boolean withName, String textFilter) {
        PeerQuery query = new PeerQuery();
        if (TextUtils.isEmpty(textFilter)) {
            if (networkClass != null)
                query.whereNetworkIn(getNetworkType(networkClass));
        } else {
            // withName selects a prefix match on the screen name; otherwise the filter must match
            // the screen or the name exactly.
            if (withName) {
                if (networkClass == null)
                    query.whereScreenStartsWith(textFilter);
                else
                    query.whereNetworkIn(getNetworkType(networkClass))
                            .and()
                            .whereScreenStartsWith(textFilter);
            } else {
                if (networkClass == null)
                    query.whereScreenIs(textFilter)
                            .or()
                            .whereNameIn(textFilter);
                else {
                    PeerQuery networkQuery = query.whereNetworkIn(getNetworkType(networkClass))
                            .and();
                    // The parentheses keep the OR inside the AND; without them SQL's precedence
                    // would let a name match ignore the network filter.
                    networkQuery.whereClause.append("(");
                    networkQuery.whereScreenIs(textFilter)
                            .or()
                            .whereNameIn(textFilter)
                            .whereClause.append(")");
                }
            }
        }
        return helper.query(PeersContract.COLUMNS, query.whereClause.toString(), query.getWhereArgs(), null, null, "screen asc", null);
    }

    /**
     * Drops only the memory entry; the stored row stays.
     */
    public final void removeUser(Class<?> networkClass, String screenName) {
        userCache.remove(networkClass.getName() + ":" + screenName);
    }

    @SuppressWarnings("unchecked")
    public final <N extends Object> User<N> getUserById(Class<N> networkClass, String userId) {
        long now = System.currentTimeMillis();

        if (TextUtils.isEmpty(userId))
            throw new IllegalAccessError("invalid userId " + userId);

        // Only Twitter accepts lookups by numeric id.
        if (userId != null && networkClass != TwitterNetwork.class) {
            throw new IllegalAccessError("Facebook user Id not supported");
        }

        Peer peer = null;
        PeerCursor cursor = null;
        try {
            NetworkType network = getNetworkType(networkClass);
            PeerQuery query = new PeerQuery()
                    .whereNetworkIn(network)
                    .and()
                    .whereUserIdIn(userId);

            // Exceptions while querying are swallowed and leave peer null, which sends the lookup
            // to the remote branch.
            cursor = helper.queryItems(PeersContract.COLUMNS, query, null, "1");
            if (cursor.moveToFirst()) {
                peer = helper.itemHandler.readItem(cursor);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }

        // Here fresh is treated as a write time. Example: fresh 1,000 and now 3,601,001 gives
        // 1,001 > 1,000, so the row counts as missing.
        boolean missing = peer == null || peer.getFresh() == null || now - 3600000L > peer.getFresh();
        AbstractUser<N> ret = null;
        if (peer != null && !missing) {
            if(networkClass == TwitterNetwork.class) {
                ret = (AbstractUser<N>)new UserTwitter(peer.getScreen(), peer.getName(), peer.getAvatar());
                ret.setVerified(peer.isVerified());
                ret.setProtected(peer.isProtected());
                ret.setUpdateTime(peer.getUpdateTime());

            } else if(networkClass == FacebookNetwork.class) {
                // The Facebook object gets no flags or update time from the row.
                ret = (AbstractUser<N>)new UserFacebook(peer.getScreen(), peer.getName(), peer.getAvatar());
            }
        } else {
            if (networkClass == TwitterNetwork.class) {
                TwitterAccount twitterAcc = (TwitterAccount) AccountRegistry.getInstance().getDefaultForNetwork(TwitterNetwork.class);
                if (twitterAcc != null) {
                    try {
                        TwitterClient twitterClient = twitterAcc.getClient();
                        // Sends user_id with include_entities false to users/show and parses a
                        // full user; a TopheException leaves ret null.
                        HttpUriParameters uriParams = new UriParams(2);
                        uriParams.add("user_id", userId);
                        uriParams.add("include_entities", false);

                        UserTwitterFull user = TwitterClient.execute(twitterClient.buildRequest("users/show", TwitterClient.EndpointKind.apiKind, uriParams, null, TwitterClient.userFullParser));
                        UserTwitter twitterUser = new UserTwitter(user.getUserId(), user.getScreenName(), user.getDisplayName(), user.getPic(0));
                        twitterUser.setVerified(user.isVerified());
                        twitterUser.setProtected(user.isProtected());
                        twitterUser.setUpdateTime(user.getUpdateTime());
                        ret = (AbstractUser<N>) twitterUser;
                    } catch (TopheException ignore) {
                    }
                }
            } else if (networkClass == FacebookNetwork.class) {
                FacebookAccount facebookAcc = (FacebookAccount) AccountRegistry.getInstance().getDefaultForNetwork(FacebookNetwork.class);
                if (facebookAcc != null) {
                    try {
                        FacebookUser user = new FacebookUser();
                        user.id = userId;
                        String name = user.first_name + " " + user.last_name;
                        ret = (AbstractUser<N>) new UserFacebook(user.username, name, facebookAcc.client.getProfilePictureUrl(user));
                    } catch (Throwable ignore) {
                    }
                }
            }
            // Only remotely fetched users are saved, which stamps their row with a fresh time of
            // now.
            if (ret != null)
                saveUser(ret);
        }

        if (ret != null) {
            ret.setCachedTime(System.currentTimeMillis());
            // Cached under the screen name from the row or response, so later fetchUser calls for
            // that name find it.
            cacheUser(networkClass.getName() + ":" + ret.getScreenName(), ret);
        }

        // A user object still holding -1 gets the requested id parsed into it.
        if (ret != null && ret.getUserId() == -1L) {
            ret.setUserId(Long.valueOf(userId));
        }
        return ret;
    }

    /**
     * Updates only when an entry exists and a supplied flag differs from it, with now later than
     * its update time. Protected is checked first: if it differs but now is not later, verified is
     * never looked at. Example: cached protected false with update time 100 and protected true at
     * now 200 updates it.
     */
    private void updateUserState(User cachedUser, Boolean protectedAccount, Boolean verified, long now, Peer peer) {

        boolean updatedState = cachedUser != null &&
                (protectedAccount != null && protectedAccount != cachedUser.isProtected() ? now > cachedUser.getUpdateTime() : (
                        verified != null && verified != cachedUser.isVerified() ? now > cachedUser.getUpdateTime() : false));

        if (updatedState) {
            if (cachedUser != null) {
                // A null argument keeps the cached value of that flag.
                cachedUser.setProtected(protectedAccount != null ? protectedAccount : cachedUser.isProtected());
                cachedUser.setVerified(verified != null ? verified : cachedUser.isVerified());
                cachedUser.setUpdateTime(now);

                // String.valueOf of a long is never empty, so the entry's own id is always sent;
                // true marks the row as already existing.
                TaskExecutor.getInstance().submit(cachedUser.getScreenName(), cachedUser.getNetworkClass(), System.currentTimeMillis(), peer,
                        !TextUtils.isEmpty(String.valueOf(cachedUser.getUserId())) ? cachedUser.getUserId() : (peer == null) ? -1L : cachedUser.getUserId(), cachedUser.getPic(0), cachedUser.getDisplayName(), true,
                        helper, protectedAccount, verified, now);
            }
            // Putting the same object again makes it the most recently used entry.
            cacheUser(cachedUser.getNetworkClass().getName() + ":" + cachedUser.getScreenName(), cachedUser);
        }
    }

    @SuppressWarnings("unchecked")
    private void cacheUser(String key, User<? extends Object> user) {
        userCache.put(key, user);
    }
}
