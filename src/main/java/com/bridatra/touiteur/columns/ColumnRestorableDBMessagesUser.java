package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.LocalizedThread;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.columns.fragments.touit.DMsUserFragment;

import org.json.JSONObject;

/**
 * Describes a direct message column for one conversation partner. The second constructor binds an
 * account and stores the peer as a key string under "peer", and getPeer turns that string back
 * into a user. The JSON and parcel constructors restore the same parameters, so "peer" survives
 * saving and parceling. It passes 1 to the base where the other Twitter columns pass 3, uses kind
 * DMS_PEER and counter type 3, and shows a DMsUserFragment.
 */
public class ColumnRestorableDBMessagesUser extends ColumnRestorableTouitDB {

    public ColumnRestorableDBMessagesUser(JSONObject additionalParams) throws ColumnData.ColumnException {
        super(additionalParams, 1);
    }

    /**
     * Both arguments are required; a null account or a null peer throws NullPointerException.
     */
    public ColumnRestorableDBMessagesUser(TwitterAccount account, User<TwitterNetwork> peer) {
        super(1);
        if (account == null)
            throw new NullPointerException();
        if (peer == null)
            throw new NullPointerException();

        // The account is set through the base before the peer is stored.
        super.setAccount(account);
        // Only the key from AccountRegistry.getUserKey is kept, so the parameters hold plain text
        // that parcels and restores.
        this.putString("peer", AccountRegistry.getUserKey(peer));
    }

    private ColumnRestorableDBMessagesUser(Parcel source) {
        super(source);
    }

    /**
     * Overridden as a no-op, so this column stays bound to the account given at construction.
     */
    @Override
    public final void ignoreAccount(Account account) {
        // nothing to do for this column
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        return getDefaultSortOrder();
    }

    @Override
    public final String getTitle() {
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(R.string.msg_refreshing_messagesmode);
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.DMS_PEER;
    }

    /**
     * Same counter type as the all-messages column, 3.
     */
    private static final int[] types = { 3 };

    @Override
    public final int[] getCounterTypes() {
        return types;
    }

    @Override
    public final Class<TwitterNetwork> getNetworkClass() {
        return TwitterNetwork.class;
    }

    public final User<TwitterNetwork> getPeer() {
        // When "peer" is absent, getString2 logs a warning and null is what gets passed to
        // AccountRegistry.parseUserKey.
        return AccountRegistry.parseUserKey(this.getString2("peer"));
    }

    @Override
    protected final FragmentColumn newFragment() {
        return new DMsUserFragment();
    }

    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<ColumnRestorableDBMessagesUser> CREATOR = new Parcelable.Creator<ColumnRestorableDBMessagesUser>() {
        public ColumnRestorableDBMessagesUser createFromParcel(Parcel source) {
            return new ColumnRestorableDBMessagesUser(source);
        }

        public ColumnRestorableDBMessagesUser[] newArray(int size) {
            return new ColumnRestorableDBMessagesUser[size];
        }
    };
}
