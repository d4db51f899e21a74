/*
 * Refreshes the user's Twitter lists in the local Lists table and offers them as a pick list. The
 * constructor fills lists and an adapter of full names from the database in the same order, so
 * adapter positions index lists. execute clears the table, then fetches and inserts the lists of
 * each authorized Twitter account. onTaskFinished reloads both lists and the adapter from the
 * table. onItemSelected turns the picked position back into a list and has the host load it as a
 * column.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import co.tophe.TopheException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterList;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.ArrayList;
import java.util.List;

public class TrendListsHandler extends BusyDialogTask {
	
	private final TouiteurActivity host;
	
    private final StringListAdapter adapter;
	private final ListDatabase database;
    private ArrayList<UserTweetList> lists;

	public TrendListsHandler(TouiteurActivity host) {
		// onItemSelected casts host to ColumnHost, so a host without it is rejected at
		// construction instead of failing later.
		if (!(host instanceof ColumnHost))
			throw new IllegalStateException("Can't use TrendListsDWRHandler in "+host);
		
		this.host = host;
		database = ListDatabase.getInstance();
    	lists = database.getLists();
		ArrayList<String> listnames = new ArrayList<String>(lists.size());

        for (int i = 0; i < lists.size(); i++) {
            listnames.add(lists.get(i).getFullname());
        }
		adapter = new StringListAdapter(host, listnames);
		// With auto-notify off, the clear and add calls in onTaskFinished do not each trigger a
		// notifyDataSetChanged.
		adapter.setNotifyOnChange(false);
	}

	static final class StringListAdapter extends ArrayAdapter<String> {

		public StringListAdapter(Context context, List<String> listnames) {
			super(context, R.layout.simple_list_item, listnames);
		}
		
	}

	@Override
	public final void execute(TaskCallback completion) {
		// The old rows are committed as deleted before any network call, so an account whose fetch
		// fails adds no rows until the next refresh.
		database.database.beginTransaction();
		try {
			database.database.delete("Lists", null, null);
			database.database.setTransactionSuccessful();
		} finally {
			try {
				database.database.endTransaction();
			} catch (IllegalStateException | SQLException e) {
			}
		}
		PlumeLog.logDebug(ListDatabase.class, "Lists deleted");

		ArrayList<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
		for (int i=0; i<accounts.size(); i++) {
			TwitterAccount lastAuthedAccount = accounts.get(i);
			if (lastAuthedAccount.isAccountAuthorized()) {
				PlumeLog.logVerbose(TrendListsHandler.class, "Gathering lists for "+lastAuthedAccount);
				try {
					// This local lists shadows the field, which changes only in onTaskFinished.
					List<UserTweetList> lists = lastAuthedAccount.getClient().getUserLists(lastAuthedAccount.getUser());
					for (UserTweetList newList : lists) {
						ContentValues values = new ContentValues(5);
						values.put("NAME", newList.getFullname());
						values.put("SHORTNAME", newList.getName());
						// USER holds the key of the account that fetched the list, while FROMUSER
						// holds the key of the list's owner.
						values.put("USER", AccountRegistry.getAccountKey(lastAuthedAccount));
						values.put("ID", Long.valueOf(newList.getListId()));
						values.put("FROMUSER", AccountRegistry.getUserKey(newList.getOwner()));
						try {
							// Each row is inserted outside any transaction, so a failed insert is
							// logged and the remaining lists are still stored.
							database.database.insertOrThrow("Lists", null, values);
						} catch (SQLException e) {
							PlumeLog.logError(ListDatabase.class, "addList exception: "+values, e);
						}
					}
					// Reached only after a successful fetch.
					lastAuthedAccount.setCanShowRateLimit();
				} catch (TwitterException e) {
					// Temporary failures are logged as warnings and others as errors; in both
					// cases the Twitter error is passed to the host.
					if (e.isTemporaryFailure()) {
						PlumeLog.logWarning(TrendListsHandler.class, "getLatestLists failed "+e.getMessage());
					} else {
						PlumeLog.logError(TrendListsHandler.class, "getLatestLists Exception", e);
					}
					host.handleTwitterError(e.getTwitterError(), 0);
				} catch (TopheException e) {
					if (e.isTemporaryFailure()) {
						PlumeLog.logWarning(TrendListsHandler.class, "getLatestLists failed "+e.getMessage());
					} else {
						PlumeLog.logError(TrendListsHandler.class, "getLatestLists Exception", e);
					}
				} catch (NullPointerException e) {
					// A null pointer while fetching or storing is logged, and the loop moves on to
					// the next account.
					PlumeLog.logInfo(TrendListsHandler.class, "getLatestLists Exception", e);
				}
			}
		}
		// completion may be null, in which case no one is told the work is done.
		if (completion!=null)
			completion.onDone();
	}

	@Override
	public final void onTaskFinished() {
		lists = new ArrayList<UserTweetList>(database.getLists());
		adapter.clear();
	    for (int i = 0; i < lists.size(); i++) {
	    	adapter.add(lists.get(i).getFullname());
	    }
	}

	@Override
	public final BaseAdapter getAdapter() {
		return adapter;
	}

	@Override
	public final void onItemSelected(int position) {
		// position is valid only while the adapter and lists were filled from the same query in
		// the same order.
		ColumnRestorableTwitterList ctl = new ColumnRestorableTwitterList(lists.get(position));
		((ColumnHost)host).loadList(ctl);
	}

	@Override
	public final String getThreadName() {
		return host.getString(R.string.msg_refreshing_lists2);
	}

	@Override
	final String getTitle() {
		return host.getString(R.string.menu_viewlist);
	}

	@Override
	final boolean hasAllOption() {
		return false;
	}

	@Override
	final void onSelectAll() {
	}

}
