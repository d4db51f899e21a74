/*
 * Shows a column of Twitter user search results for one search term, using the default Twitter
 * account from AccountRegistry. The term is kept in the fragment's parameters under BUNDLE_TERM,
 * and every other method reads it from there. getColumnSettings saves the term under "user" with
 * version 1, and the restoring constructor reads it back. setupTouitList passes the term and the
 * "SearchRetweets" setting to the list, and a toast tells the user when a load finds no results.
 */
package com.bridatra.touiteur;

import android.content.Context;

import com.bridatra.Toaster;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListSearchUser;
import com.bridatra.socialapi.twitter.TwitterAccount;

public class FragmentColumnSearchUser extends FragmentTouitColumnVolatile {

	private static final String BUNDLE_TERM = "usersearch:term";

	private static final String RESTORABLE_TERM = "user";
	
	private static final int RESTORE_VERSION = 1;

	public FragmentColumnSearchUser() {
	}

	public FragmentColumnSearchUser(RestorableBlob restorable) throws ImpossibleToRestoreColumnException {
		super(restorable);
		// Blobs written with a newer version than 1 are rejected; blobs at version 1 or lower are
		// accepted.
		if (restorable.getVersion()>RESTORE_VERSION) {
			throw new ImpossibleToRestoreColumnException();
		}
		// Goes through setSearchUser so the term lands in the parameters; if no list manager
		// exists yet, only the parameter is stored and setupTouitList reads it later.
		setSearchUser(restorable.getString(RESTORABLE_TERM));
	}


	@Override
	protected TouitListManagerSearch createListManager() {
		return new TouitListManagerSearch(getActivitySender(), this, this, null);
	}

	@Override
	public RestorableBlob getColumnSettings() {
		RestorableBlob restorable = new RestorableBlob(getClass(), RESTORE_VERSION);
		restorable.put(RESTORABLE_TERM, getParamString(BUNDLE_TERM));
		return restorable;
	}

	public void setSearchUser(String term) {
		putParamString(BUNDLE_TERM, term);
		// The column name is refreshed only when the manager's setSearchTerm returns true.
		if (mListManager!=null)
			if (((TouitListManagerSearch) mListManager).setSearchTerm(term))
				updateColumnName();
	}

	public String getSearchTerm() {
		return getParamString(BUNDLE_TERM);
	}

	@Override
	public TouitListThreaded createTouitList_internal() {
		return new TouitListSearchUser(AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class));
	}

	@Override
	protected void setupTouitList(TouitListThreaded list) {
		super.setupTouitList(list);
		// mSettings is read just after this call, so assertSettings must stay before it.
		assertSettings();
		// Retweets are left out of the search unless the setting is present and true.
		boolean searchRt = mSettings.getBoolean("SearchRetweets", false);
		((TouitListSearchUser) list).setSearchTerm(getParamString(BUNDLE_TERM), searchRt);
	}

	@Override
	public String getColumnName(Context ctx) {
		return ctx.getString(R.string.msg_refreshing_searching, getParamString(BUNDLE_TERM));
	}

	@Override
	protected ColumnPositionStore.ColumnKind getDisplayMode() {
		return ColumnPositionStore.ColumnKind.SEARCH;
	}

	@Override
	public void thListStep(TouitListThreaded list, TouitListThreaded.ThreadedListProgressHandler.ProgressStep step) {
		// The toast needs an attached activity, so nothing is shown once the fragment has no
		// activity.
		if (step==TouitListThreaded.ThreadedListProgressHandler.ProgressStep.LOADED_NOTHING && getActivity()!=null) Toaster.createToast(getActivity(), R.string.search_noresults, R.drawable.toast_other);
		super.thListStep(list, step);
	}

	@Override
	protected String getBusyStatus(TouitListThreaded list) {
		return getColumnName();
	}

}
