/*
 * Applies the membership edits from the list dialog as Twitter list add and remove calls off the
 * UI thread. onPreExecute runs first on the UI thread: it flips each entry whose selected flag
 * differs from the given array so the flag holds the wanted state, collects those entries and
 * toasts one line per change. doInBackground then posts one request per collected entry in order
 * and stops at the first failure. onPostExecute hands all entries to the callback and reports any
 * error.
 */
package com.bridatra.touiteur.profile.list;

import android.os.AsyncTask;

import co.tophe.TopheException;
import co.tophe.body.HttpBodyParameters;
import co.tophe.body.HttpBodyUrlEncoded;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.touiteur.BaseTouiteurActivity;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.UserTwitterFull;

import java.util.ArrayList;

/**
 * Class that updates the list membership
 */
class ListMembershipUpdater extends AsyncTask<Void, Void, TopheException> {
    private final ArrayList<ListEntry> entries;
    /**
     * Set by onPreExecute and read by the later steps; it is empty until then.
     */
    private ArrayList<ListEntry> changedEntries;
    /**
     * Indexed alongside entries, so it must be at least as long.
     */
    private final boolean[] originalChecks;
    private final BaseTouiteurActivity context;

    private final ListPickerCallback callback;

    @Override
    protected void onPostExecute(TopheException errorMessage) {
        super.onPostExecute(errorMessage);
        // Reports the entries even on error: the entries the server did not apply hold their
        // former selected flag again.
        callback.onListsChanged(entries);

        // A failure tells the user, as the profile's other tasks do.
        if (errorMessage instanceof TwitterException) {
            // A TwitterException carries the Twitter error for the activity to handle; any other
            // failure gets the generic update-failed toast.
            context.handleTwitterError(TwitterException.class.cast(errorMessage).getTwitterError(), R.string.toastlist_error_update);
        } else if (errorMessage != null) {
            ToastUtils.showLongToast(context, R.string.toastlist_error_update);
        }
    }

    public ListMembershipUpdater(BaseTouiteurActivity context, ListPickerCallback callback, ArrayList<ListEntry> entries, boolean[] originalChecks) {
        this.entries = entries;
        this.changedEntries = new ArrayList<>();
        this.originalChecks = originalChecks;
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ArrayList<ListEntry> changes = new ArrayList<>();
        final int size = entries.size();
        for (int i = 0; i < size; i++) {
            // Example: with the flag false and the array true the user ticked the list, so the
            // flag becomes true and a create request follows.
            if (originalChecks[i] != entries.get(i).selected) {
                entries.get(i).selected = !entries.get(i).selected;
                changes.add(entries.get(i));
            }
        }
        changedEntries = changes;

        final String toastMsg = buildToastMessage();
        // Empty when nothing changed, so no toast is shown then.
        if (toastMsg.length() > 1) {
            ToastUtils.showShortToast(context, toastMsg);
        }
    }

    private String buildToastMessage() {
        final StringBuilder toastMessageBuilder = new StringBuilder();
        final int changesSize = changedEntries.size();
        // Lines are joined by newlines; a selected entry reads as added to the list, otherwise as
        // removed, each with the user's screen name and the list name.
        for (int i = 0; i < changesSize; i++) {
            if (i > 0)
                toastMessageBuilder.append('\n');
            if (changedEntries.get(i).selected)
                toastMessageBuilder.append(context.getResources().getString(R.string.toast_addedtolist, changedEntries.get(i).user.getScreenName(), changedEntries.get(i).list.getName()));
            else
                toastMessageBuilder.append(context.getResources().getString(R.string.toast_removedFromList, changedEntries.get(i).user.getScreenName(), changedEntries.get(i).list.getName()));
        }
        return toastMessageBuilder.toString();
    }

    @Override
    protected TopheException doInBackground(Void... params) {
        return applyMembershipChanges();
    }

    private TopheException applyMembershipChanges() {
        int applied = 0;
        try {
            // Requests run one at a time in list order; applied counts those that succeeded, so
            // the catch knows where to roll back.
            for (ListEntry listEntry : changedEntries) {
                final TwitterClient client = listEntry.account.getClient();
                if (listEntry.selected) {
                    UserTweetList list = listEntry.list;
                    User<TwitterNetwork> user = listEntry.user;
                    HttpBodyParameters params = new HttpBodyUrlEncoded(2);
                    params.add("list_id", list.getListId());
                    // The numeric user id is sent when it is known and non-zero, otherwise the
                    // screen name.
                    if (user instanceof UserTwitterFull && ((UserTwitterFull) user).getUserId() != 0L) {
                        params.add("user_id", ((UserTwitterFull) user).getUserId());
                    } else {
                        params.add("screen_name", user.getScreenName());
                    }
                    // Adds the user to the list; the destroy call below removes it. A
                    // TopheException from either call ends the loop.
                    TwitterClient.execute(client.buildPostRequest("lists/members/create", TwitterClient.EndpointKind.apiKind, params, client.userTweetListLoader));
                } else {
                    UserTweetList list = listEntry.list;
                    User<TwitterNetwork> user = listEntry.user;
                    HttpBodyParameters params = new HttpBodyUrlEncoded(2);
                    params.add("list_id", list.getListId());
                    if (user instanceof UserTwitterFull && ((UserTwitterFull) user).getUserId() != 0L) {
                        params.add("user_id", ((UserTwitterFull) user).getUserId());
                    } else {
                        params.add("screen_name", user.getScreenName());
                    }
                    TwitterClient.execute(client.buildPostRequest("lists/members/destroy", TwitterClient.EndpointKind.apiKind, params, client.userTweetListLoader));
                }
                applied++;
            }
            return null;
        } catch (TopheException e) {
            // The failed change and those after it are not applied: their selected flag goes back.
            for (ListEntry unapplied : changedEntries.subList(applied, changedEntries.size()))
                unapplied.selected = !unapplied.selected;
            PlumeLog.logError(ListMembershipUpdater.class, "Error on adding user to list : " + e.getMessage());
            // Returned rather than thrown, so onPostExecute receives it on the UI thread.
            return e;
        }
    }
}
