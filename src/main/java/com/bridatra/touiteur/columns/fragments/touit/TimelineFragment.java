package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.socialapi.twitter.TouitListDBTweets;
import com.bridatra.touiteur.columns.ColumnRestorableDBTwitterTimeline;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;

/**
 * Column of the home timeline kept in the database.
 */
public class TimelineFragment extends DbTouitColumnFragment {

    @Override
    protected ColumnData createColumnData() {
        return new ColumnRestorableDBTwitterTimeline();
    }

    @Override
    final TouitListThreaded createTouitList() {
        return new TouitListDBTweets(((ColumnRestorableTouit<?, ?>) getColumn()).getSortOrder(), true);
    }
}
