package com.bridatra.touiteur.columns;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringRes;

import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.LocalizedThread;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.columns.fragments.touit.FacebookCommentsFragment;

import org.json.JSONObject;

/**
 * Describes the comments column for one Facebook post. It extends ColumnRestorableWithAccount
 * rather than the touit database base the other columns use. A new column takes an account and a
 * post id, rejects an invalid id and keeps the id text under "convid". A restored column gets its
 * parameters from JSON or from a parcel. It fixes its sort order, shows the same string as title
 * and loading text, reports kind CONVERSATION and creates a FacebookCommentsFragment.
 */
public class ColumnRestorableFacebookComments extends ColumnRestorableWithAccount {

    /**
     * postID must not be null, since isInvalid is called on it right after the account is handed
     * to the base.
     */
    public ColumnRestorableFacebookComments(FacebookAccount account, FacebookId postID) throws ColumnData.ColumnException {
        super(account);

        // An invalid id stops construction with a ColumnException whose message includes the id's
        // text, so no column is built for it.
        if (postID.isInvalid())
            throw new ColumnException("invalid Id:"+postID);

        // Only the id's string form is stored, which is what the JSON and parcel paths restore.
        this.putString("convid", postID.getString());
    }

    public ColumnRestorableFacebookComments(JSONObject additionalParams) throws ColumnData.ColumnException {
        // The restoring constructor passes 1 to the base; the account constructor passes no such
        // number.
        super(additionalParams, 1);
    }

    private ColumnRestorableFacebookComments(Parcel source) {
        super(source);
    }

    @Override
    public final TouitList.SortOrder getSortOrder() {
        // Always NEWER_LAST_REFRESH_START, not a base default as in the database columns.
        return TouitList.SortOrder.NEWER_LAST_REFRESH_START;
    }

    @Override
    public final String getTitle() {
        @StringRes int res = R.string.column_comments;
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(res);
    }

    @Override
    public final String getLoadingText(Context context) {
        @StringRes int res = R.string.column_comments;
        // The context argument is not used; the same resource as the title is returned.
        return LocalizedThread.applyLocale(Touiteur.appContext, SocialApi.getAccountName()).getString(res);
    }

    @Override
    public final ColumnPositionStore.ColumnKind getColumnType() {
        return ColumnPositionStore.ColumnKind.CONVERSATION;
    }

    @Override
    public final Class<FacebookNetwork> getNetworkClass() {
        return FacebookNetwork.class;
    }

    @Override
    protected final FragmentColumn newFragment() {
        return new FacebookCommentsFragment();
    }

    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<ColumnRestorableFacebookComments> CREATOR = new Parcelable.Creator<ColumnRestorableFacebookComments>() {
        public ColumnRestorableFacebookComments createFromParcel(Parcel source) {
            return new ColumnRestorableFacebookComments(source);
        }

        public ColumnRestorableFacebookComments[] newArray(int size) {
            return new ColumnRestorableFacebookComments[size];
        }
    };
}
