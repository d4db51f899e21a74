/*
 * Backs a refreshable dialog that lists the Twitter lists of the user's accounts and opens the
 * chosen one as a column. The list names start from the ListDatabase cache. A refresh empties that
 * cache, then fetches the lists of each authorized Twitter account into it. updateAdapterDialogWR
 * then reloads the cache into both the lists field and the adapter in the same order.
 * onSelectItemDialogWR relies on this shared order to map a tapped position back to a list.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import co.tophe.TopheException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterList;
import com.bridatra.touiteur.log.TouiteurLog;

import java.util.ArrayList;
import java.util.List;

public class UserListDWR extends DialogWithRefreshHandler {

    private final TouiteurActivity activity;
    private final UserListAdapter adapter;
    private final ListDatabase dbLists;
    private ArrayList<UserTweetList> lists;

    public UserListDWR(TouiteurActivity activity) {
        // The activity must also implement OutputColumnHandler, since selection hands it the new
        // column; any other activity is rejected here.
        if (!(activity instanceof OutputColumnHandler))
            throw new IllegalStateException("Can't use TrendListsDWRHandler in " + activity); //$NON-NLS-1$
        this.activity = activity;
        this.dbLists = ListDatabase.getInstance();
        lists = this.dbLists.loadLists();
        final ArrayList<String> names = new ArrayList<String>(lists.size());
        for (int i = 0; i < lists.size(); i++) {
            names.add(lists.get(i).getFullname());
        }
        this.adapter = new UserListAdapter(activity, names);
        // With notify-on-change off, clear and add in updateAdapterDialogWR do not notify the list
        // view, so notifyDataSetChanged has to be called after an update.
        this.adapter.setNotifyOnChange(false);
    }

    @Override
    boolean showsAllOption() {
        return false;
    }

    @Override
    void onAllSelected() {
        // do nothing
    }
    
    @Override
    public void refreshDialogWR(DialogRefreshListener dialog) {
        // The cache is emptied before fetching, so a failed fetch leaves that account with no
        // stored lists.
        this.dbLists.deleteLists();

        ArrayList<TwitterAccount> twitterAccounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
        for (int i = 0; i < twitterAccounts.size(); i++) {
            TwitterAccount account = twitterAccounts.get(i);
            if (account.isAccountAuthorized()) {
                // Each account's errors are caught inside fetchListsForAccount, so one failing
                // account does not stop the others.
                this.fetchListsForAccount(account);
            }
        }

        // Finished is reported as true even when some fetches failed.
        if (dialog != null)
            dialog.refreshFinished(true);
    }

    @Override
    public void updateAdapterDialogWR() {
        this.lists = new ArrayList<UserTweetList>(this.dbLists.loadLists());
        this.adapter.clear();
        for (int i = 0; i < this.lists.size(); i++) {
            this.adapter.add(this.lists.get(i).getFullname());
        }
    }

    @Override
    public BaseAdapter getAdapterDialogWR() {
        return this.adapter;
    }

    @Override
    public void onSelectItemDialogWR(int item) {
        // item is an adapter position; it is valid only while lists and the adapter come from the
        // same load.
        ColumnRestorableTwitterList trends = new ColumnRestorableTwitterList(lists.get(item));
        ((OutputColumnHandler)activity).handleOutputColumn(trends);
    }

    @Override
    public String getBusyMessageDialogWR() {
        return activity.getString(R.string.msg_refreshing_lists2);
    }

    public int getTitle() {
        return R.string.menu_viewlist;
    }

    @Override
    String getDialogTitle() {
        return activity.getString(getTitle());
    }
    
    static private class UserListAdapter extends ArrayAdapter<String> {
        public UserListAdapter(Context context, List<String> listNames) {
            super(context, R.layout.simple_list_item, listNames);
        }
    }

    private void fetchListsForAccount(TwitterAccount account) {
        TouiteurLog.v(UserListDWR.class, "Gathering lists for " + account); //$NON-NLS-1$
        try {
            for (UserTweetList list : account.getClient().getAllUserLists(account.getUser()))
                dbLists.addList(list, account);
            // The rate-limit flag is set only after the whole fetch succeeds.
            account.setCanShowRateLimit();

        } catch (TwitterException e) {
            if (e.isTemporaryFailure()) {
                TouiteurLog.w(UserListDWR.class, "getLatestLists failed " + e.getMessage()); //$NON-NLS-1$
            } else {
                TouiteurLog.e(UserListDWR.class, "getLatestLists Exception", e); //$NON-NLS-1$
            }
            // Only Twitter API errors reach the activity, with the server error and 0; other
            // network errors are only logged.
            activity.onTwitterError(e.getServerError(), 0);

        } catch (TopheException e) {
            if (e.isTemporaryFailure()) {
                TouiteurLog.w(UserListDWR.class, "getLatestLists failed " + e.getMessage()); //$NON-NLS-1$
            } else {
                TouiteurLog.e(UserListDWR.class, "getLatestLists Exception", e); //$NON-NLS-1$
            }

        } catch (NullPointerException e) {
            TouiteurLog.i(UserListDWR.class, "getLatestLists Exception", e); //$NON-NLS-1$
        }
    }
}
