package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.socialapi.twitter.TouitListDBTweets;
import com.bridatra.touiteur.columns.ColumnRestorableDBTweetsMentions;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;

/**
 * Column of the home timeline and the mentions, kept in the database.
 */
public class MentionsFragment2 extends DbTouitColumnFragment {

    @Override
    protected ColumnData createColumnData() {
        return new ColumnRestorableDBTweetsMentions();
    }

    @Override
    final TouitListThreaded createTouitList() {
        final TouitListDBTweets list = new TouitListDBTweets(((ColumnRestorableTouit<?, ?>) getColumn()).getSortOrder(), true);
        // the timeline with the mentions mixed in
        list.setShowMentions(true);
        return list;
    }
}
