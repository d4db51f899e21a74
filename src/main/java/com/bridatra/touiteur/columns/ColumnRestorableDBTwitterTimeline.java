package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringRes;

import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.LocalizedThread;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.columns.fragments.touit.TimelineFragment;

import org.json.JSONObject;

/**
 * Describes the plain Twitter timeline column, backed by ColumnRestorableTouitDB. It uses the base
 * default sort order, kind TIMELINE, counter type 1 and a TimelineFragment. Its title is the same
 * timeline refresh string that the combined timeline and mentions column shows as its loading
 * text.
 */
public class ColumnRestorableDBTwitterTimeline extends ColumnRestorableTouitDB {

    public ColumnRestorableDBTwitterTimeline(JSONObject additionalParams) throws ColumnData.ColumnException {
        // Both public constructors pass 3 to the base.
        super(additionalParams, 3);
    }

    public ColumnRestorableDBTwitterTimeline() {
        super(3);
    }

    private ColumnRestorableDBTwitterTimeline(Parcel source) {
        super(source);
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        return getDefaultSortOrder();
    }

    @Override
    public final String getTitle() {
        @StringRes int res = R.string.msg_refreshing_timelinemode;
        // The string is looked up in the context that LocalizedThread.applyLocale returns for the
        // app context and the current account name.
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(res);
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.TIMELINE;
    }

    /**
     * Shared array returned as is; the combined timeline and mentions column lists this type
     * together with 2.
     */
    private static final int[] types = { 1 };

    @Override
    public final int[] getCounterTypes() {
        return types;
    }

    @Override
    public final Class<TwitterNetwork> getNetworkClass() {
        return TwitterNetwork.class;
    }

    @Override
    protected final FragmentColumn newFragment() {
        return new TimelineFragment();
    }

    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<ColumnRestorableDBTwitterTimeline> CREATOR = new Parcelable.Creator<ColumnRestorableDBTwitterTimeline>() {
        // Rebuilds the column through the private parcel constructor, which restores the fields in
        // the order the base wrote them.
        public ColumnRestorableDBTwitterTimeline createFromParcel(Parcel source) {
            return new ColumnRestorableDBTwitterTimeline(source);
        }

        public ColumnRestorableDBTwitterTimeline[] newArray(int size) {
            return new ColumnRestorableDBTwitterTimeline[size];
        }
    };
}
