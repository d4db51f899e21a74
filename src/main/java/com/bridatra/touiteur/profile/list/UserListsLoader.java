/*
 * Builds in the background one entry per list of each Twitter account the registry returns,
 * marking whether the given user belongs to it. onPreExecute shows a progress dialog.
 * doInBackground fetches each account's lists and then asks about membership in each one.
 * onPostExecute passes the result to the callback and closes the dialog. The users argument of
 * execute is not read; the user comes from the constructor.
 */
package com.bridatra.touiteur.profile.list;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import co.tophe.HttpUriParameters;
import co.tophe.TopheException;
import co.tophe.UriParams;

import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.UserTwitterFull;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the lists of every Twitter account and whether the user is a member of each
 */
public class UserListsLoader extends AsyncTask<User, Void, ArrayList<ListEntry>> {
    private ProgressDialog progressDialog;
    private final AppCompatActivity activity;

    private final UserTwitterFull user;

    private final ListPickerCallback callback;

    /**
     * Taken once when the task is built; it supplies the accounts queried.
     */
    private final AccountRegistry prefs = AccountRegistry.getInstance();

    @Override
    protected void onPostExecute(ArrayList<ListEntry> result) {
        super.onPostExecute(result);
        
        // Runs before the dialog is dismissed; a null result also reaches the callback.
        callback.onListsLoaded(result);
        if (this.progressDialog != null) {
            try {
                // A failing dismiss, such as when the activity's window is gone, is ignored so the
                // task ends quietly.
                progressDialog.dismiss();
            } catch (Throwable ignore) {
            }
        }
    }

    public UserListsLoader(AppCompatActivity activity, ListPickerCallback callback, UserTwitterFull user) {
        this.user = user;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.dialog_list_title);
        progressDialog.setMessage(activity.getString(R.string.msg_refreshing_lists2));
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field keeps onPostExecute from dismissing a dialog that is already
                // closed.
                progressDialog = null;
            }
        });
        progressDialog.show();
    }

    private ArrayList<ListEntry> fetchListsFor(TwitterAccount twitterAccount, UserTwitterFull user) {
        ArrayList<ListEntry> res = new ArrayList<>();

        List<UserTweetList> lists = null;
        try {
            TwitterClient client = twitterAccount.getClient();
            lists = client.getUserLists(twitterAccount.getUser());
        } catch (TopheException e) {
            // A failed lists fetch is only logged; that account then adds no entries.
            PlumeLog.logDebug(UserListsLoader.class, "No user lists : " + e.getMessage());
        }
        if (lists != null && lists.size() != 0) {
            UserTwitterFull isMember;
            for (UserTweetList list : lists) {
                isMember = null;
                try {
                    TwitterClient client = twitterAccount.getClient();
                    HttpUriParameters params = new UriParams(4);
                    params.add("list_id", list.getListId());
                    // Sends the numeric user id when it is non-zero, otherwise the screen name.
                    if (user instanceof UserTwitterFull && user.getUserId() != 0) {
                        params.add("user_id", user.getUserId());
                    } else {
                        params.add("screen_name", user.getScreenName());
                    }
                    params.add("include_entities", false);
                    params.add("skip_status", true);

                    // Membership is read from whether this returns a user: a non-null result
                    // counts as member.
                    isMember = TwitterClient.execute(client.buildRequest("lists/members/show", TwitterClient.EndpointKind.apiKind, params, null, TwitterClient.userFullParser));
                } catch (TopheException e) {
                    // Any failure leaves isMember null, so the list shows unticked; temporary
                    // failures log at debug level, others as warnings with the exception.
                    if (e.isTemporaryFailure()) {
                        PlumeLog.logDebug(UserListsLoader.class, "Failed to get followers for " + user + " in " + list.getFullname() + " " + e.getMessage());
                    } else {
                        PlumeLog.logWarning(UserListsLoader.class, "Failed to get followers for " + user + " in " + list.getFullname(), e);
                    }
                }

                res.add(new ListEntry(twitterAccount, user, (isMember == null) ? false : true, list));
            }
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ArrayList<ListEntry> doInBackground(User... users) {
        // A null user yields a null result, which ListPicker answers with its network-error toast.
        if (user == null)
            return null;

        ArrayList<ListEntry> listMemberships = new ArrayList<>();
        // Entries from all accounts are concatenated in account order, with each account's lists
        // in the order they were returned.
        for (TwitterAccount account : prefs.getAccountsOfType(TwitterAccount.class)) {
            listMemberships.addAll(fetchListsFor(account, user));
        }

        return listMemberships;
    }
}
