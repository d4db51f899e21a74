/*
 * Shows a single-choice dialog that switches what an existing touit column displays.
 * selectColumnType fills an inflated RadioGroup with three groups of buttons: the fixed column
 * kinds from the layout, one button per user list from ListDatabase, and one per saved search from
 * DBSavedSearches. It pre-checks the button that matches the current column. Picking a button
 * either updates the current list or search column in place, or builds a new column object. A new
 * column is passed together with the old one to the activity's onTouitColumnChanged when the
 * activity is a ColumnEventListener, and the dialog is then dismissed.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import android.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bridatra.AlertBuilder;
import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.ListDatabase;
import com.bridatra.touiteur.DBSavedSearches;
import com.bridatra.touiteur.ColumnEventListener;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.SearchInfo;
import com.bridatra.touiteur.SearchKind;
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
import com.bridatra.touiteur.log.TouiteurLog;

import java.util.AbstractMap;
import java.util.ArrayList;

public class FragmentSelectorTouitColumnApi3 {
    /**
     * Does nothing when columnData is null. The method returns right after showing the dialog, and
     * all replacement work happens later in the change listener, which captures supportActivity,
     * columnData and savedColumns.
     */
    public static void selectColumnType(final FragmentActivity supportActivity,
            final ColumnRestorableTouit<?, ?> columnData) {
        if (columnData != null) {
            final RadioGroup radioGroup = (RadioGroup) supportActivity.getLayoutInflater().inflate(
                    R.layout.radio_items, null);

            // -1 means no fixed kind matched, so list and search columns leave the fixed buttons
            // unchecked and rely on the loops below to check their own button.
            int checkedItem = -1;
            if (columnData instanceof ColumnRestorableDBTwitterTimeline)
                checkedItem = R.id.radioTimeline;
            if (columnData instanceof ColumnRestorableDBTweetsMentions)
                checkedItem = R.id.radioTimelineMentions;
            else if (columnData instanceof ColumnRestorableDBMentions)
                checkedItem = R.id.radioMentions;
            else if (columnData instanceof ColumnRestorableDBMessages)
                checkedItem = R.id.radioMessages;
            else if (columnData instanceof ColumnRestorableFacebookWall)
                checkedItem = R.id.radioFBWall;
            else if (columnData instanceof ColumnRestorableTwitterFavorites)
                checkedItem = R.id.radioFavorites;
            if (checkedItem >= 0)
                radioGroup.check(checkedItem);

            // Each list gets a button created at runtime whose tag holds the UserTweetList itself,
            // and the listener reads that tag back to learn which list was picked. The button for
            // the list already shown by a ColumnRestorableTwitterList is checked.
            final ArrayList<UserTweetList> lists = ListDatabase.getInstance().getLists();
            for (int i = 0; i < lists.size(); i++) {
                final RadioButton rb = new RadioButton(supportActivity);
                rb.setText(lists.get(i).getFullname());
                rb.setTag(lists.get(i));
                radioGroup.addView(rb);
                if (columnData instanceof ColumnRestorableTwitterList
                        && ((ColumnRestorableTwitterList) columnData).usesList(lists.get(i)))
                    rb.setChecked(true);
            }

            final AbstractMap<SearchKind, SearchInfo> savedColumns = DBSavedSearches.getInstance().getSavedColumns();
            // Saved searches follow the lists. Each is tagged with its SearchKind, which is also
            // the key the listener uses to look up the SearchInfo again. A button is checked only
            // when the search type matches the column class and the column's term equals the saved
            // query, so a text column never pre-checks a user search with the same query.
            for (final SearchKind kind : savedColumns.keySet()) {
                final RadioButton rb = new RadioButton(supportActivity);
                rb.setText(kind.name);
                rb.setTag(kind);
                radioGroup.addView(rb);
                if (kind.type == SearchKind.SearchType.Text && columnData instanceof ColumnRestorableTwitterSearchText) {
                    final ColumnRestorableTwitterSearchText column = (ColumnRestorableTwitterSearchText) columnData;
                    // A column with no search term checks no saved-search button.
                    if (column.getSearchTerm() != null && column.getSearchTerm().equals(savedColumns.get(kind).getQuery()))
                        rb.setChecked(true);

                } else if (kind.type == SearchKind.SearchType.User && columnData instanceof ColumnRestorableTwitterSearchUser) {
                    final ColumnRestorableTwitterSearchUser column = (ColumnRestorableTwitterSearchUser) columnData;
                    if (column.getSearchTerm() != null && column.getSearchTerm().equals(savedColumns.get(kind).getQuery()))
                        rb.setChecked(true);
                }
            }

            // Cancel has no listener, so it only closes the dialog and leaves the column as it
            // was.
            final AlertDialog dialog = AlertBuilder.build(supportActivity, false).setTitle(R.string.more_title)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setView(radioGroup).create();
            dialog.show();

            // The listener is attached after the initial check and setChecked calls, so
            // pre-selecting the current column does not fire it and cannot trigger a replacement.
            radioGroup
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group,
                                                     int checkedId) {
                            // When a TouiteurActivity reports that fragment transactions are not
                            // allowed, the choice is ignored and the dialog stays open, because
                            // dismiss below is never reached.
                            if (supportActivity instanceof TouiteurActivity && !((TouiteurActivity) supportActivity).canDoFragmentTransaction())
                                return;

                            ColumnRestorableTouit<?, ?> newColumn = null;

                            final int radioButtonId = group.getCheckedRadioButtonId();
                            // For each fixed kind, a new column is built only when the current
                            // column is of another class. Choosing the kind already shown leaves
                            // newColumn null, so nothing is replaced.
                            if (checkedId == R.id.radioTimeline) {
                                if (!(columnData instanceof ColumnRestorableDBTwitterTimeline)) {
                                    newColumn = new ColumnRestorableDBTwitterTimeline();
                                }
                            } else if (checkedId == R.id.radioTimelineMentions) {
                                if (!(columnData instanceof ColumnRestorableDBTweetsMentions)) {
                                    newColumn = new ColumnRestorableDBTweetsMentions();
                                }
                            } else if (checkedId == R.id.radioMentions) {
                                if (!(columnData instanceof ColumnRestorableDBMentions)) {
                                    newColumn = new ColumnRestorableDBMentions();
                                }
                            } else if (checkedId == R.id.radioMessages) {
                                if (!(columnData instanceof ColumnRestorableDBMessages)) {
                                    newColumn = new ColumnRestorableDBMessages();
                                }
                            } else if (checkedId == R.id.radioFBWall) {
                                if (!(columnData instanceof ColumnRestorableFacebookWall)) {
                                    newColumn = new ColumnRestorableFacebookWall();
                                }
                            } else if (checkedId == R.id.radioFavorites) {
                                if (!(columnData instanceof ColumnRestorableTwitterFavorites)) {
                                    newColumn = new ColumnRestorableTwitterFavorites();
                                }
                            } else {
                                // Any other id belongs to a runtime button and is identified by
                                // its tag. A list or search column of the same class is changed in
                                // place through its setter, which leaves newColumn null, so the
                                // listener call below is skipped for it.
                                final Object tag = ((RadioButton) group.findViewById(radioButtonId)).getTag();
                                if (tag instanceof UserTweetList) {
                                    if (!(columnData instanceof ColumnRestorableTwitterList)) {
                                        newColumn = new ColumnRestorableTwitterList((UserTweetList) tag);
                                    } else {
                                        ((ColumnRestorableTwitterList) columnData).setUserList((UserTweetList) tag);
                                    }
                                } else if (tag instanceof SearchKind) {
                                    // A null SearchInfo for the tag leaves the column unchanged,
                                    // though the dialog still closes. Text kinds receive the whole
                                    // SearchInfo, while user kinds receive only its query string.
                                    SearchInfo searchInfo = savedColumns.get(tag);
                                    TouiteurLog.i(FragmentSelectorTouitColumnApi3.class, "fragment search text " + searchInfo);
                                    if (searchInfo != null) {
                                        if (((SearchKind) tag).type == SearchKind.SearchType.Text) {
                                            if (!(columnData instanceof ColumnRestorableTwitterSearchText)) {
                                                newColumn = new ColumnRestorableTwitterSearchText(searchInfo);
                                            } else {
                                                ((ColumnRestorableTwitterSearchText) columnData).setSearchText(searchInfo);
                                            }
                                        } else if (((SearchKind) tag).type == SearchKind.SearchType.User) {
                                            if (!(columnData instanceof ColumnRestorableTwitterSearchUser)) {
                                                newColumn = new ColumnRestorableTwitterSearchUser(searchInfo.getQuery());
                                            } else {
                                                ((ColumnRestorableTwitterSearchUser) columnData).setSearchUser(searchInfo.getQuery());
                                            }
                                        }
                                    }
                                }
                            }

                            // Replacement needs a ColumnEventListener activity; otherwise the new
                            // column is dropped silently.
                            if (newColumn != null && supportActivity instanceof ColumnEventListener) {
                                ((ColumnEventListener) supportActivity).onTouitColumnChanged(columnData, newColumn);
                            }
                            // Dismissed after every choice that gets past the transaction check,
                            // including choices that changed nothing.
                            dialog.dismiss();
                        }
                    });
        }
    }
}
