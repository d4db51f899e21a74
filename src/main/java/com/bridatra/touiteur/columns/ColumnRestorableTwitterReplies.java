/*
 * Describes a restorable column listing the replies to one tweet, read with a Twitter account. The
 * tweet id is kept as a long under "convid" in the column's data, and getTweetId rebuilds a
 * TweetId from it. The column can be rebuilt from saved JSON parameters or from a Parcel through
 * CREATOR. Its title is a localized string, its kind is REPLIES, and its fragment is a
 * TweetRepliesColumnFragment.
 */
package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.LocalizedThread;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.columns.fragments.touit.TweetRepliesColumnFragment;

import org.json.JSONObject;

/**
 * Column of the replies to a tweet, its id in "convid", read with the account of the column.
 */
public class ColumnRestorableTwitterReplies extends ColumnRestorableWithAccount<FragmentColumn, TwitterNetwork> {

    public ColumnRestorableTwitterReplies(TwitterAccount account, TweetId tweetId) {
        super(account);
        // Only the numeric id is stored, so getTweetId makes a new TweetId from it on each call.
        putLong("convid", tweetId.id);
    }

    public final TweetId getTweetId() {
        return TweetId.fromId(getLong("convid"));
    }

    public ColumnRestorableTwitterReplies(JSONObject additionalParams) throws ColumnData.ColumnException {
        // Rebuilds the column from saved JSON parameters, which should hold "convid"; a
        // ColumnException while reading them goes to the caller.
        super(additionalParams, 1);
    }

    /**
     * Private because only CREATOR rebuilds a column from a Parcel.
     */
    private ColumnRestorableTwitterReplies(Parcel source) {
        super(source);
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        // Replies have no order of their own and use the base class's default.
        return getDefaultSortOrder();
    }

    @Override
    public final String getTitle() {
        // The column_replies string is read from the context that LocalizedThread.applyLocale
        // returns for the app context and SocialApi.getAccountName(), so the title never names the
        // tweet.
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(R.string.column_replies);
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.REPLIES;
    }

    @Override
    public final Class<TwitterNetwork> getNetworkClass() {
        return TwitterNetwork.class;
    }

    @Override
    protected final FragmentColumn newFragment() {
        // Each call makes a new fragment instance.
        return new TweetRepliesColumnFragment();
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild columns from a
     * Parcel; newArray makes the typed arrays it needs.
     */
    public static final Parcelable.Creator<ColumnRestorableTwitterReplies> CREATOR = new Parcelable.Creator<ColumnRestorableTwitterReplies>() {
        public ColumnRestorableTwitterReplies createFromParcel(Parcel source) {
            return new ColumnRestorableTwitterReplies(source);
        }

        public ColumnRestorableTwitterReplies[] newArray(int size) {
            return new ColumnRestorableTwitterReplies[size];
        }
    };
}
