package com.bridatra.touiteur.columns;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringRes;

import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.LocalizedThread;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.columns.fragments.touit.FacebookWallFragment;

import org.json.JSONObject;

/**
 * Describes the Facebook wall column, backed by ColumnRestorableTouitDB. It is marked not live,
 * uses the base default sort order, kind FB_WALL, counter types 6 and 7 and a
 * FacebookWallFragment. It does not use an account stored in its parameters; getAccount asks the
 * account registry for the first registered Facebook account each time.
 */
public class ColumnRestorableFacebookWall extends ColumnRestorableTouitDB {

    public ColumnRestorableFacebookWall(JSONObject additionalParams) throws ColumnData.ColumnException {
        // Both public constructors pass 1 to the base.
        super(additionalParams, 1);
    }

    public ColumnRestorableFacebookWall() {
        super(1);
    }

    private ColumnRestorableFacebookWall(Parcel source) {
        super(source);
    }

    @Override
    public final boolean isLive() { return false; }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        return getDefaultSortOrder();
    }

    @Override
    public final String getTitle() {
        @StringRes int res = R.string.column_facebook_wall;
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(res);
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.FB_WALL;
    }

    /**
     * Shared array returned as is by getCounterTypes.
     */
    private static final int[] types = { 6, 7 };

    @Override
    public final int[] getCounterTypes() {
        return types;
    }

    @Override
    public final Class<FacebookNetwork> getNetworkClass() {
        return FacebookNetwork.class;
    }

    @Override
    public final Account<FacebookNetwork> getAccount() {
        try {
            // The account is looked up each time rather than read from the parameters, so it
            // follows the registry's current first Facebook account.
            return AccountRegistry.getInstance().getAccountsForNetwork(FacebookNetwork.class).get(0);
        } catch (Exception e) {
            // Any exception during the lookup yields null, so callers of getAccount must handle a
            // missing account.
            return null;
        }
    }

    @Override
    protected final FragmentColumn newFragment() {
        return new FacebookWallFragment();
    }

    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<ColumnRestorableFacebookWall> CREATOR = new Parcelable.Creator<ColumnRestorableFacebookWall>() {
        // Rebuilds the column through the private parcel constructor; CREATOR is the only way to
        // reach it.
        public ColumnRestorableFacebookWall createFromParcel(Parcel source) {
            return new ColumnRestorableFacebookWall(source);
        }

        public ColumnRestorableFacebookWall[] newArray(int size) {
            return new ColumnRestorableFacebookWall[size];
        }
    };
}
