/*
 * Shows the signed-in Twitter user's favorites in a column that is not kept in the database,
 * showing a loading message while busy. Its saved blob holds only the class and the version.
 */
package com.bridatra.touiteur;

import android.content.Context;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListFavorites;

public class FragmentColumnFavorites extends FragmentTouitColumnVolatile {

	private static final int RESTORE_VERSION = 1;

	public FragmentColumnFavorites() {
		super();
	}

	public FragmentColumnFavorites(RestorableBlob blob) throws ImpossibleToRestoreColumnException {
		super(blob);
		// Rejects blobs from a newer version; there are no settings to read.
		if (blob.getVersion()>RESTORE_VERSION)
			throw new ImpossibleToRestoreColumnException();
	}

	@Override
	protected String getBusyStatus(TouitListThreaded touitList) {
		return getActivitySafe().getString(R.string.msg_refreshing_loadingfav);
	}

	@Override
	public TouitListThreaded createTouitList_internal() {
		return new TouitListFavorites(true);
	}

	@Override
	public String getColumnName(Context c) {
		return c.getString(R.string.menu_fav);
	}

	@Override
	public RestorableBlob getColumnSettings() {
		return new RestorableBlob(getClass(), RESTORE_VERSION);
	}

	@Override
	protected ColumnPositionStore.ColumnKind getDisplayMode() {
		return ColumnPositionStore.ColumnKind.FAV;
	}
}
