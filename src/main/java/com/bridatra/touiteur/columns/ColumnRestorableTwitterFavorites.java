/*
 * Column of favorite tweets on Twitter; it adds no parameter of its own, so what it stores is only
 * what the superclass keeps. Its order is the default newest first, its title a localized string
 * and its fragment a FavoritesFragment.
 */
package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.LocalizedThread;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.columns.fragments.touit.FavoritesFragment;

import org.json.JSONObject;

/**
 * Column of the tweets liked by the Twitter accounts, it has no parameter.
 */
public class ColumnRestorableTwitterFavorites extends ColumnRestorableTouit<FragmentColumn, TwitterNetwork> {

    public ColumnRestorableTwitterFavorites() {
        super(1);
    }

    /**
     * Found by reflection in ColumnRestorableTouit.deserialize() through its JSONObject parameter;
     * without it, stored columns of this class read back as null.
     */
    public ColumnRestorableTwitterFavorites(JSONObject additionalParams) throws ColumnData.ColumnException {
        super(additionalParams, 1);
    }

    /**
     * Private, so a Parcel is read back only through CREATOR below; the superclass also reads the
     * saved restore position from it.
     */
    private ColumnRestorableTwitterFavorites(Parcel source) {
        super(source);
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        return getDefaultSortOrder();
    }

    @Override
    public final String getTitle() {
        // Resolved through LocalizedThread with SocialApi.getAccountName(), not from the column's
        // parameters.
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(R.string.menu_fav);
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.FAV;
    }

    @Override
    public final Class<TwitterNetwork> getNetworkClass() {
        return TwitterNetwork.class;
    }

    @Override
    protected final FragmentColumn newFragment() {
        return new FavoritesFragment();
    }

    /**
     * Parcelable needs this public static field named CREATOR to rebuild the class from a Parcel.
     */
    public static final Parcelable.Creator<ColumnRestorableTwitterFavorites> CREATOR = new Parcelable.Creator<ColumnRestorableTwitterFavorites>() {
        public ColumnRestorableTwitterFavorites createFromParcel(Parcel source) {
            return new ColumnRestorableTwitterFavorites(source);
        }

        public ColumnRestorableTwitterFavorites[] newArray(int size) {
            return new ColumnRestorableTwitterFavorites[size];
        }
    };
}
