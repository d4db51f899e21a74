/*
 * Dialog handler that lists saved searches through a SavedSearchesAdapter and turns the chosen
 * entry into a search column handed to the OutputColumnHandler. Refreshing reloads the adapter
 * from the saved-searches store.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.widget.BaseAdapter;

import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchText;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchUser;

public class SavedSearchDWR extends DialogWithRefreshHandler {

	private final OutputColumnHandler outputHandler;
	protected final SavedSearchesAdapter tm;
	private final Context context;
	
	public SavedSearchDWR(Context context, OutputColumnHandler outputHandler) {
		// Fails at construction rather than on the first selection, since every selection goes to
		// outputHandler.
		if (outputHandler==null)
			throw new NullPointerException("Dunno where to put the search fragment");
		this.tm = new SavedSearchesAdapter(context);
		this.outputHandler = outputHandler;
		this.context = context;
	}

	@Override
	public void refreshDialogWR(DialogRefreshListener lsnr) {
		// Reloads the adapter's items from the store.
		tm.refresh();
	}

	@Override
	public void updateAdapterDialogWR() {
	}

	@Override
	public BaseAdapter getAdapterDialogWR() {
		return tm;
	}

	@Override
	public void onSelectItemDialogWR(int which) {
		// Text searches build their column from the whole SearchInfo, id included. Every other
		// type is treated as a user search and gets only the query string.
		SavedSearchesAdapter.SavedSearchItem item = (SavedSearchesAdapter.SavedSearchItem) tm.getItem(which);
		if (item.type==SearchKind.SearchType.Text) {
			ColumnRestorableTwitterSearchText column = new ColumnRestorableTwitterSearchText(item.info);
			outputHandler.handleOutputColumn(column);
		} else {
			ColumnRestorableTwitterSearchUser column = new ColumnRestorableTwitterSearchUser(item.info.getQuery());
			outputHandler.handleOutputColumn(column);
		}
	}

	@Override
	public String getBusyMessageDialogWR() {
		return null;
	}
	
	@Override
	boolean showsAllOption() {
		return false;
	}

	public int getTitle() {
		return R.string.saved_searches;
	}

	@Override
	String getDialogTitle() {
		return context.getString(getTitle());
	}

	@Override
	void onAllSelected() {}

}
