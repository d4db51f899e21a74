/*
 * Describes the Twitter direct messages column, backed by ColumnRestorableTouitDB. It differs from
 * the mentions column in its DMS kind, its DMsFragment, counter type 3 and an unread count taken
 * from TouitDatabase. Title, sort order and parcel handling follow the same pattern: a localized
 * string, the base default order, and a CREATOR that goes through the base parcel constructor.
 */
package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.LocalizedThread;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouitDatabase;

import org.json.JSONObject;

public class ColumnRestorableDBMessages extends ColumnRestorableTouitDB {

    public ColumnRestorableDBMessages(JSONObject additionalParams) throws ColumnData.ColumnException {
        // Both public constructors pass 3 to the base.
        super(additionalParams, 3);
    }

    public ColumnRestorableDBMessages() {
        super(3);
    }

    private ColumnRestorableDBMessages(Parcel source) {
        super(source);
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        return getDefaultSortOrder();
    }

    @Override
    public final String getTitle() {
        // The title is looked up through LocalizedThread.applyLocale with the app context and the
        // current account name, as the other columns here do.
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(R.string.msg_refreshing_messagesmode);
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.DMS;
    }

    /**
     * Shared array returned as is by getCounterTypes.
     */
    private static final int[] types = { 3 };

    @Override
    public final int[] getCounterTypes() {
        return types;
    }

    @Override
    public final int getUnreadCount() {
        // The count is asked of the TouitDatabase singleton for the account this column resolves
        // to, so it depends on getAccount from the base.
        Account<TwitterNetwork> account = getAccount();
        return TouitDatabase.getInstance().countUnread(account);
    }

    @Override
    public final Class<TwitterNetwork> getNetworkClass() {
        return TwitterNetwork.class;
    }

    @Override
    protected final FragmentColumn newFragment() {
        return new com.bridatra.touiteur.columns.fragments.touit.DMsFragment();
    }

    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<ColumnRestorableDBMessages> CREATOR = new Parcelable.Creator<ColumnRestorableDBMessages>() {
        public ColumnRestorableDBMessages createFromParcel(Parcel source) {
            return new ColumnRestorableDBMessages(source);
        }

        public ColumnRestorableDBMessages[] newArray(int size) {
            return new ColumnRestorableDBMessages[size];
        }
    };
}
