/*
 * Builds a popup menu for switching a column's type and applies the user's choice.
 * selectColumnType lists the fixed column kinds, the user lists from ListDatabase and the saved
 * searches from DBSavedSearches. It checks the item that matches the current column, then installs
 * a new instance of this class as the click listener. That listener gets the same list and map
 * snapshots, so item ids and titles map back to the entries that were shown. onMenuItemClick
 * either reconfigures the current column in place or creates a new column and asks the activity to
 * replace the old fragment with it.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import android.annotation.TargetApi;
import androidx.fragment.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.bridatra.socialapi.twitter.UserTweetList;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Selector for switching a column's type, API 11 version
 *
 */
@TargetApi(11)
public class FragmentColumnSelectorApi11 implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Ids 100 to 104 belong to the fixed column kinds, and each is handled by its own switch case.
	 */
	private static final int ITEM_TIMELINE = 100;
	private static final int ITEM_MENTIONS = ITEM_TIMELINE+1;
	private static final int ITEM_MESSAGES = ITEM_MENTIONS+1;
	private static final int ITEM_FAVORITE = ITEM_MESSAGES+1;
	private static final int ITEM_FBWALL = ITEM_FAVORITE+1;
	
	/** base id for list items */ 
	private static final int FAVORITE_ITEMS = 200;
	/** base id for saved column items */ 
	private static final int SAVED_COLUMN_ITEMS = 300;
	
	/**
	 * Width of the id block for each saved-column type: a type with ordinal k gets id 300 + k*100,
	 * so ordinal 1 gives 400, which falls in the range 400 to 499.
	 */
	private static final int SAVED_TYPE_MAX = 100;
	
	private final FragmentActivity mContext;
	private final FragmentTouitColumn mColumn;
	private final ArrayList<UserTweetList> mUserLists;
	/**
	 * Maps each column type to its saved columns, keyed by display name; that name is the menu
	 * title used for lookup on click.
	 */
	private final AbstractMap<ColumnType, HashMap<String, SearchInfo>> mSavedCols;
	
	public FragmentColumnSelectorApi11(FragmentActivity context, FragmentTouitColumn col, ArrayList<UserTweetList> lists, AbstractMap<ColumnType, HashMap<String, SearchInfo>> cols) {
		mContext = context;
		mColumn = col;
		mUserLists = lists;
		mSavedCols = cols;
	}

	public static void selectColumnType(FragmentActivity context, View selectorPicto, FragmentTouitColumn col) {

		android.widget.PopupMenu menu = new PopupMenu(context, selectorPicto);

		// Each match records items.size() before the add, which is the index the next item will
		// take; -1 means no item gets checked.
		int currentColumTypeIndex = -1;
		Menu items = menu.getMenu();
		if (col instanceof FragmentColumnDBTweets) currentColumTypeIndex = items.size();
		items.add(1,  ITEM_TIMELINE, Menu.CATEGORY_CONTAINER, R.string.msg_refreshing_timelinemode);

		if (col instanceof FragmentColumnDBMentions) currentColumTypeIndex = items.size();
		items.add(1,  ITEM_MENTIONS, Menu.CATEGORY_CONTAINER, R.string.msg_refreshing_mentionsmode);

		if (col instanceof FragmentColumnDBMessages) currentColumTypeIndex = items.size();
		items.add(1,  ITEM_MESSAGES, Menu.CATEGORY_CONTAINER, R.string.msg_refreshing_messagesmode);

		if (col instanceof FragmentColumnFacebookWall) currentColumTypeIndex = items.size();
		items.add(1,  ITEM_FBWALL, Menu.CATEGORY_CONTAINER, R.string.column_facebook_wall);

		if (col instanceof FragmentColumnFavorites) currentColumTypeIndex = items.size();
		items.add(1, ITEM_FAVORITE, Menu.CATEGORY_CONTAINER, R.string.menu_fav);

		// Shadows the field name; this same list is handed to the listener, so id 200+i indexes
		// entry i on click.
		ArrayList<UserTweetList> mUserLists = ListDatabase.getInstance().getLists();

		for (int i = 0; i < mUserLists.size(); i++) {
			// A listing column is marked only for the list it is currently using.
			if (col instanceof FragmentColumnListing)
				if (((FragmentColumnListing) col).usesList(mUserLists.get(i))) currentColumTypeIndex = items.size();
			items.add(1, FAVORITE_ITEMS + i, Menu.CATEGORY_CONTAINER, mUserLists.get(i).getFullname());
		}

		AbstractMap<ColumnType, HashMap<String, SearchInfo>> savedCols = DBSavedSearches.getInstance().getSavedColumns();
		for(Iterator<ColumnType> itc = savedCols.keySet().iterator(); itc.hasNext() ; ) {
			final ColumnType colType = itc.next();
			HashMap<String, SearchInfo> savedCol = savedCols.get(colType);
			for(Iterator<String> itn = savedCol.keySet().iterator();itn.hasNext();) {
				final String colname = itn.next();
				if (colType==ColumnType.SearchText && col instanceof FragmentColumnSearchText) {
					FragmentColumnSearchText textSearch = (FragmentColumnSearchText) col;
					String searchTerm = textSearch.getSearchTerm();
					if (searchTerm!=null && searchTerm.equals(savedCol.get(colname).getQuery())) currentColumTypeIndex = items.size();
				} else if (colType==ColumnType.SearchUser && col instanceof FragmentColumnSearchUser) {
					FragmentColumnSearchUser userSearch = (FragmentColumnSearchUser) col;
					String searchTerm = userSearch.getSearchTerm();
					if (searchTerm!=null && searchTerm.equals(savedCol.get(colname).getQuery())) currentColumTypeIndex = items.size();
				}
				// Every saved column of one type gets the same id, so the click handler tells them
				// apart by title.
				items.add(1, SAVED_COLUMN_ITEMS+colType.ordinal()*SAVED_TYPE_MAX, Menu.CATEGORY_CONTAINER, colname);
			}
		}

		// Marks group 1 as exclusive-checkable, so at most one item appears checked.
		items.setGroupCheckable(1, true, true);
		if (currentColumTypeIndex>=0) items.getItem(currentColumTypeIndex).setChecked(true);

		menu.setOnMenuItemClickListener(new FragmentColumnSelectorApi11(context, col, mUserLists, savedCols));

		menu.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (mContext instanceof TouiteurActivity) {
			TouiteurActivity touiteurActivity = (TouiteurActivity) mContext;
			// When the activity cannot do a fragment transaction, the click is consumed and
			// nothing changes.
			if (!touiteurActivity.canDoFragmentTransaction()) {
				return true;
			}
		}

		FragmentTouitColumn newColumn = null;
		switch (item.getItemId()) {
		case ITEM_TIMELINE:
			if (!(mColumn instanceof FragmentColumnDBTweets)) newColumn = new FragmentColumnDBTweets();
			break;
		case ITEM_MENTIONS:
			if (!(mColumn instanceof FragmentColumnDBMentions)) newColumn = new FragmentColumnDBMentions();
			break;
		case ITEM_MESSAGES:
			if (!(mColumn instanceof FragmentColumnDBMessages)) newColumn = new FragmentColumnDBMessages();
			break;
		case ITEM_FAVORITE:
			if (!(mColumn instanceof FragmentColumnFavorites)) newColumn = new FragmentColumnFavorites();
			break;
		case ITEM_FBWALL:
			if (!(mColumn instanceof FragmentColumnFacebookWall)) newColumn = new FragmentColumnFacebookWall();
			break;
		default:
			// Ids 200 to 299 are user lists; subtracting 200 gives the index into mUserLists, so
			// id 203 selects entry 3.
			if (item.getItemId()>=FAVORITE_ITEMS && item.getItemId()<SAVED_COLUMN_ITEMS) {
				FragmentColumnListing listColumn;
				if (!(mColumn instanceof FragmentColumnListing)) {
					listColumn = new FragmentColumnListing();
					newColumn = listColumn;
				} else {
					// An existing listing column is reused and only its list is swapped; newColumn
					// stays null, so no fragment is replaced.
					listColumn = (FragmentColumnListing) mColumn;
				}
				listColumn.setUserList(mUserLists.get(item.getItemId()-FAVORITE_ITEMS));
			} else if (item.getItemId()>=SAVED_COLUMN_ITEMS+ColumnType.SearchText.ordinal()*SAVED_TYPE_MAX && item.getItemId()<SAVED_COLUMN_ITEMS+(ColumnType.SearchText.ordinal()+1)*SAVED_TYPE_MAX) {
				FragmentColumnSearchText textColumn;
				HashMap<String, SearchInfo> savedCol = mSavedCols.get(ColumnType.SearchText);
				// Saved items share an id, so the clicked title selects the entry; an unknown
				// title leaves everything unchanged.
				SearchInfo searchTerm = savedCol.get(item.getTitle());
				TouiteurLog.i(false, "fragment search text "+searchTerm);
				if (searchTerm!=null) {
					if (!(mColumn instanceof FragmentColumnSearchText)) {
						textColumn = new FragmentColumnSearchText();
						newColumn = textColumn;
					} else {
						textColumn = (FragmentColumnSearchText) mColumn;
					}
					textColumn.setSearchText(searchTerm);
				}
			} else if (item.getItemId()>=SAVED_COLUMN_ITEMS+ColumnType.SearchUser.ordinal()*SAVED_TYPE_MAX && item.getItemId()<SAVED_COLUMN_ITEMS+(ColumnType.SearchUser.ordinal()+1)*SAVED_TYPE_MAX) {
				FragmentColumnSearchUser userColumn;
				HashMap<String, SearchInfo> savedCol = mSavedCols.get(ColumnType.SearchUser);
				SearchInfo searchTerm = savedCol.get(item.getTitle());
				TouiteurLog.i(false, "fragment search user "+searchTerm);
				if (searchTerm!=null) {
					if (!(mColumn instanceof FragmentColumnSearchUser)) {
						userColumn = new FragmentColumnSearchUser();
						newColumn = userColumn;
					} else {
						userColumn = (FragmentColumnSearchUser) mColumn;
					}
					// A user column is given only the query string, while a text column at 244
					// receives the whole SearchInfo.
					userColumn.setSearchUser(searchTerm.getQuery());
				}
			}
			break;
		}

		// Runs only when a new fragment was created. The replacement happens only if the activity
		// implements FragmentNavigation, but the old column is moved out of the front view and
		// marked not in use in either case.
		if (newColumn!=null) {
			if (mContext instanceof FragmentNavigation) {
				FragmentNavigation navigationActivity = (FragmentNavigation) mContext;
				navigationActivity.replaceFragment(mColumn, newColumn);
			}
			mColumn.setFrontView(false, false);
			mColumn.setInUse(false);
		}
		// The click is reported as handled on every path, including when nothing changed.
		return true;
	}

}
