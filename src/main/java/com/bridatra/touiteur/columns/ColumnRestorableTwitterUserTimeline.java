package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.columns.fragments.touit.UserTimelineColumnFragment;

import org.json.JSONObject;

/**
 * Column of the tweets of one user, the screen name in "user", read with the account of the column.
 */
public class ColumnRestorableTwitterUserTimeline extends ColumnRestorableWithAccount<FragmentColumn, TwitterNetwork> {

    public ColumnRestorableTwitterUserTimeline(TwitterAccount account, String screenName) {
        super(account);
        putString("user", screenName);
    }

    public ColumnRestorableTwitterUserTimeline(JSONObject additionalParams) throws ColumnData.ColumnException {
        super(additionalParams, 1);
    }

    private ColumnRestorableTwitterUserTimeline(Parcel source) {
        super(source);
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        return getDefaultSortOrder();
    }

    @Override
    public final String getTitle() {
        return getString2("user");
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.TIMELINE;
    }

    @Override
    public final Class<TwitterNetwork> getNetworkClass() {
        return TwitterNetwork.class;
    }

    @Override
    protected final FragmentColumn newFragment() {
        return new UserTimelineColumnFragment();
    }

    public static final Parcelable.Creator<ColumnRestorableTwitterUserTimeline> CREATOR = new Parcelable.Creator<ColumnRestorableTwitterUserTimeline>() {
        public ColumnRestorableTwitterUserTimeline createFromParcel(Parcel source) {
            return new ColumnRestorableTwitterUserTimeline(source);
        }

        public ColumnRestorableTwitterUserTimeline[] newArray(int size) {
            return new ColumnRestorableTwitterUserTimeline[size];
        }
    };
}
