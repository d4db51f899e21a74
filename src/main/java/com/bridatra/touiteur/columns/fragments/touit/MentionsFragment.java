package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.socialapi.twitter.TouitListMentions;
import com.bridatra.touiteur.columns.ColumnRestorableDBMentions;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;

/**
 * Column of the mentions kept in the database.
 */
public class MentionsFragment extends DbTouitColumnFragment {

    @Override
    protected ColumnData createColumnData() {
        return new ColumnRestorableDBMentions();
    }

    @Override
    final TouitListThreaded createTouitList() {
        return new TouitListMentions(((ColumnRestorableTouit<?, ?>) getColumn()).getSortOrder(), true);
    }
}
