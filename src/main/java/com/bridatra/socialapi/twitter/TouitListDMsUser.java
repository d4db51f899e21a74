/*
 * Lists the cached direct messages exchanged with one peer user, loading type 3 through the
 * TouitListFromTouitDB base. The peer is required at construction, saved to the parcel after the
 * base data, and passed to the database loader so only that conversation is bound.
 */
package com.bridatra.socialapi.twitter;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.loader.content.Loader;

import com.bridatra.socialapi.CursorTouitLoader;
import com.bridatra.socialapi.TouitBuilderFactory;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListFromTouitDB;
import com.bridatra.socialapi.User;

public class TouitListDMsUser extends TouitListFromTouitDB<TwitterNetwork> {

	private static final int[] TYPES_LOAD = new int[] { 3 };

	/**
	 * Required; it is written to and read from the parcel and used to filter the loader.
	 */
	@NonNull
    private final User<TwitterNetwork> peer;

	public TouitListDMsUser(TouitList.SortOrder order, @NonNull User<TwitterNetwork> peer, boolean refreshOnConnectivity) {
		super(order, refreshOnConnectivity);
		// @NonNull is not enforced at runtime, so a null peer is rejected here explicitly.
		if (peer == null)
			throw new NullPointerException();
		this.peer = peer;
	}

    public TouitListDMsUser(Parcel in) {
        super(in);
		// Must be read after the base data, in the same order writeToParcel writes it.
		peer = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
		dest.writeParcelable(peer, 0);
    }

    @Override
    public @NonNull TouitBuilderFactory<TwitterNetwork> createTouitPool() {
        return new TwitterTouitPool();
    }

    @Override
	public int[] getTypes() {
		return TYPES_LOAD;
	}

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        CursorTouitLoader loader = new CursorTouitLoader();
        // Passes false and the peer, so only the messages with this peer are bound.
        getDBSource().bindLoader(loader, getTypes(), getViewer(), mSortOrder, false, peer);
        return loader;
    }

	public static final Parcelable.Creator<TouitListDMsUser> CREATOR = new Parcelable.Creator<TouitListDMsUser>() {
        @Override
        public TouitListDMsUser createFromParcel(Parcel in) {
            return new TouitListDMsUser(in);
        }

        @Override
        public TouitListDMsUser[] newArray(int size) {
            return new TouitListDMsUser[size];
        }
    };
}
