package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.socialapi.twitter.TouitListDMs;
import com.bridatra.touiteur.columns.ColumnRestorableDBMessages;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;

/**
 * Column of the direct messages kept in the database.
 */
public class DMsFragment extends DbTouitColumnFragment {

    /** Request code of the activities started for the direct messages column */
    public static final int requestCode = 3;

    @Override
    protected ColumnData createColumnData() {
        return new ColumnRestorableDBMessages();
    }

    @Override
    final TouitListThreaded createTouitList() {
        return new TouitListDMs(((ColumnRestorableTouit<?, ?>) getColumn()).getSortOrder(), true);
    }
}
