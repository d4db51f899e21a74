/*
 * Shows a dialog of radio buttons that lets the user change what a column displays, then swaps or
 * reconfigures that column. The group holds the fixed kinds from the layout, then one button per
 * stored user list, then one button per saved column from the saved-search store. The button for
 * the column's current content is checked before the listener is attached. On a choice, the
 * listener either builds a new fragment and hands it to the activity in place of the old column,
 * or updates the existing column when it is already the chosen kind, and then closes the dialog.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bridatra.AlertBuilder;
import com.bridatra.socialapi.twitter.UserTweetList;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FragmentColumnSelectorApi3 {
    
    public static void selectColumnType(final FragmentActivity supportActivity, final FragmentTouitColumn col) {
        if (col==null) return;
        int currentItem = -1;
        // Inflated with no parent because the group becomes the dialog's whole content view; the
        // layout supplies the fixed buttons with ids such as radioTimeline.
        final RadioGroup rg = (RadioGroup) supportActivity.getLayoutInflater().inflate(R.layout.radio_items, null);

        if(col instanceof FragmentColumnDBTweets) { 
            currentItem = R.id.radioTimeline;
        }else if(col instanceof FragmentColumnDBMentions) {
            currentItem = R.id.radioMentions;
        }else if(col instanceof FragmentColumnDBMessages) {
            currentItem = R.id.radioMessages;
        }else if(col instanceof FragmentColumnFacebookWall) {
            currentItem = R.id.radioFBWall;
        }else if(col instanceof FragmentColumnFavorites) {
            currentItem = R.id.radioFavorites;
        }
        // currentItem stays -1 for listings and searches; their buttons are checked below as they
        // are created, since they have no fixed id.
        if (currentItem>=0) rg.check(currentItem);
        
        final ListDatabase dbLists = ListDatabase.getInstance();
        final ArrayList<UserTweetList> mUserLists = dbLists.loadLists();

        for(int i=0; i< mUserLists.size(); ++i) {
            final RadioButton rb = new RadioButton(supportActivity);
            rb.setText(mUserLists.get(i).getFullname());
            // The tag carries the list itself, so the listener can tell list buttons
            // (UserTweetList tag) from saved-column buttons (ColumnType tag).
            rb.setTag(mUserLists.get(i));
            rg.addView(rb);
            if(col instanceof FragmentColumnListing) {
                FragmentColumnListing ccl=(FragmentColumnListing)col;
                if(ccl.usesList(mUserLists.get(i))) {
                    rb.setChecked(true);
                }                    
            }
        }
        
        // Keyed by column type, then by saved name to its SearchInfo; the name is the button text
        // and serves later as the lookup key.
        final AbstractMap<ColumnType, HashMap<String, SearchInfo>> mSavedCols = DBSavedSearches.getInstance().getSavedColumns();
        final Set<ColumnType> colTypes = mSavedCols.keySet();
        for (ColumnType colType : colTypes) {
            final HashMap<String, SearchInfo> savedCols = mSavedCols.get(colType);
            for (String colname : savedCols.keySet()) {
                RadioButton rb = new RadioButton(supportActivity);
                rb.setText(colname);
                rb.setTag(colType);
                rg.addView(rb);
                // Only SearchText and SearchUser entries can be pre-checked, by comparing the
                // column's search term with the saved query; buttons of any other type get no
                // matching branch in the listener and only close the dialog.
                if (colType==ColumnType.SearchText) {
                    if (col instanceof FragmentColumnSearchText) {
                        FragmentColumnSearchText search = (FragmentColumnSearchText)col;
                        if (search.getSearchTerm()!=null && search.getSearchTerm().equals(savedCols.get(colname).getQuery())) {
                            rb.setChecked(true);
                        }
                    }
                }
                else if (colType==ColumnType.SearchUser) {
                    if (col instanceof FragmentColumnSearchUser) {
                        FragmentColumnSearchUser search = (FragmentColumnSearchUser)col;
                        if (search.getSearchTerm()!=null && search.getSearchTerm().equals(savedCols.get(colname).getQuery())) {
                            rb.setChecked(true);
                        }
                    }
                }
            }
        }

        // The cancel button has no listener, so it just closes the dialog and leaves the column
        // untouched.
        final AlertDialog ad =
            AlertBuilder.build(supportActivity, false)
            .setTitle(R.string.more_title)
            .setNegativeButton(android.R.string.cancel, null)
            .setView(rg)
            .create();
        ad.show();

        // Attached after all pre-checking, so rg.check and setChecked above do not fire it.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(supportActivity instanceof TouiteurActivity) {
                    TouiteurActivity activityTouiteur = (TouiteurActivity)supportActivity;
                    // Returns before dismiss, so the dialog stays open and nothing changes when
                    // the activity cannot run a fragment transaction now.
                    if (!activityTouiteur.canDoFragmentTransaction())
                        return;
                }                        

                FragmentTouitColumn newFragment = null;
                // Added buttons have no fixed id, so the else branch finds the clicked button
                // through the group's checked id and reads its tag.
                int checked = group.getCheckedRadioButtonId();

                if(checkedId==R.id.radioTimeline) {
                    // Choosing the kind the column already shows leaves newFragment null, so only
                    // the dialog closes.
                    if (!(col instanceof FragmentColumnDBTweets)) {
                        newFragment = new FragmentColumnDBTweets();
                    }
                } else if(checkedId==R.id.radioMentions) {
                    if (!(col instanceof FragmentColumnDBMentions)) {
                        newFragment = new FragmentColumnDBMentions();
                    }
                } else if(checkedId==R.id.radioMessages) {
                    if (!(col instanceof FragmentColumnDBMessages)) {
                        newFragment = new FragmentColumnDBMessages();
                    }
                } else if(checkedId==R.id.radioFBWall) {
                    if (!(col instanceof FragmentColumnFacebookWall)) {
                        newFragment = new FragmentColumnFacebookWall();
                    }
                } else if(checkedId==R.id.radioFavorites) {
                    if (!(col instanceof FragmentColumnFavorites)) {
                        newFragment = new FragmentColumnFavorites();
                    }
                } else {
                    RadioButton rg = (RadioButton) group.findViewById(checked);
                    Object tag = rg.getTag();
                    if (tag instanceof UserTweetList) {
                        FragmentColumnListing newList;
                        // An existing listing column gets the new list set in place; only a
                        // different column kind gets a new FragmentColumnListing that must be
                        // swapped in.
                        if (!(col instanceof FragmentColumnListing)) {
                            newFragment = newList = new FragmentColumnListing();
                        } else {
                            newList = (FragmentColumnListing)col;
                        }
                        newList.setUserList((UserTweetList) tag);
                    } else if (tag instanceof ColumnType && (ColumnType)tag == ColumnType.SearchText) {
                        HashMap<String, SearchInfo> searches = mSavedCols.get(ColumnType.SearchText);
                        // Looked up by the button text, which was set from the saved name; a null
                        // result leaves the column as it is.
                        SearchInfo searchTerm = searches.get(rg.getText());
                        TouiteurLog.i(false, "fragment search text "+searchTerm);
                        if (searchTerm!=null) {
                            FragmentColumnSearchText newSearch;
                            if (!(col instanceof FragmentColumnSearchText)) {
                                newFragment = newSearch = new FragmentColumnSearchText();
                            } else {
                                newSearch = (FragmentColumnSearchText)col;
                            }
                            newSearch.setSearchText(searchTerm);
                        }
                    } else if (tag instanceof ColumnType && (ColumnType)tag == ColumnType.SearchUser) {
                        HashMap<String, SearchInfo> searches = mSavedCols.get(ColumnType.SearchUser);
                        SearchInfo searchTerm = searches.get(rg.getText());
                        TouiteurLog.i(false, "fragment search user "+searchTerm);
                        if (searchTerm!=null) {
                            FragmentColumnSearchUser newSearch;
                            if (!(col instanceof FragmentColumnSearchUser)) {
                                newFragment = newSearch = new FragmentColumnSearchUser();
                            } else {
                                newSearch = (FragmentColumnSearchUser)col;
                            }
                            // The user search gets only the query string, while the text search
                            // above gets the whole SearchInfo.
                            newSearch.setSearchUser(searchTerm.getQuery());
                        }
                    }
                }
                // After a replacement the old column is taken off the front and out of use; an
                // in-place update skips this.
                if (newFragment!=null) {
                    if (supportActivity instanceof FragmentNavigation) {
                        ((FragmentNavigation)supportActivity).replaceFragment(col, newFragment);
                    }
                    col.setFrontView(false, false);
                    col.setInUse(false);
                }
                ad.dismiss();
            }
        });
    }

}
