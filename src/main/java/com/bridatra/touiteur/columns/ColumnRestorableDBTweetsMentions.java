package com.bridatra.touiteur.columns;

import android.content.Context;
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
import com.bridatra.touiteur.columns.fragments.touit.MentionsFragment2;

import org.json.JSONObject;

/**
 * Describes a Twitter column that combines timeline and mentions. It reports column kind TIMELINE,
 * counter types 1 and 2 and shows a MentionsFragment2. Its title and its loading text come from
 * two different localized strings, and the base default sort order is used.
 */
public class ColumnRestorableDBTweetsMentions extends ColumnRestorableTouitDB {

    public ColumnRestorableDBTweetsMentions(JSONObject additionalParams) throws ColumnData.ColumnException {
        // Both public constructors pass 3 to the base.
        super(additionalParams, 3);
    }

    public ColumnRestorableDBTweetsMentions() {
        super(3);
    }

    private ColumnRestorableDBTweetsMentions(Parcel source) {
        super(source);
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        return getDefaultSortOrder();
    }

    @Override
    public final String getTitle() {
        @StringRes int res = R.string.column_timeline_mentions;
        // The title uses the combined timeline and mentions string.
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(res);
    }

    @Override
    public final String getLoadingText(Context context) {
        @StringRes int res = R.string.msg_refreshing_timelinemode;
        // The loading text uses the timeline refresh string; the context parameter is not used,
        // and the lookup goes through the app context that LocalizedThread.applyLocale prepares
        // for the current account name.
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(res);
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        // Reports the same kind as the plain timeline column.
        return ColumnPositionStore.ColumnKind.TIMELINE;
    }

    /**
     * Covers both counter types that the timeline column (1) and the mentions column (2) report
     * separately.
     */
    private static final int[] types = { 1, 2 };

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
        return new MentionsFragment2();
    }

    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<ColumnRestorableDBTweetsMentions> CREATOR = new Parcelable.Creator<ColumnRestorableDBTweetsMentions>() {
        public ColumnRestorableDBTweetsMentions createFromParcel(Parcel source) {
            return new ColumnRestorableDBTweetsMentions(source);
        }

        public ColumnRestorableDBTweetsMentions[] newArray(int size) {
            return new ColumnRestorableDBTweetsMentions[size];
        }
    };
}
