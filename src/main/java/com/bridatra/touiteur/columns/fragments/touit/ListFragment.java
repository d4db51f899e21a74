package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.socialapi.twitter.TouitListListing;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterList;

/**
 * Column of the tweets of a Twitter list.
 */
public class ListFragment extends AbstractTouitFragment {

    /**
     * The column always comes from the column shown, it can not be made without its list.
     */
    @Override
    protected ColumnData createColumnData() {
        return null;
    }

    @Override
    final TouitListThreaded createTouitList() {
        final ColumnRestorableTwitterList column = (ColumnRestorableTwitterList) getColumn();
        return new TouitListListing(column.getList(), column.getSortOrder(), TouitListThreaded.WaitType.LOADING);
    }
}
