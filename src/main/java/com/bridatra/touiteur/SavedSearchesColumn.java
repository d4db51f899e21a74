/*
 * A BusyDialogTask that lists saved searches. execute refreshes the search history and reloads the
 * adapter on the calling thread, and it never uses the callback it receives. Choosing an item
 * builds a restorable text or user search column and hands it to the host. Dismissing the dialog
 * refreshes the host.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.widget.BaseAdapter;

import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchText;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchUser;

public class SavedSearchesColumn extends BusyDialogTask  {

	public SavedSearchesColumn(Context context, ColumnCallbacks callbacks) {
		super();
		// Rejected here because onItemSelected and onDismissed both call the host.
		if (callbacks == null)
			throw new NullPointerException("Dunno where to put the search fragment");

		this.adapter = new SavedSearchAdapter(context);
		this.columnHost= callbacks;
		this.context = context;
	}

	private final ColumnCallbacks columnHost;
	protected final SavedSearchAdapter adapter;
	private final Context context;

	public int getTitleResId() {
		return R.string.saved_searches;
	}

	@Override
	final String getTitle() { return context.getString(getTitleResId()); }
	@Override
	final void onSelectAll() {};
	@Override
	final boolean hasAllOption() { return false; }

	@Override
	public final void execute(BusyDialogTask.TaskCallback callback) {
		// The history is refreshed before the reload so the adapter shows the current entries.
		adapter.searchHistory.refresh();
		adapter.reload();
	}

	@Override
	public final void onTaskFinished() {
	}

	@Override
	public final String getThreadName() {
		return null;
	}

	@Override
	final void onDismissed() {
		columnHost.refresh();
	}

	@Override
	public final BaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onItemSelected(int position) {
		SavedSearchAdapter.SearchItem item = (SavedSearchAdapter.SearchItem) adapter.getItem(position);
		// Any type other than Text is treated as a user search. A text search takes the whole
		// value, while a user search takes only its text.
		if (item.type==SearchKey.SearchType.Text) {
			ColumnRestorableTwitterSearchText searchTwitterTask = new ColumnRestorableTwitterSearchText(item.value);
			columnHost.onColumnRestored(searchTwitterTask);
		} else {
			ColumnRestorableTwitterSearchUser searchUserTask = new ColumnRestorableTwitterSearchUser(item.value.text);
			columnHost.onColumnRestored(searchUserTask);
		}
	}
}
