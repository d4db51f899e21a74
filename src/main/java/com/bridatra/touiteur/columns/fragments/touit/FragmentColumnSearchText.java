/*
 * Runs a text-search column: it builds either a live streaming search list or a plain search list
 * from the column data, and feeds it the search term plus the user's search-retweets preference. A
 * live list is started in onActivityCreated and stopped in onDestroy, with the column data as its
 * stream life-cycle listener, and streamed touits are inserted on the UI thread. The saved scroll
 * position is keyed on the saved search id, or else the search term. The generic base-class hooks
 * cast the column data and list to the search-text types and forward to typed overloads.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.touiteur.AccountRegistry;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.stream.LiveStreamStateListener;
import com.bridatra.socialapi.stream.StreamTouitHandler;
import com.bridatra.socialapi.stream.twitter.TouitListSearchTextStream;
import com.bridatra.socialapi.twitter.TouitListSearchText;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.ColumnID;
import com.bridatra.touiteur.ColumnIDSearch;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.PlumeToaster;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchText;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

public class FragmentColumnSearchText extends FragmentTouitColumn implements StreamTouitHandler<TwitterNetwork> {

	@Override
	public void onColumnDataChanged(ColumnData column) {
		// The cast throws ClassCastException if the column is not a
		// ColumnRestorableTwitterSearchText.
		onColumnDataChanged((ColumnRestorableTwitterSearchText) column);
	}

	@Override
	protected void setupTouitList(TouitListThreaded touitList) {
		setupTouitList((TouitListSearchText) touitList);
	}

	@Override
	TouitListThreaded createTouitList() {
		return createSearchTextList();
	}

	@Override
	protected TouitListManager<TouitListSearchText, TwitterNetwork> createListManager(ExtendedListView view, boolean scrollToNewTouit) {
		return new TouitListManager<TouitListSearchText, TwitterNetwork>(getActivitySender(), view, false, scrollToNewTouit);
	}

	public void onColumnDataChanged(ColumnRestorableTwitterSearchText column) {
		super.onColumnDataChanged(column);
		// The stored position is keyed on the search id or term (see getPositionStorageID), and
		// either may have just changed.
		resetStoragePos();

		// Before setupTouitList has run there is no list yet; setupTouitList applies the term
		// itself later.
		if (getListManager()!=null && getListManager().getTouitList()!=null) {
			final boolean searchRTs = UserPreferences.getInstance().getBoolean(UserPreferences.SearchRetweets);
			// The column is renamed only when setSearchTerm returns true.
			if (((TouitListSearchText) getListManager().getTouitList()).setSearchTerm(((ColumnRestorableTwitterSearchText) getColumnData()).getSearchTerm(), searchRTs))
				updateColumnName();
		}
		// Runs whether or not a list exists.
		updateColumnViews(true);
	}

	@Override
	protected boolean needCircleAnimation() {
		return false;
	}

	TouitListSearchText createSearchTextList() {
		final TwitterAccount defaultter = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
		final TouitListSearchText list;

		// The column data decides between a streaming and a plain list, and the choice is fixed
		// for the life of the list.
		if (((ColumnRestorableTwitterSearchText) getColumnData()).isLiveColumn()) {
			final TouitListSearchTextStream touitList = new TouitListSearchTextStream(defaultter, getSortOrder(), TouitListThreaded.WaitToDisplay.LOADING);
			// Requires the column data to also implement LiveStreamStateListener, or the cast
			// throws.
			touitList.addStreamLifeCycleListener((LiveStreamStateListener) getColumnData());
			list = touitList;
		} else {
			list = new TouitListSearchText(defaultter, getSortOrder(), TouitListThreaded.WaitToDisplay.LOADING);
		}
		return list;
	}

	protected void setupTouitList(TouitListSearchText touitList) {
		super.setupTouitList(touitList);

		// Only a stream list is told to report to this fragment, which is how streamAddTouit
		// receives touits.
		if (touitList instanceof TouitListSearchTextStream) {
			((TouitListSearchTextStream) touitList).setUpdateMonitor(this);
		}

		final boolean searchRTs = UserPreferences.getInstance().getBoolean(UserPreferences.SearchRetweets);
		touitList.setSearchTerm(((ColumnRestorableTwitterSearchText) getColumnData()).getSearchTerm(), searchRTs);
	}

	@Override
	public boolean canRestore() {
		// A search id of -1 marks a search that is not saved, so the column cannot be restored.
		return ((ColumnRestorableTwitterSearchText) getColumnData()).getSearchId()!=-1;
	}

	@Override
	protected ColumnID[] getPositionStorageID() {
		// Three cases: saved id 7 with term "x" gives ColumnIDSearch(7, "x"); no id but term "x"
		// gives ColumnIDSearch(-1, "x"); no id and a null term gives the generic SEARCH kind.
		return ((ColumnRestorableTwitterSearchText) getColumnData()).getSearchId()!=-1
				? new ColumnID[] { new ColumnIDSearch(((ColumnRestorableTwitterSearchText) getColumnData()).getSearchId(), ((ColumnRestorableTwitterSearchText) getColumnData()).getSearchTerm()) }
				: ((ColumnRestorableTwitterSearchText) getColumnData()).getSearchTerm()!=null
					? new ColumnID[] { new ColumnIDSearch(-1, ((ColumnRestorableTwitterSearchText) getColumnData()).getSearchTerm()) }
					: new ColumnID[] { new ColumnID(ColumnPositionStore.ColumnKind.SEARCH) };
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final TouitListSearchText touitList = (TouitListSearchText) getListManager().getTouitList();
		if (touitList instanceof TouitListSearchTextStream) {
			((TouitListSearchTextStream) touitList).startSearch();
			((TouitListSearchTextStream) touitList).addStreamLifeCycleListener((LiveStreamStateListener) getColumnData());
		}
	}

	@Override
	public void onDestroy() {
		// The null check covers a fragment destroyed before its list manager was created.
		if (getListManager()!=null) {
			final TouitListSearchText touitList = (TouitListSearchText) getListManager().getTouitList();
			if (touitList instanceof TouitListSearchTextStream) {
				((TouitListSearchTextStream) touitList).stopSearch();
				((TouitListSearchTextStream) touitList).removeStreamLifeCycleListener((LiveStreamStateListener) getColumnData());
			}
		}
		// The stream is stopped and unregistered before the base class tears down.
		super.onDestroy();
	}

	private final Runnable reloadNewerTask = new Runnable() {
		@Override
		public void run() {
			reloadNewerFromNetwork(true);
		}
	};

	@Override
	public int getUnreadCount() {
		if (getListManager()!=null) {
			final TouitListSearchText touitList = (TouitListSearchText) getListManager().getTouitList();
			// Only streaming lists count unread touits; a plain search column always reports 0.
			if (touitList instanceof TouitListSearchTextStream) {
				return ((TouitListSearchTextStream) touitList).getUnreadCount();
			}
		}
		return 0;
	}

	@Override
	public boolean canContainTouit(TimeStampedTouit touit) {
		// Search results are not filtered, so any touit is accepted.
		return true;
	}

	@Override
	public Boolean streamAddTouit(final TimeStampedTouit<TwitterNetwork> touit) {
		// The stream may call in off the UI thread, so the insert is posted there and the method
		// returns null without waiting for it.
		Touiteur.uiHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				insertTouit(touit);
			}
		});
		return null;
	}

	@Override
	public void thListStep(TouitListThreaded l, TouitListThreaded.ThreadedListProgressHandler.ProgressStep step) {
		// The no-results toast needs a finished load with nothing still loading, no content
		// touits, and a fragment still attached; super is called in every case.
		if (step==TouitListThreaded.ThreadedListProgressHandler.ProgressStep.LOAD_FINISHED
				&& l!=null
				&& !l.isStillLoading()
				&& !l.getLoadedTouits().hasContentTouits()
				&& getActivity()!=null)
			PlumeToaster.showShortToast(getActivity(), R.string.search_noresults);
		super.thListStep(l, step);
	}

	@Override
	public void streamCatchupStarted(@NonNull Account<TwitterNetwork> account, int touitType) {
		// ignore
	}

	@Override
	public void streamCatchupFinished(@NonNull Account<TwitterNetwork> account, int touitType, boolean success) {
		// ignore
	}

	@Override
	public void streamStartAdding(@NonNull Account<TwitterNetwork> account) {
		// ignore
	}

	@Override
	public void streamFinishedAdding(@NonNull Account<TwitterNetwork> account, int touitType) {
		// ignore
	}

	@Override
	public TimeStampedTouit<TwitterNetwork> getStreamNewest(@NonNull Account<TwitterNetwork> account, int touitType) {
		// No newest touit is reported to the stream for this column.
		return null;
	}

	@Override
	protected String getBusyStatus() {
		// The busy status text is the column's display name.
		return ((ColumnRestorableTwitterSearchText) getColumnData()).getColumnName();
	}
}
