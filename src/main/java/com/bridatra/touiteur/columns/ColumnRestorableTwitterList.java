/*
 * Column of the tweets of one Twitter list. The list is stored as a restorable JSON object under
 * "list" in the column parameters and rebuilt into a new UserTweetList on each getList() call, so
 * each read parses again and an entry that fails to parse reads as null. getTitle() and
 * isSameList() both go through getList(), and setList() notifies observers so views of the column
 * see the change.
 */
package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.touiteur.columns.fragments.touit.ListFragment;

import org.json.JSONObject;

/**
 * Column of the tweets of a Twitter list, the list kept in "list".
 */
public class ColumnRestorableTwitterList extends ColumnRestorableTouit<FragmentColumn, TwitterNetwork> {

    private static final String PARAM_LIST = "list";

    public ColumnRestorableTwitterList(UserTweetList list) {
        super(1);
        setList(list);
    }

    /**
     * @return the list shown, {@code null} if it can not be read
     */
    public final UserTweetList getList() {
        // A missing entry and one that throws JSONException both give null, so callers must handle
        // null.
        JSONObject stored = getRestorable(PARAM_LIST);
        if (stored == null)
            return null;
        try {
            return new UserTweetList(stored);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public final void setList(UserTweetList list) {
        putRestorable(PARAM_LIST, list);
        notifyObservers();
    }

    /**
     * @return whether the column shows this list
     */
    public final boolean isSameList(UserTweetList list) {
        UserTweetList shown = getList();
        // Both lists must be non-null: two nulls do not count as the same list, and otherwise the
        // result is UserTweetList.equals.
        return shown != null && list != null && shown.equals(list);
    }

    /**
     * Found by reflection in ColumnRestorableTouit.deserialize() through its JSONObject parameter;
     * without it, stored list columns read back as null.
     */
    public ColumnRestorableTwitterList(JSONObject additionalParams) throws ColumnData.ColumnException {
        super(additionalParams, 1);
    }

    private ColumnRestorableTwitterList(Parcel source) {
        super(source);
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        return getDefaultSortOrder();
    }

    @Override
    public final String getTitle() {
        // getList() is called twice here, parsing the stored JSON twice; an unreadable list gives
        // an empty title instead of a NullPointerException.
        return getList() == null ? "" : getList().getName();
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.LIST;
    }

    @Override
    public final Class<TwitterNetwork> getNetworkClass() {
        return TwitterNetwork.class;
    }

    @Override
    protected final FragmentColumn newFragment() {
        return new ListFragment();
    }

    /**
     * Parcelable needs this public static field named CREATOR to rebuild the class from a Parcel.
     */
    public static final Parcelable.Creator<ColumnRestorableTwitterList> CREATOR = new Parcelable.Creator<ColumnRestorableTwitterList>() {
        public ColumnRestorableTwitterList createFromParcel(Parcel source) {
            return new ColumnRestorableTwitterList(source);
        }

        public ColumnRestorableTwitterList[] newArray(int size) {
            return new ColumnRestorableTwitterList[size];
        }
    };
}
