/*
 * A database-backed list manager for one user's Twitter direct messages. It reports that its
 * touits carry location and renders them through TweetDateAdapter, which adds day headers.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.twitter.TouitListDMsUser;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.touits.TouitAdapter;
import com.bridatra.touiteur.touits.TouitListDbManager;
import com.bridatra.widgets.scroll.ExtendedListView;

public final class DMTouitListView extends TouitListDbManager<TouitListDMsUser, TwitterNetwork> {

    public DMTouitListView(TouiteurActivity parent, ExtendedListView touitList,
                           boolean reverseOrder) {
        super(parent, touitList, reverseOrder);
    }

    @Override
    public final boolean hasLocation() {
        return true;
    }

    @Override
    public final TouitAdapter createAdapter() {
        return new TweetDateAdapter(activity, this);
    }
}
