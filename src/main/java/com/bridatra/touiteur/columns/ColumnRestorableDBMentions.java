/*
 * Describes the Twitter mentions column, backed by ColumnRestorableTouitDB. Its title comes from a
 * localized string, its column kind is MENTIONS, it reports counter type 2 and it shows a
 * MentionsFragment; CREATOR rebuilds it from a parcel through the base parcel constructor.
 */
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

import org.json.JSONObject;

public class ColumnRestorableDBMentions extends ColumnRestorableTouitDB {

    public ColumnRestorableDBMentions(JSONObject additionalParams) throws ColumnData.ColumnException {
        // Both public constructors pass the same number 3 to the base, so restored and new columns
        // carry the same value.
        super(additionalParams, 3);
    }

    public ColumnRestorableDBMentions() {
        super(3);
    }

    private ColumnRestorableDBMentions(Parcel source) {
        super(source);
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        // The base default order is used and the method is final, so no subclass can change it.
        return getDefaultSortOrder();
    }

    @Override
    public final String getTitle() {
        @StringRes int res = R.string.msg_refreshing_mentionsmode;
        // getTitle takes no context, so the string is looked up in the context that
        // LocalizedThread.applyLocale returns for the app context and the current account name.
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(res);
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.MENTIONS;
    }

    /**
     * The same array is returned to every caller and every instance, so a caller that wrote into
     * it would change it for all.
     */
    private static final int[] types = { 2 };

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
        return new com.bridatra.touiteur.columns.fragments.touit.MentionsFragment();
    }

    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<ColumnRestorableDBMentions> CREATOR = new Parcelable.Creator<ColumnRestorableDBMentions>() {
        // Parcelable needs this public CREATOR; it is the only route to the private parcel
        // constructor.
        public ColumnRestorableDBMentions createFromParcel(Parcel source) {
            return new ColumnRestorableDBMentions(source);
        }

        public ColumnRestorableDBMentions[] newArray(int size) {
            return new ColumnRestorableDBMentions[size];
        }
    };
}
