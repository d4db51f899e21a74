package com.bridatra.touiteur.columns.fragments.touit;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.bridatra.ThemedDialogs;
import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.touiteur.BaseTouiteurActivity;
import com.bridatra.touiteur.ColumnEventListener;
import com.bridatra.touiteur.ListDatabase;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.SavedSearchesDb;
import com.bridatra.touiteur.SearchKey;
import com.bridatra.touiteur.SearchToken;
import com.bridatra.touiteur.columns.ColumnRestorableDBMentions;
import com.bridatra.touiteur.columns.ColumnRestorableDBMessages;
import com.bridatra.touiteur.columns.ColumnRestorableDBTweetsMentions;
import com.bridatra.touiteur.columns.ColumnRestorableDBTwitterTimeline;
import com.bridatra.touiteur.columns.ColumnRestorableFacebookWall;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterFavorites;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterList;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchText;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchUser;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Builds and shows a single-choice dialog for switching a touit column to another built-in type, a
 * saved Twitter list or a saved search. The choices are the fixed radio entries from the layout,
 * plus one button per list from ListDatabase and one per search from SavedSearchesDb, and the
 * entry matching the current column is pre-checked. When a choice is made, the listener either
 * creates a new column and reports it through ColumnEventListener, or retargets the current list
 * or text-search column in place, and then closes the dialog.
 */
public class ColumnSwitchDialog {
    /**
     * Returns at once on a null column; the activity is used to inflate the group, create buttons
     * and receive the change event.
     */
    public static void showSwitchDialog(final FragmentActivity activity, final ColumnRestorableTouit<?, ?> column) {
        if (column == null)
            return;

        // Stays -1 when no fixed entry matches the column, so nothing is pre-checked from the
        // fixed entries.
        int defaultRadio = -1;
        final RadioGroup radioGroup = (RadioGroup) activity.getLayoutInflater().inflate(R.layout.radio_items, null);
        if (column instanceof ColumnRestorableDBTwitterTimeline)
            defaultRadio = R.id.radioTimeline;
        if (column instanceof ColumnRestorableDBTweetsMentions)
            defaultRadio = R.id.radioTimelineMentions;
        else if (column instanceof ColumnRestorableDBMentions)
            defaultRadio = R.id.radioMentions;
        else if (column instanceof ColumnRestorableDBMessages)
            defaultRadio = R.id.radioMessages;
        else if (column instanceof ColumnRestorableFacebookWall)
            defaultRadio = R.id.radioFBWall;
        else if (column instanceof ColumnRestorableTwitterFavorites)
            defaultRadio = R.id.radioFavorites;
        if (defaultRadio >= 0)
            radioGroup.check(defaultRadio);

        // One button per saved list, tagged with its UserTweetList so the listener can recover it.
        // These buttons get no explicit id; RadioGroup assigns a generated one when a child
        // without an id is added, which is what lets the listener find them later through
        // findViewById.
        ArrayList<UserTweetList> userLists = ListDatabase.getInstance().getLists();
        for (int i = 0; i < userLists.size(); i++) {
            final RadioButton more = new RadioButton(activity);
            more.setText(userLists.get(i).getFullname());
            more.setTag(userLists.get(i));
            radioGroup.addView(more);
            // Pre-checks the button whose list is the one the current list column already shows.
            if (column instanceof ColumnRestorableTwitterList) {
                final ColumnRestorableTwitterList listColumn = ((ColumnRestorableTwitterList) column);
                if (listColumn.isSameList(userLists.get(i)))
                    more.setChecked(true);
            }
        }

        // The snapshot is read once, and the listener resolves tokens in this same map, so
        // searches saved after the dialog opens are not offered.
        final AbstractMap<SearchKey, SearchToken> savedSearches = SavedSearchesDb.getInstance().snapshot();
        for (final SearchKey s : savedSearches.keySet()) {
            final RadioButton moreSearch = new RadioButton(activity);
            moreSearch.setText(s.name);
            moreSearch.setTag(s);
            radioGroup.addView(moreSearch);
            // A text-search column matches when its "term" string equals the token text, and a
            // user-search column when its "user" string does; a null string never matches.
            if (s.type == SearchKey.SearchType.Text && column instanceof ColumnRestorableTwitterSearchText) {
                final ColumnRestorableTwitterSearchText searchColumn = ((ColumnRestorableTwitterSearchText) column);
                if (searchColumn.getString2("term") != null && searchColumn.getString2("term").equals(savedSearches.get(s).text))
                    moreSearch.setChecked(true);
            } else if (s.type == SearchKey.SearchType.User && column instanceof ColumnRestorableTwitterSearchUser) {
                final ColumnRestorableTwitterSearchUser searchColumn = ((ColumnRestorableTwitterSearchUser) column);
                if (searchColumn.getString2("user") != null && searchColumn.getString2("user").equals(savedSearches.get(s).text))
                    moreSearch.setChecked(true);
            }
        }

        // The cancel button has no listener, so pressing it only closes the dialog without
        // changing the column.
        final AlertDialog dialog = ThemedDialogs.create(activity)
                .setTitle(R.string.more_title)
                .setNegativeButton(android.R.string.cancel, null)
                .setView(radioGroup)
                .create();

        dialog.show();

        // The listener is attached only after every pre-check, so the initial check and setChecked
        // calls cannot fire it and switch the column on their own.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId1) {
                // ignore changes while the activity is not resumed
                if (activity instanceof BaseTouiteurActivity && !((BaseTouiteurActivity) activity).resumed)
                    return;

                // Stays null when the chosen built-in type is already the current type, or when
                // the column is updated in place; then no event is sent, but the dialog still
                // closes.
                ColumnRestorableTouit<?, ?> newColumn = null;
                // Fixed entries are matched on the callback id; dynamic buttons are looked up with
                // the group's current checked id.
                final int checkedId = group.getCheckedRadioButtonId();
                if (checkedId1 == R.id.radioTimeline)
                    newColumn = (!(column instanceof ColumnRestorableDBTwitterTimeline)) ? new ColumnRestorableDBTwitterTimeline() : null;
                else if (checkedId1 == R.id.radioTimelineMentions)
                    newColumn = (!(column instanceof ColumnRestorableDBTweetsMentions)) ? new ColumnRestorableDBTweetsMentions() : null;
                else if (checkedId1 == R.id.radioMentions)
                    newColumn = (!(column instanceof ColumnRestorableDBMentions)) ? new ColumnRestorableDBMentions() : null;
                else if (checkedId1 == R.id.radioMessages)
                    newColumn = (!(column instanceof ColumnRestorableDBMessages)) ? new ColumnRestorableDBMessages() : null;
                else if (checkedId1 == R.id.radioFBWall)
                    newColumn = (!(column instanceof ColumnRestorableFacebookWall)) ? new ColumnRestorableFacebookWall() : null;
                else if (checkedId1 == R.id.radioFavorites)
                    newColumn = (!(column instanceof ColumnRestorableTwitterFavorites)) ? new ColumnRestorableTwitterFavorites() : null;
                else {
                    // A dynamic button is recognised by the type of its tag: UserTweetList or
                    // SearchKey.
                    final RadioButton checkedButton = (RadioButton) group.findViewById(checkedId);
                    final Object tag = checkedButton.getTag();
                    if (tag instanceof UserTweetList) {
                        // An existing list column is retargeted with setList rather than replaced,
                        // so newColumn stays null.
                        if (!(column instanceof ColumnRestorableTwitterList))
                            newColumn = new ColumnRestorableTwitterList((UserTweetList) tag);
                        else
                            ((ColumnRestorableTwitterList) column).setList((UserTweetList) tag);
                    } else if (tag instanceof SearchKey) {
                        // If the key is missing from the snapshot, search is null and neither
                        // branch runs, so nothing changes.
                        final SearchToken search = savedSearches.get((SearchKey) tag);
                        PlumeLog.i(ColumnSwitchDialog.class, "fragment search text " + search);
                        if (search != null && ((SearchKey) tag).type == SearchKey.SearchType.Text) {
                            if (!(column instanceof ColumnRestorableTwitterSearchText))
                                newColumn = new ColumnRestorableTwitterSearchText(search);
                            else
                                ((ColumnRestorableTwitterSearchText) column).setSearch(search);
                        } else if (search != null && ((SearchKey) tag).type == SearchKey.SearchType.User) {
                            // A user search creates a new column from the token text whether or
                            // not the current column is already a user search.
                            if (!(column instanceof ColumnRestorableTwitterSearchUser))
                                newColumn = new ColumnRestorableTwitterSearchUser(search.text);
                            else
                                newColumn = new ColumnRestorableTwitterSearchUser(search.text);
                        }
                    }
                }
                // The switch reaches the app only when the activity implements
                // ColumnEventListener, which gets both the old column and the new one.
                if (newColumn != null && activity instanceof ColumnEventListener)
                    ((ColumnEventListener) activity).onTouitColumnChanged(column, newColumn);
                dialog.dismiss();
            }
        });

    }
}
