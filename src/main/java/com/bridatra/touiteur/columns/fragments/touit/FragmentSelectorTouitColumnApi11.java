/*
 * Builds a popup menu listing fixed column kinds, the user's lists and the saved searches, and
 * checks the entry that matches the current column. Item ids encode the choice: 100–105 for fixed
 * kinds, 200 plus the index for lists, and 300 plus the iteration position for saved searches. The
 * click handler decodes the id against the same list and map captured at build time. It then
 * either changes the current list or search column in place, or creates a new column and reports
 * it to the activity when the activity is a ColumnEventListener.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import android.annotation.TargetApi;
import android.os.Build;
import androidx.fragment.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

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

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Popup menu to change the destination of a touit column
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FragmentSelectorTouitColumnApi11 implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Used only to check fragment-transaction support and to report the replacement.
	 */
	private final FragmentActivity activity;
	private final ColumnRestorableTouit<?, ?> column;
	/**
	 * Must be the same list used to build the menu, since item id minus 200 indexes it.
	 */
	private final ArrayList<UserTweetList> lists;
	/**
	 * Must be the same map used to build the menu, because search ids are matched by iteration
	 * position.
	 */
	private final AbstractMap<SearchKind, SearchInfo> searchColumns;

	/**
	 * Creates the replacement menu handler
	 * @param activity Activity
	 * @param col column to replace
	 * @param lists list of available {@link UserTweetList} managed by the user
	 * @param cols list of available searches
	 */
	public FragmentSelectorTouitColumnApi11(FragmentActivity activity, ColumnRestorableTouit<?, ?> col, ArrayList<UserTweetList> lists, AbstractMap<SearchKind, SearchInfo> cols) {
		this.activity = activity;
		this.column = col;
		this.lists = lists;
		this.searchColumns = cols;
	}

	/**
	 * Shows the column replacement menu
	 * @param activity Activity
	 * @param v anchor view of the menu
	 * @param col column to replace
	 */
	public static void selectColumnType(final FragmentActivity activity, final View v, final ColumnRestorableTouit<?, ?> col) {
		PopupMenu menu = new PopupMenu(activity, v);
		final Menu menuItems = menu.getMenu();

		// Holds the menu position, not the item id, of the entry matching the column, or -1 for
		// none. It is read from size() just before each add, so a timeline column gets position 0.
		int currentItem = -1;
		if (col instanceof ColumnRestorableDBTwitterTimeline)
			currentItem=menuItems.size();
		// All items share the same group and order value, so they keep insertion order and the
		// positions counted through size() line up with getItem.
		menuItems.add(Menu.FIRST, 100, 65536, R.string.msg_refreshing_timelinemode);

		if (col instanceof ColumnRestorableDBTweetsMentions)
			currentItem=menuItems.size();
		// Ids are not in display order: 105 is shown second.
		menuItems.add(Menu.FIRST, 105, 65536, R.string.column_timeline_mentions);

		if (col instanceof ColumnRestorableDBMentions)
			currentItem=menuItems.size();
		menuItems.add(Menu.FIRST, 101, 65536, R.string.msg_refreshing_mentionsmode);

		if (col instanceof ColumnRestorableDBMessages)
			currentItem=menuItems.size();
		menuItems.add(Menu.FIRST, 102, 65536, R.string.msg_refreshing_messagesmode);

		if (col instanceof ColumnRestorableFacebookWall)
			currentItem=menuItems.size();
		menuItems.add(Menu.FIRST, 104, 65536, R.string.column_facebook_wall);

		if (col instanceof ColumnRestorableTwitterFavorites)
			currentItem=menuItems.size();
		menuItems.add(Menu.FIRST, 103, 65536, R.string.menu_fav);

		final ArrayList<UserTweetList> lists = ListDatabase.getInstance().getLists();
		for (int idx=0; idx<lists.size(); idx++) {
			if (col instanceof ColumnRestorableTwitterList && ((ColumnRestorableTwitterList) col).usesList(lists.get(idx)))
				currentItem=menuItems.size();
			// Each list's id is 200 plus its index in the list snapshot.
			menuItems.add(Menu.FIRST, idx+200, 65536, lists.get(idx).getFullname());
		}

		final AbstractMap<SearchKind, SearchInfo> savedColumns = DBSavedSearches.getInstance().getSavedColumns();
		// Search ids start at 300 and follow the map's key iteration order.
		int offset=300;
		for (SearchKind key : savedColumns.keySet()) {
			final SearchInfo searchInfo = savedColumns.get(key);
			if (key.type==SearchKind.SearchType.Text && col instanceof ColumnRestorableTwitterSearchText) {
				ColumnRestorableTwitterSearchText searchText = (ColumnRestorableTwitterSearchText) col;
				// A text-search column matches a saved entry when its term equals the saved query.
				// A null term never matches.
				if (searchText.getSearchTerm()!=null && searchText.getSearchTerm().equals(searchInfo.getQuery()))
					currentItem=menuItems.size();
			} else if (key.type==SearchKind.SearchType.User && col instanceof ColumnRestorableTwitterSearchUser) {
				ColumnRestorableTwitterSearchUser searchUser = (ColumnRestorableTwitterSearchUser) col;
				if (searchUser.getSearchTerm()!=null && searchUser.getSearchTerm().equals(searchInfo.getQuery()))
					currentItem=menuItems.size();
			}
			menuItems.add(Menu.FIRST, offset++, 65536, key.name);
		}

		// Exclusive checking makes the group a single choice, so at most one entry shows as
		// current.
		menuItems.setGroupCheckable(Menu.FIRST, true, true);
		if (currentItem>=0)
			menuItems.getItem(currentItem).setChecked(true);

		// The handler receives the exact list and map used to number the items.
		menu.setOnMenuItemClickListener(new FragmentSelectorTouitColumnApi11(activity, col, lists, savedColumns));
		menu.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem m) {
		// While the activity cannot run a fragment transaction, the click is consumed and nothing
		// changes.
		if (activity instanceof TouiteurActivity && !((TouiteurActivity) activity).canDoFragmentTransaction())
			return true;

		ColumnRestorableTouit newColumn = null;
		switch (m.getItemId()) {
		case 100:
			// Picking the kind the column already has leaves newColumn null, so nothing is
			// reported.
			if (!(column instanceof ColumnRestorableDBTwitterTimeline))
				newColumn = new ColumnRestorableDBTwitterTimeline();
			break;
		case 101:
			if (!(column instanceof ColumnRestorableDBMentions))
				newColumn = new ColumnRestorableDBMentions();
			break;
		case 102:
			if (!(column instanceof ColumnRestorableDBMessages))
				newColumn = new ColumnRestorableDBMessages();
			break;
		case 103:
			if (!(column instanceof ColumnRestorableTwitterFavorites))
				newColumn = new ColumnRestorableTwitterFavorites();
			break;
		case 104:
			if (!(column instanceof ColumnRestorableFacebookWall))
				newColumn = new ColumnRestorableFacebookWall();
			break;
		case 105:
			if (!(column instanceof ColumnRestorableDBTweetsMentions))
				newColumn = new ColumnRestorableDBTweetsMentions();
			break;
		default:
			// A list column is retargeted in place with setUserList; any other column is replaced
			// by a new list column.
			if (m.getItemId()>=200 && m.getItemId()<300) {
				final UserTweetList list = lists.get(m.getItemId()-200);
				if (column instanceof ColumnRestorableTwitterList)
					((ColumnRestorableTwitterList) column).setUserList(list);
				else
					newColumn = new ColumnRestorableTwitterList(list);
			}
			else if (m.getItemId()>=300 && m.getItemId()<searchColumns.size()+300) {
				int id=0;
				for (SearchKind key : searchColumns.keySet()) {
					// Walks the keys in the same order used to number the items; id 301 selects
					// the second key.
					if (id++==m.getItemId()-300) {
						final SearchInfo search = searchColumns.get(key);
						if (key.type==SearchKind.SearchType.Text) {
							if (column instanceof ColumnRestorableTwitterSearchText)
								((ColumnRestorableTwitterSearchText) column).setSearchText(search);
							else
								newColumn = new ColumnRestorableTwitterSearchText(search);
						} else if (key.type==SearchKind.SearchType.User) {
							if (column instanceof ColumnRestorableTwitterSearchUser)
								((ColumnRestorableTwitterSearchUser) column).setSearchUser(search.getQuery());
							else
								newColumn = new ColumnRestorableTwitterSearchUser(search.getQuery());
						}
						// Stops the key loop only; the switch then ends.
						break;
					}
				}
			}
		}

		// Only a newly created column is reported; in-place changes to list or search columns go
		// through their setters instead.
		if (newColumn!=null && activity instanceof ColumnEventListener)
			((ColumnEventListener) activity).onTouitColumnChanged(column, newColumn);
		// The click is always reported as handled.
		return true;
	}
}
