/*
 * Column showing the conversation around one tweet, tied to the account it was opened with. The
 * tweet id is stored as a long under "convid" in the column parameters, so it goes out with the
 * JSON parameters and comes back through the JSON constructor, and getTweetId() rebuilds a TweetId
 * from it. Its title, kind, network and fragment are fixed by final overrides.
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
import com.bridatra.touiteur.columns.fragments.touit.TweetConversationColumnFragment;

import org.json.JSONObject;

/**
 * Column of the conversation around a tweet, its id in "convid", read with the account of the column.
 */
public class ColumnRestorableTwitterConversation extends ColumnRestorableWithAccount<FragmentColumn, TwitterNetwork> {

    public ColumnRestorableTwitterConversation(TwitterAccount account, TweetId tweetId) {
        super(account);
        putLong("convid", tweetId.id);
    }

    public final TweetId getTweetId() {
        return TweetId.fromId(getLong("convid"));
    }

    /**
     * Public constructor taking a JSONObject, which ColumnRestorableTouit.deserialize() finds by
     * reflection; removing it or changing its parameters makes stored columns of this class
     * unreadable.
     */
    public ColumnRestorableTwitterConversation(JSONObject additionalParams) throws ColumnData.ColumnException {
        super(additionalParams, 1);
    }

    /**
     * Private, so a Parcel is read back only through CREATOR below.
     */
    private ColumnRestorableTwitterConversation(Parcel source) {
        super(source);
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        return getDefaultSortOrder();
    }

    @Override
    public final String getTitle() {
        // The title is the localized conversation string, resolved through LocalizedThread with
        // SocialApi.getAccountName(), so it does not depend on the column's parameters.
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(R.string.column_conversation);
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.CONVERSATION;
    }

    @Override
    public final Class<TwitterNetwork> getNetworkClass() {
        return TwitterNetwork.class;
    }

    @Override
    protected final FragmentColumn newFragment() {
        return new TweetConversationColumnFragment();
    }

    /**
     * Parcelable needs this public static field named CREATOR to rebuild the class from a Parcel.
     */
    public static final Parcelable.Creator<ColumnRestorableTwitterConversation> CREATOR = new Parcelable.Creator<ColumnRestorableTwitterConversation>() {
        public ColumnRestorableTwitterConversation createFromParcel(Parcel source) {
            return new ColumnRestorableTwitterConversation(source);
        }

        public ColumnRestorableTwitterConversation[] newArray(int size) {
            return new ColumnRestorableTwitterConversation[size];
        }
    };
}
