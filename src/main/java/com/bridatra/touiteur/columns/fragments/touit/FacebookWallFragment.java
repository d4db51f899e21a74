package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.socialapi.facebook.TouitListDBFacebookWall;
import com.bridatra.touiteur.columns.ColumnRestorableFacebookWall;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;

/**
 * Column of the Facebook wall kept in the database.
 */
public class FacebookWallFragment extends DbTouitColumnFragment {

    @Override
    protected ColumnData createColumnData() {
        return new ColumnRestorableFacebookWall();
    }

    @Override
    final TouitListThreaded createTouitList() {
        return new TouitListDBFacebookWall(((ColumnRestorableTouit<?, ?>) getColumn()).getSortOrder(), false);
    }
}
