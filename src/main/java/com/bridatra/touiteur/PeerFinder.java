package com.bridatra.touiteur;

import com.bridatra.socialapi.AccountProvider2;
import com.bridatra.socialapi.LoadedTouitsHasMore;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.LoadedTouitsPaged;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TouitListFriends;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.PlumeLog;

import org.calrevio.asyncdb.adapter.UIHandler;

/**
 * Fills the peers table with the friends of an account: loading the friends list caches each
 * user it reads in {@link PeerCache}.
 */
public class PeerFinder {

    public void findPeers(final TwitterAccount account) {
        // Loading the friends goes over the network and blocks, so this must run off the UI
        // thread.
        UIHandler.assertNotUIThread();
        TouitListFriends friends = new TouitListFriends(account.getUser(), true);
        // Pins the list to the given account rather than a default one.
        friends.setAccountProvider(new AccountProvider2<TwitterAccount>() {
            @Override
            public TwitterAccount getDefaultAccount() {
                return account;
            }
        });
        // createTouitBuilder must return a paged builder wrapping a has-more builder, or these
        // casts throw ClassCastException.
        LoadedTouitsPaged.Builder builder = (LoadedTouitsPaged.Builder) friends.createTouitBuilder(new LoadedTouitsInMemory.Builder<>(TouitList.SortOrder.NEWER_FIRST));
        ((LoadedTouitsHasMore.Builder) builder.getWrappedBuilder()).threaded = friends;
        try {
            // One account failing is logged and the caller goes on with the next.
            friends.loadInBuilder(builder);
        } catch (Throwable e) {
            PlumeLog.error(PeerFinder.class, "failed to find friends for " + account, e);
        }
    }
}
