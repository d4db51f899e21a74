package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListRetweeters;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterRetweeters;

/**
 * The accounts that retweeted a tweet, loaded from the network.
 */
public class RetweetersFragment extends AbstractTouitFragment {

    @Override
    final TouitListThreaded createTouitList() {
        ColumnRestorableTwitterRetweeters column = (ColumnRestorableTwitterRetweeters) getColumn();
        TouitListRetweeters list = new TouitListRetweeters(column.account);
        list.setTouitId(column.tweetId);
        return list;
    }
}
