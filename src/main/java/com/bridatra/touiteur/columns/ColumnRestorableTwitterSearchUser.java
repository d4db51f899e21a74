package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.columns.fragments.touit.SearchUserColumnFragment;

import org.json.JSONObject;

/**
 * Column of the users matching a search, the text in "user".
 */
public class ColumnRestorableTwitterSearchUser extends ColumnRestorableTouit<FragmentColumn, TwitterNetwork> {

    public ColumnRestorableTwitterSearchUser(String query) {
        super(1);
        putString("user", query);
    }

    /**
     * Shows the users matching another query in this column.
     */
    public void setUser(String query) {
        putString("user", query);
        notifyObservers();
    }

    public final String getSearchTerm() {
        return getString2("user");
    }

    public ColumnRestorableTwitterSearchUser(JSONObject additionalParams) throws ColumnData.ColumnException {
        super(additionalParams, 1);
    }

    private ColumnRestorableTwitterSearchUser(Parcel source) {
        super(source);
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        return getDefaultSortOrder();
    }

    @Override
    public final String getTitle() {
        return getSearchTerm();
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.SEARCH;
    }

    @Override
    public final Class<TwitterNetwork> getNetworkClass() {
        return TwitterNetwork.class;
    }

    @Override
    protected final FragmentColumn newFragment() {
        return new SearchUserColumnFragment();
    }

    public static final Parcelable.Creator<ColumnRestorableTwitterSearchUser> CREATOR = new Parcelable.Creator<ColumnRestorableTwitterSearchUser>() {
        public ColumnRestorableTwitterSearchUser createFromParcel(Parcel source) {
            return new ColumnRestorableTwitterSearchUser(source);
        }

        public ColumnRestorableTwitterSearchUser[] newArray(int size) {
            return new ColumnRestorableTwitterSearchUser[size];
        }
    };
}
