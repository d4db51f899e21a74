/*
 * Shows the lists loaded for a user as a multi-choice dialog and starts a membership update when
 * the user confirms. UserListsLoader delivers entries through onListsLoaded, which stores and
 * shows them. Ticks go to a ListChoiceListener, and OK starts a ListMembershipUpdater only if some
 * tick differs from its entry's flag. The updater's onListsChanged stores the result.
 */
package com.bridatra.touiteur.profile.list;

import android.content.DialogInterface;

import com.bridatra.ThemedDialogs;
import com.bridatra.touiteur.BaseTouiteurActivity;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;
import com.galdenix.twitter.UserTwitterFull;

import java.util.ArrayList;

/**
 * Shows the dialog to pick the lists a user belongs to
 */
public final class ListPicker implements ListPickerCallback {

    public final BaseTouiteurActivity activity;
    public ArrayList<ListEntry> lists;
    /**
     * Set once lists have been delivered through onListsLoaded.
     */
    public boolean changed = false;
    public UserTwitterFull user;

    public ListPicker(BaseTouiteurActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onListsLoaded(ArrayList<ListEntry> result) {
        changed = true;
        lists = result;

        showListPicker(result);
    }

    public final void showListPicker(ArrayList<ListEntry> listEntries) {
        // Skips everything, toasts included, once the activity is closing.
        if (activity.isFinishing())
            return;

        // Null comes from the loader when it had no user; the list is empty when no account
        // yielded any list.
        if (listEntries == null) {
            ToastUtils.showLongToast(activity, R.string.toastlist_error_network);
        } else if (listEntries.isEmpty()) {
            ToastUtils.showShortToast(activity, R.string.toastlist_error_nolists);
        } else {
            final ListChoiceListener choiceListener = new ListChoiceListener(listEntries);
            String[] listnames = new String[listEntries.size()];
            for (int i = 0; i < listEntries.size(); i++)
                listnames[i] = listEntries.get(i).list.getFullname();
            ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(activity);
            // The listener's checked array gives the initial ticks, and the listener updates it on
            // each click.
            builder.setMultiChoiceItems(
                    listnames,
                    choiceListener.checked,
                    choiceListener
            );
            builder.setTitle(R.string.dialog_list_title);
            // Cancel discards the ticks; the entries keep their selected flags because clicks
            // touch only the checked array.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            boolean hasChanges = false;
                            final int size = choiceListener.lists.size();
                            for (int i = 0; i < size; i++) {
                                if (ListChoiceListener.isChanged(i, choiceListener.checked, choiceListener.lists)) {
                                    hasChanges = true;
                                    break;
                                }
                            }
                            if (hasChanges) {
                                // Gets the dialog's ticks as its comparison array, so it sets each
                                // changed entry to its tick.
                                new ListMembershipUpdater(activity, ListPicker.this, choiceListener.lists, choiceListener.checked).execute();
                            }
                        }
                    });
            builder.show();
        }
    }

    @Override
    public final void onListsChanged(ArrayList<ListEntry> result) {
        lists = result;
    }
}
