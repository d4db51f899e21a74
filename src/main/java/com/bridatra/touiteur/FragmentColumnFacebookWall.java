/*
 * Shows the Facebook wall from the local database for Facebook accounts. The storage ID and
 * counter types are fixed, and the column reports itself as not live. A restore only checks the
 * blob version, and the saved settings hold just the optional "columndb:user" param under the key
 * "user".
 */
package com.bridatra.touiteur;

import android.content.Context;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.TouitListDBFacebookWall;

public class FragmentColumnFacebookWall extends FragmentColumnTouitDB {

	private static final ColumnID[] mColumnId = new ColumnID[] { new ColumnID(ColumnPositionStore.ColumnKind.FB_WALL) };
	private static final int[] mCounterType = new int[] { 6, 7 };
	private static final int RESTORE_VERSION = 1;

	public FragmentColumnFacebookWall()
	{
		super();
	}

	public FragmentColumnFacebookWall(RestorableBlob blob) throws ImpossibleToRestoreColumnException {
		super(blob);
		// Rejects blobs from a newer version; older or equal versions are accepted.
		if (blob.getVersion()>RESTORE_VERSION)
			throw new ImpossibleToRestoreColumnException();
	}

	@Override
	public TouitListThreaded createTouitList_internal() {
		return new TouitListDBFacebookWall(getTouitsPerPage(), getPrefSortOrder(), true, false);
	}

	@Override
	protected boolean isLiveColumn() {
		return false;
	}

	@Override
	protected int[] getCounterTypes() {
		return mCounterType;
	}

	@Override
	protected ColumnID[] getStorageID() {
		return mColumnId;
	}

	@Override
	protected Class<? extends Account> getAccountType() {
		return FacebookAccount.class;
	}

	@Override
	public RestorableBlob getColumnSettings() {
		RestorableBlob params = new RestorableBlob(getClass(), RESTORE_VERSION);
		// The user is saved only when present, so the blob may carry no entries beyond class and
		// version.
		if (containsParam("columndb:user"))
			params.put("user", getParamString("columndb:user"));
		return params;
	}

	@Override
	public String getColumnName(Context c) {
		return c.getString(R.string.column_facebook_wall);
	}
	
	@Override
	public void onRefresh() {
		refreshFromSource(false, false, true, true, false);
	}
}
