/*
 * Lists the cached direct messages through the TouitListFromTouitDB base, loading only type 3 and
 * building touits with a TwitterTouitPool. A new message does not go into the list directly; it
 * triggers a reload of newer touits from the cache instead.
 */
package com.bridatra.socialapi.twitter;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.loader.content.Loader;

import com.bridatra.socialapi.CursorTouitLoader;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitBuilderFactory;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListFromTouitDB;

/**
 * Feed of the direct messages stored in the local cache
 */
public class TouitListDMs extends TouitListFromTouitDB<TwitterNetwork> {

	/**
	 * Type 3 is the same type that TouitListDMsUser loads.
	 */
	public static final int[] TYPES_LOAD = new int[] { 3 };

    public TouitListDMs(TouitList.SortOrder order, boolean refreshOnConnectivity) {
        super(order, refreshOnConnectivity);
    }

    public TouitListDMs(Parcel in) {
        super(in);
    }

    @Override
    public @NonNull TouitBuilderFactory<TwitterNetwork> createTouitPool() {
        return new TwitterTouitPool();
    }

	@Override
	public void insert(TimeStampedTouit<TwitterNetwork> touitToAppend) {
		// The given touit is ignored; loadNewerTouits refreshes the list from the cache instead.
		loadNewerTouits();
	}

	/**
	 * @return the loader for Twitter touits
	 */
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        CursorTouitLoader loader = new CursorTouitLoader();
		// Passes true and no peer, where TouitListDMsUser passes false and its peer, so this feed
		// is not tied to one conversation.
		getDBSource().bindLoader(loader, getTypes(), getViewer(), mSortOrder, true, null);
		return loader;
	}

	@Override
	public int[] getTypes() {
		return TYPES_LOAD;
	}

    public static final Parcelable.Creator<TouitListDMs> CREATOR = new Parcelable.Creator<TouitListDMs>() {
        @Override
        public TouitListDMs createFromParcel(Parcel in) {
            return new TouitListDMs(in);
        }

        @Override
        public TouitListDMs[] newArray(int size) {
            return new TouitListDMs[size];
        }
    };
}
