package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListFavorites;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterFavorites;

/**
 * Column of the tweets liked by the Twitter accounts, loaded from the network.
 */
public class FavoritesFragment extends AbstractTouitFragment {

    @Override
    protected ColumnData createColumnData() {
        return new ColumnRestorableTwitterFavorites();
    }

    @Override
    final TouitListThreaded createTouitList() {
        return new TouitListFavorites(TouitListThreaded.WaitType.LOADING);
    }
}
