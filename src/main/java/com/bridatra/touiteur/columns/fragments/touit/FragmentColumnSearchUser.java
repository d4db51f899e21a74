/*
 * Runs a user-search column on the volatile column base: it builds a user-search list on the
 * default Twitter account and passes it the column's search term, with the second setSearchTerm
 * argument always false. A toast appears when a finished load has no results.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.touiteur.AccountRegistry;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListSearchUser;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.PlumeToaster;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchUser;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

public class FragmentColumnSearchUser extends FragmentTouitColumnVolatile {

	@Override
	public void onColumnDataChanged(ColumnData column) {
		onColumnDataChanged((ColumnRestorableTwitterSearchUser) column);
	}

	@Override
	protected void setupTouitList(TouitListThreaded touitList) {
		setupTouitList((TouitListSearchUser) touitList);
	}

	@Override
	TouitListThreaded createTouitList() {
		return createUserList();
	}

	@Override
	protected TouitListManager<TouitListSearchUser, TwitterNetwork> createListManager(ExtendedListView view, boolean scrollToNewTouit) {
		return new TouitListManager<TouitListSearchUser, TwitterNetwork>(getActivitySender(), view, false, scrollToNewTouit);
	}

	public void onColumnDataChanged(ColumnRestorableTwitterSearchUser column) {
		super.onColumnDataChanged(column);
		// Nothing happens when no list exists yet, since setupTouitList sets the term later.
		// Unlike the text-search column, this does not reset the stored position or refresh the
		// column views.
		if (getListManager()!=null && getListManager().getTouitList()!=null)
			if (((TouitListSearchUser) getListManager().getTouitList()).setSearchTerm(((ColumnRestorableTwitterSearchUser) getColumnData()).getSearchTerm(), false))
				updateColumnName();
	}

	TouitListSearchUser createUserList() {
		// Unlike the text-search list, no sort order is passed here.
		return new TouitListSearchUser(AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class), TouitListThreaded.WaitToDisplay.LOADING);
	}

	protected void setupTouitList(TouitListSearchUser touitList) {
		super.setupTouitList(touitList);

		// Passes false here, as onColumnDataChanged does, so both paths set the same flag.
		touitList.setSearchTerm(((ColumnRestorableTwitterSearchUser) getColumnData()).getSearchTerm(), false);	
	}

	@Override
	public void thListStep(TouitListThreaded l, TouitListThreaded.ThreadedListProgressHandler.ProgressStep step) {
		// Same no-results rule as the text-search column: finished, not still loading, empty of
		// content touits, activity attached.
		if (step==TouitListThreaded.ThreadedListProgressHandler.ProgressStep.LOAD_FINISHED
				&& l!=null
				&& !l.isStillLoading()
				&& !l.getLoadedTouits().hasContentTouits()
				&& getActivity()!=null)
			PlumeToaster.showShortToast(getActivity(), R.string.search_noresults);
		super.thListStep(l, step);
	}

	@Override
	protected String getBusyStatus() {
		return ((ColumnRestorableTwitterSearchUser) getColumnData()).getColumnName();
	}
}
