package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.LocalizedThread;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.columns.fragments.touit.RetweetersFragment;

import org.json.JSONObject;

/**
 * Column of the accounts that retweeted the tweet tweetId, read with account; shown in the
 * retweeters dialog.
 */
public class ColumnRestorableTwitterRetweeters extends ColumnRestorableTouit<FragmentColumn, TwitterNetwork> {

    public TwitterAccount account;
    public TweetId tweetId;

    public ColumnRestorableTwitterRetweeters() {
        super(1);
    }

    public ColumnRestorableTwitterRetweeters(JSONObject additionalParams) throws ColumnData.ColumnException {
        super(additionalParams, 1);
    }

    private ColumnRestorableTwitterRetweeters(Parcel source) {
        super(source);
        tweetId = source.readParcelable(getClass().getClassLoader());
        User<TwitterNetwork> user = source.readParcelable(getClass().getClassLoader());
        account = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(user);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(tweetId, 0);
        dest.writeParcelable(account.getUser(), 0);
    }

    /**
     * @return the fragment showing the retweeters of tweetId
     */
    public final FragmentColumn createFragment() {
        return createAttachedFragment();
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        return TouitList.SortOrder.NEWER_FIRST;
    }

    @Override
    public final String getTitle() {
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(R.string.dlg_title_retweeters);
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.unknown;
    }

    @Override
    public final Class<TwitterNetwork> getNetworkClass() {
        return TwitterNetwork.class;
    }

    @Override
    protected final FragmentColumn newFragment() {
        return new RetweetersFragment();
    }

    public static final Parcelable.Creator<ColumnRestorableTwitterRetweeters> CREATOR = new Parcelable.Creator<ColumnRestorableTwitterRetweeters>() {
        public ColumnRestorableTwitterRetweeters createFromParcel(Parcel source) {
            return new ColumnRestorableTwitterRetweeters(source);
        }

        public ColumnRestorableTwitterRetweeters[] newArray(int size) {
            return new ColumnRestorableTwitterRetweeters[size];
        }
    };
}
