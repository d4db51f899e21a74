package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.SearchInfo;
import com.bridatra.touiteur.SearchToken;
import com.bridatra.touiteur.columns.fragments.touit.SearchTextColumnFragment;

import org.json.JSONObject;

/**
 * Column of the tweets matching a search, the text in "term" and the id of the saved search in
 * "searchid" (-1 when not saved).
 */
public class ColumnRestorableTwitterSearchText extends ColumnRestorableTouit<FragmentColumn, TwitterNetwork> {

    public ColumnRestorableTwitterSearchText(SearchInfo search) {
        super(1);
        setSearch(search.getQuery(), search.getId());
    }

    public ColumnRestorableTwitterSearchText(SearchToken search) {
        super(1);
        setSearch(search.text, search.id);
    }

    public ColumnRestorableTwitterSearchText(JSONObject additionalParams) throws ColumnData.ColumnException {
        super(additionalParams, 1);
        if (!hasParam("term"))
            throw new ColumnException("no search term in " + additionalParams);
    }

    private ColumnRestorableTwitterSearchText(Parcel source) {
        super(source);
    }

    /**
     * Shows the results of another saved search in this column.
     */
    public void setSearchToken(SearchToken search) {
        setSearch(search.text, search.id);
    }

    private void setSearch(String term, long searchId) {
        putString("term", term);
        putInt("searchid", (int) searchId);
        notifyObservers();
    }

    public final String getSearchTerm() {
        return getString2("term");
    }

    public final int getSearchId() {
        return getInt("searchid");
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
        return new SearchTextColumnFragment();
    }

    public static final Parcelable.Creator<ColumnRestorableTwitterSearchText> CREATOR = new Parcelable.Creator<ColumnRestorableTwitterSearchText>() {
        public ColumnRestorableTwitterSearchText createFromParcel(Parcel source) {
            return new ColumnRestorableTwitterSearchText(source);
        }

        public ColumnRestorableTwitterSearchText[] newArray(int size) {
            return new ColumnRestorableTwitterSearchText[size];
        }
    };
}
