/*
 * Builds and handles a popup that switches a touit column between fixed timeline kinds, the user's
 * Twitter lists and saved searches. show adds the items and checks the entry matching the current
 * column. It then installs a listener holding the same list array and search map it enumerated, so
 * onMenuItemClick can map item IDs back through them. IDs 100 to 105 name the fixed kinds, 200
 * plus the list position names a list, and 300 plus the iteration position names a saved search. A
 * choice either updates the current column in place or hands a new column to the activity.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;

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

import java.util.AbstractMap;
import java.util.ArrayList;

public final class ColumnPopupMenu implements PopupMenu.OnMenuItemClickListener {

    private final FragmentActivity activity;
    private final ColumnRestorableTouit<?,?> column;
    /**
     * Same list array that numbered the 200-range IDs; indexing it with the ID minus 200 lines up
     * because it is not re-read from ListDatabase at click time.
     */
    private final ArrayList<UserTweetList> userLists;
    /**
     * Same map instance whose keySet order numbered the 300-range IDs; onMenuItemClick walks it
     * again in that order to find the chosen entry.
     */
    private final AbstractMap<SearchKey, SearchToken> searchItems;
    /**
     * Private so that instances come only from show, which supplies the exact collections it used
     * to number the items.
     */
    private ColumnPopupMenu(FragmentActivity activity, ColumnRestorableTouit<?,?> column, ArrayList<UserTweetList> userLists, AbstractMap<SearchKey, SearchToken> searchItems) {
        this.activity = activity;
        this.column = column;
        this.userLists = userLists;
        this.searchItems = searchItems;
    }

    public static void show(FragmentActivity activity, View view, ColumnRestorableTouit<?,?> column) {
        PopupMenu actionMenu = new PopupMenu(activity, view);
        Menu menu = actionMenu.getMenu();

        // Menu position, not item ID, of the entry matching the current column; it stays -1 when
        // nothing matches, leaving every item unchecked. Each match takes menu.size() just before
        // its item is added, which equals that item's index, and a later match overrides an
        // earlier one.
        int searchIndex = -1;
        if (column instanceof ColumnRestorableDBTwitterTimeline) {
            searchIndex = menu.size();
        }
        // Items go in the order timeline, tweets and mentions, mentions, messages, Facebook wall,
        // favorites, so IDs are not ascending in menu order.
        menu.add(1, 100, Menu.CATEGORY_CONTAINER, R.string.msg_refreshing_timelinemode);

        if (column instanceof ColumnRestorableDBTweetsMentions) {
            searchIndex = menu.size();
        }
        menu.add(1, 105, Menu.CATEGORY_CONTAINER, R.string.column_timeline_mentions);

        // Example: two items precede the mentions entry, so a mentions column sets searchIndex to
        // 2 and the third item gets checked.
        if (column instanceof ColumnRestorableDBMentions) {
            searchIndex = menu.size();
        }
        menu.add(1, 101, Menu.CATEGORY_CONTAINER, R.string.msg_refreshing_mentionsmode);
        if (column instanceof ColumnRestorableDBMessages) {
            searchIndex = menu.size();
        }
        menu.add(1, 102, Menu.CATEGORY_CONTAINER, R.string.msg_refreshing_messagesmode);

        if (column instanceof ColumnRestorableFacebookWall) {
            searchIndex = menu.size();
        }
        menu.add(1, 104, Menu.CATEGORY_CONTAINER, R.string.column_facebook_wall);

        if (column instanceof ColumnRestorableTwitterFavorites) {
            searchIndex = menu.size();
        }
        menu.add(1, 103, Menu.CATEGORY_CONTAINER, R.string.menu_fav);

        // List IDs are 200 plus the list position, so the third list gets 202; a list column is
        // checked when isSameList matches that list.
        ArrayList<UserTweetList> userLists = ListDatabase.getInstance().getLists();
        int currentIndex = 0;
        for (int ii=0; ii<userLists.size(); ii++) {
            if (column instanceof ColumnRestorableTwitterList && ((ColumnRestorableTwitterList)column).isSameList(userLists.get(ii))) {
                searchIndex = menu.size();
            }
            menu.add(1, 200 + ii, Menu.CATEGORY_CONTAINER, userLists.get(ii).getFullname());
        }

        // Saved searches use their own counter, so the first search is 300 no matter how many
        // lists precede it. Text keys match a text search column by its "term", User keys match a
        // user search column by its "user", both against the token's text; other key types get an
        // item but are never checked.
        AbstractMap<SearchKey, SearchToken> searchItems = SavedSearchesDb.getInstance().snapshot();
        for (SearchKey sk : searchItems.keySet()) {
            SearchToken st = searchItems.get(sk);
            if (sk.type == SearchKey.SearchType.Text) {
                if (column instanceof ColumnRestorableTwitterSearchText && ((ColumnRestorableTwitterSearchText)column).getString2("term") != null && ((ColumnRestorableTwitterSearchText)column).getString2("term").equals(st.text)) {
                    searchIndex = menu.size();
                }
            } else if (sk.type == SearchKey.SearchType.User) {
                if (column instanceof ColumnRestorableTwitterSearchUser && ((ColumnRestorableTwitterSearchUser)column).getString2("user") != null && ((ColumnRestorableTwitterSearchUser)column).getString2("user").equals(st.text)) {
                    searchIndex = menu.size();
                }
            }
            menu.add(1, 300 + currentIndex, Menu.CATEGORY_CONTAINER, sk.name);
            currentIndex++;
        }

        // Exclusive checkable group makes the items act as radio choices, so at most one shows as
        // checked.
        menu.setGroupCheckable(1, true, true);
        if (searchIndex>=0) {
            MenuItem checked = menu.getItem(searchIndex);
            checked.setChecked(true);
        }
        actionMenu.setOnMenuItemClickListener(new ColumnPopupMenu(activity, column, userLists, searchItems));
        actionMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // While a BaseTouiteurActivity is not resumed the click is consumed with no effect.
        if (activity instanceof BaseTouiteurActivity && !((BaseTouiteurActivity) activity).resumed)
            return true;
        // Stays null when the chosen kind equals the current one or the column is updated in
        // place; then no change event is sent.
        ColumnRestorableTouit<?,?> newColumn = null;
        switch (item.getItemId()) {
            case 100:
                // Picking the kind the column already has does nothing.
                if (!(column instanceof ColumnRestorableDBTwitterTimeline)) {
                    newColumn = new ColumnRestorableDBTwitterTimeline();
                }
                break;
            case 101:
                if (!(column instanceof ColumnRestorableDBMentions)) {
                    newColumn = new ColumnRestorableDBMentions();
                }
                break;
            case 102:
                if (!(column instanceof ColumnRestorableDBMessages)) {
                    newColumn = new ColumnRestorableDBMessages();
                }
                break;
            case 103:
                if (!(column instanceof ColumnRestorableTwitterFavorites)) {
                    newColumn = new ColumnRestorableTwitterFavorites();
                }
                break;
            case 104:
                if (!(column instanceof ColumnRestorableFacebookWall)) {
                    newColumn = new ColumnRestorableFacebookWall();
                }
                break;
            case 105:
                if (!(column instanceof ColumnRestorableDBTweetsMentions)) {
                    newColumn = new ColumnRestorableDBTweetsMentions();
                }
                break;
            default:
                // Example: ID 202 selects userLists.get(2). An existing list column is re-pointed
                // with setList rather than replaced.
                if (item.getItemId()>=200 && item.getItemId()<300) {
                    UserTweetList list = userLists.get(item.getItemId()-200);
                    if (!(column instanceof ColumnRestorableTwitterList)) {
                        newColumn = new ColumnRestorableTwitterList(list);
                    } else {
                        ((ColumnRestorableTwitterList)column).setList(list);
                    }
                } else if (item.getItemId()>=300 && item.getItemId()<300+searchItems.size()) {
                    // Walks the keySet in the order show used, counting until the position equals
                    // the ID minus 300; ID 301 stops at the second key. An existing search column
                    // of the same type takes the new token or user in place.
                    int index = 0;
                    for (SearchKey sk : searchItems.keySet()) {
                        if (index == item.getItemId()-300) {
                            SearchToken st = searchItems.get(sk);
                            if (sk.type == SearchKey.SearchType.Text) {
                                if (!(column instanceof ColumnRestorableTwitterSearchText)) {
                                    newColumn = new ColumnRestorableTwitterSearchText(st);
                                } else {
                                    ((ColumnRestorableTwitterSearchText)column).setSearchToken(st);
                                }
                            } else if (sk.type == SearchKey.SearchType.User) {
                                if (!(column instanceof ColumnRestorableTwitterSearchUser)) {
                                    newColumn = new ColumnRestorableTwitterSearchUser(st.text);
                                } else {
                                    ((ColumnRestorableTwitterSearchUser)column).setUser(st.text);
                                }
                            }
                            break;
                        }
                        index++;
                    }
                }
                break;
        }
        // Only a new column is reported, and only to an activity implementing ColumnEventListener;
        // the old column is passed alongside it.
        if (newColumn != null && activity instanceof ColumnEventListener)
            ((ColumnEventListener)activity).onTouitColumnChanged(column, newColumn);
        // The click is always consumed.
        return true;
    }
}
