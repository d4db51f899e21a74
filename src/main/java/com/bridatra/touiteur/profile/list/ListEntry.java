/*
 * One row of the list picker: a list owned by an account, the user whose membership it concerns,
 * and whether that user is a member.
 */
package com.bridatra.touiteur.profile.list;

import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UserTweetList;

public final class ListEntry {
    public final TwitterAccount account;
    public final User<TwitterNetwork> user;
    /**
     * The only mutable field; ListMembershipUpdater flips it.
     */
    public boolean selected;
    public final UserTweetList list;

    public ListEntry(TwitterAccount account, User<TwitterNetwork> user, boolean selected, UserTweetList list) {
        this.account = account;
        this.user = user;
        this.selected = selected;
        this.list = list;
    }
}
