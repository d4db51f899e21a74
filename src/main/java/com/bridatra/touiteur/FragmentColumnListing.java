/*
 * Shows the tweets of one Twitter user list. The list is kept as a restorable column param under
 * BUNDLE_LIST, and every read goes through getParamList, which rebuilds a UserTweetList and yields
 * null when it is absent or cannot be parsed. setUserList stores a new or changed list and
 * forwards it to the list manager, renaming the column when the manager reports a change. Storage
 * IDs, names, titles and saved settings all derive from that param; without it the column has no
 * storage ID and cannot be restored.
 */
package com.bridatra.touiteur;

import android.content.Context;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListListing;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTweetList;

import org.json.JSONException;

public class FragmentColumnListing extends FragmentTouitColumn {

	/** user list stored in the column params */
	private static final String BUNDLE_LIST = "list:list";
	private static final String RESTORABLE_LIST = "list";
	private static final int RESTORE_VERSION = 1;

	public FragmentColumnListing() {
		super();
	}

	public FragmentColumnListing(RestorableBlob blob) throws ImpossibleToRestoreColumnException {
		super(blob);
		if (blob.getVersion()>RESTORE_VERSION)
			throw new ImpossibleToRestoreColumnException();

		try {
			// A blob without a list is not an error: the column is built with no list and
			// canRestore returns false.
			if (blob.contains(RESTORABLE_LIST))
				setUserList(new UserTweetList(blob.getRestorable(RESTORABLE_LIST)));
		} catch (JSONException e) {
			// A list that cannot be parsed turns into a restore failure.
			throw new ImpossibleToRestoreColumnException();
		}
	}

	@Override
	protected TouitListManagerUserList createListManager() {
		return new TouitListManagerUserList(getActivitySender(), this, this, null);
	}

	public void setUserList(UserTweetList userList)
	{
		// A null list is ignored, and a list equal to the stored one changes nothing, so setting
		// the same list twice neither stores it again nor renames the column.
		if (userList!=null && (!containsParam(FragmentColumnListing.BUNDLE_LIST) || !userList.equals(getParamRestorable(FragmentColumnListing.BUNDLE_LIST)))) {
			putRestorable(FragmentColumnListing.BUNDLE_LIST, userList);
			// When no manager exists yet, only the param is updated.
			if (mListManager!=null)
				if (((TouitListManagerUserList) mListManager).setUserList(userList))
					updateColumnName();
		}
	}

	@Override
	public TouitListThreaded createTouitList_internal() {
		return new TouitListListing(getTouitsPerPage(), getParamList(), true);
	}

	@Override
	public String getColumnName(Context c) {
		UserTweetList list = getParamList();
		if (list==null)
			return c.getString(R.string.menu_viewlist);
		else
			return c.getString(R.string.column_list, list.getFullname());
	}

	@Override
	public String getColumnTitle(Context c) {
		UserTweetList list = getParamList();
		if (list==null)
			return c.getString(R.string.menu_viewlist);
		else
			return list.getName();
	}

	public boolean usesList(UserTweetList list) {
		// A null argument never matches, even when the column has no list.
		return list!=null && list.equals(getParamList());
	}

	@Override
	public RestorableBlob getColumnSettings() {
		RestorableBlob result = new RestorableBlob(getClass(), RESTORE_VERSION);
		UserTweetList list = getParamList();
		if (list!=null)
			result.put(RESTORABLE_LIST, list);
		return result;
	}

	private UserTweetList getParamList() {
		try {
			// JSON errors are swallowed, so a corrupt param looks the same as no list to every
			// caller.
			if (containsParam(FragmentColumnListing.BUNDLE_LIST))
				return new UserTweetList(getParamRestorable(FragmentColumnListing.BUNDLE_LIST));
		} catch (JSONException e) {
		}
		return null;
	}

	@Override
	protected ColumnPositionStore.ColumnKind getDisplayMode() {
		return ColumnPositionStore.ColumnKind.LIST;
	}

	@Override
	protected ColumnID[] getStorageID() {
		UserTweetList list = getParamList();
		if (list==null)
			return null;
		int listId = list.getListId();
		// A list ID of -1 falls back to the generic LIST kind; e.g. list ID 42 gives a single
		// ColumnIDList(42).
		if (listId!=-1)
			return new ColumnID[] { new ColumnIDList(listId) };
		return new ColumnID[] { new ColumnID(ColumnPositionStore.ColumnKind.LIST) };
	}

	@Override
	public boolean canRestore() {
		return containsParam(BUNDLE_LIST);
	}

	@Override
	protected void updateColumnViews_internal() {
		// Without a default Twitter account no view is added.
		TwitterAccount t = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
		if (t!=null) {
			// Without a list, getStorageID would return null, so the generic LIST ID is used for
			// the view instead.
			if (canRestore())
				mColumnViews.add( new ColumnView(t, getStorageID()));
			else {
				ColumnID oldId = new ColumnID(ColumnPositionStore.ColumnKind.LIST);
				mColumnViews.add( new ColumnView(t, new ColumnID[] { oldId }));
			}
		}
	}

	@Override
	protected String getBusyStatus(TouitListThreaded touitList) {
		// The cast requires the list made by createTouitList_internal, which is always a
		// TouitListListing.
		return getActivitySafe().getString(R.string.msg_refreshing_loadinglist, ((TouitListListing) touitList).getFullname());
	}
}
