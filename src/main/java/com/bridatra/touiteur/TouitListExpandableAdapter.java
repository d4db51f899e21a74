/*
 * Feeds a TouitList to an expandable list view: each touit is a group row and its extra details
 * are child rows, with ViewTouit choosing and filling the row views. The group count is cached and
 * refreshed only by notifyDataSetChanged and notifyDataSetInvalidated. After the list changes or
 * setTouits is called, a notify call must come before the view asks for rows. Positions past the
 * readable size are logged and drawn as a pending placeholder. The selection lives in the shared
 * ViewTouitSettings, and notifyItemChanged rebinds one visible row in place.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.ViewTouitSettings;

import com.bridatra.touiteur.touits.TouitListManager;

import com.bridatra.touiteur.log.TouiteurLog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitPending;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.widgets.scroll.ExtendedListView;

public class TouitListExpandableAdapter extends BaseExpandableListAdapter
		implements ExtendedListView.RestorableAdapter, TouitListManagerMonitor {

	private TouitList mTouits;
	private final TouitListManager mListManager;
	private LayoutInflater mInflater;
	private AccountRegistry mAccounts;
	/**
	 * Snapshot of mTouits.getReadSize() that getGroupCount returns; it can lag behind the list
	 * until a notify call, which is why the row methods recheck the real size.
	 */
	private int mCachedGroupCount;
	private final TouiteurCache mPicCache;
	private Activity mActivity;
	private ViewTouitSettings viewSettings;
	private boolean hideSingleHasMore;

	/**
	 * Create an adapter for the given list of touits
	 */
	public TouitListExpandableAdapter(final TouiteurActivity activity, final TouitListManager listTm, TouitList realList) {
		// The list must already be loaded, because the group count is read from it right away.
		if (realList==null)
			throw new NullPointerException(listTm+" should have the list preloaded");
		this.mTouits = realList;
		this.mListManager = listTm;
		mAccounts = AccountRegistry.getInstance();
		mPicCache = TouiteurCache.getInstance();

		setActivity(activity);
        updateGroupCount();
	}

	/**
	 * The inflater and view settings are rebuilt only for a different, non-null activity, so
	 * reattaching the same activity keeps the selection held in viewSettings.
	 */
	public void setActivity(final TouiteurActivity activity) {
		if (activity!=null && activity!=this.mActivity) {
			this.mActivity = activity;
			this.mInflater = LayoutInflater.from(activity);
			this.viewSettings = new ViewTouitSettings(activity);
		}
	}

	public void refreshSettings() {
		this.viewSettings.refresh();
	}

	/**
	 * This does not update the cached count; call notifyDataSetChanged afterwards.
	 */
	public void setTouits(final TouitList myTouits) {
		mTouits = myTouits;
	}
	
	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
		ViewTouit holder = null;
		if (convertView!=null)
			holder = (ViewTouit) convertView.getTag();

		try {
			final Touit touit;
			// The cached count can exceed the list after it shrinks without a notify. A
			// TouitPending built from the manager's list then fills the row instead of reading
			// past the end.
			if (groupPosition >= mTouits.getReadSize()) {
				TouiteurLog.e(false, "the position "+groupPosition+" doesn't match our list of touits of size:"+mTouits.getReadSize()+" in "+mTouits+" sized:"+mCachedGroupCount);
				touit = new TouitPending(mListManager.getTouitList(false));
			} else {
				touit = mTouits.get(groupPosition);
			}

			// A recycled view is reused only when its holder draws the same visual type as this
			// touit.
			if (holder == null
					|| !holder.sameVisualType(touit)) {
				holder = ViewTouit.getViewForTouit(mInflater, touit, viewSettings);
				if (holder ==null)
					throw new NullPointerException("failed to get a view for "+touit+" at "+groupPosition+" in "+mTouits);
			}
            holder.setTouit(touit, false, mListManager.touitsVolatile(), mAccounts, mPicCache, mListManager);
		} catch (final OutOfMemoryError e) {
			mTouits = new TouitList(mTouits.getSortOrder());
			notifyDataSetChanged();
			if (holder == null)
				holder = ViewTouitPending.create(mInflater, viewSettings);
		}

		return holder.getView();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		return mCachedGroupCount;
	}

    private void updateGroupCount() {
        mCachedGroupCount = this.mTouits.getReadSize();
    }

	/**
	 * Long.MIN_VALUE marks a position where getRestorableTouit returned null or threw.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		Touit t = null;
		try {
			t = mTouits.getRestorableTouit(null, groupPosition, true);
		} catch (Exception e) {
		}
		return t == null ? Long.MIN_VALUE : t.getStableId(groupPosition);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
							 boolean isLastChild, View convertView,
							 final ViewGroup parent) {
		View view = null;
		if (groupPosition >= mTouits.getReadSize()) {
			TouiteurLog.w(false, "trying to read a unknown index");
		} else {
			final Touit t = mTouits.get(groupPosition);
			ViewChildTouit holder = null;
			if (convertView!=null) {
				final Object tag = convertView.getTag();
				if (tag instanceof ViewChildTouit)
					holder = (ViewChildTouit) convertView.getTag();
			}
			// A convert view without a ViewChildTouit tag cannot be reused, so a new child holder
			// is made.
			boolean sameView = holder != null ? ViewTouit.sameChildType(holder, t, childPosition, viewSettings) : false;
			if (!sameView) {
				holder = ViewTouit.getChildViewForTouit(mInflater, t, childPosition, mListManager, viewSettings);
				if (holder ==null) {
					TouiteurLog.e(false, "failed to get a child view at position "+childPosition+" for "+t);
					return view;
				}
			}
			ViewTouit.setChildTouit(holder, t, childPosition, getChildrenCount(groupPosition), viewSettings);
			view = holder.getView();
		}
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Out-of-range groups report no children, matching the range check in getChildView.
		if (groupPosition >= mTouits.getReadSize()) {
			TouiteurLog.w(false, "trying to get child "+groupPosition+" in a list of "+mTouits.getReadSize());
		} else {
			return ViewTouit.getChildrenCount(mTouits.get(groupPosition), viewSettings);
		}
		return 0;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * The cached count is refreshed before the base class tells observers, so the view sees the
	 * new size.
	 */
	public void notifyDataSetChanged() {
		updateGroupCount();
		super.notifyDataSetChanged();
	}
	
	public void notifyDataSetInvalidated() {
		updateGroupCount();
		super.notifyDataSetInvalidated();
	}

    public boolean setSelected(int touitHit) {
		if (touitHit>=mTouits.getReadSize()) {
			TouiteurLog.w(false, "Invalid selection "+touitHit);
			return false;
		}
        final Object selectionId;
        // -1 clears the selection; true is returned only when viewSettings actually changes.
        if (touitHit!=-1)
            selectionId = mTouits.get(touitHit).getId();
        else
            selectionId = null;

        // The comparison is by touit id, so selecting the same touit again at a new index, for
        // example after inserts, returns false.
        if (selectionId==null ? viewSettings.itemSelected!=null : !selectionId.equals(viewSettings.itemSelected)) {
			viewSettings.itemSelected = (TouitId) selectionId;
			return true;
		}
		return false;
	}

	public void setHideSingleHasMore(boolean set) {
		if (this.hideSingleHasMore == set)
			return;

		this.hideSingleHasMore = set;
		// The data set is re-notified only when hasContentTouits(true) is false; otherwise the
		// flag is just stored.
		if (!mTouits.hasContentTouits(true)) {
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getPositionById(Object id) {
		// A null id gives -1 without searching the list.
		return id == null ? -1 : mTouits.getTouitIndex((TouitId) id, null);
	}

	@Override
	public void listDataAboutToChange(Touit modifiedTouit) {
		// no need to do anything here
	}

	@Override
	public void listDataChanged(boolean finalChange, Touit touit) {}

	@Override
	public String toString() {
		return "TouitAdapter:"+mTouits;
	}

	/**
	 * Scans only the row views currently attached, from child 0 until getChildAt returns null, and
	 * rebinds the first matching holder. Rows that are off screen pick up the change at their next
	 * getGroupView.
	 */
	@Override
	public boolean notifyItemChanged(Touit modifiedTouit, ViewGroup view) {
		if (modifiedTouit == null || view == null)
			return false;

		ExpandableListView ev;
		if (view instanceof ExpandableListView)
			ev = (ExpandableListView) view;
		else if (view instanceof ExtendedListView)
			ev = ((ExtendedListView) view).getRefreshableView();
		else
			return false;

		int i = 0;
		View v;
		while (true) { // exit when result is null: ev.getChildAt(i) will stop at the last visible item
			v = ev.getChildAt(i);
			if (v == null)
				break;
			if (v.getTag() instanceof ViewTouit) {
				ViewTouit holder = (ViewTouit) v.getTag();
				if (holder!=null && holder.sameVisualType(modifiedTouit)) {
					// Tweets are matched by text. Every other touit type is matched by id, where
					// two null ids count as the same touit.
					if (modifiedTouit instanceof TouitTweet) {
						if (modifiedTouit.getText().equals(holder.mTouit.getText())) { // for tweet, we check that the text matches (in case of pending tweet)
							holder.setTouit(modifiedTouit,
									false,
									mListManager.touitsVolatile(),
									mAccounts, mPicCache, mListManager);
							return true;
						}
					} else if (modifiedTouit.getId()==null ? holder.mTouit.getId()==null : modifiedTouit.getId().equals(holder.mTouit.getId())) {
						holder.setTouit(modifiedTouit,
								false,
								mListManager.touitsVolatile(),
								mAccounts, mPicCache, mListManager);
						return true;
					}
				}
			}
			i++;
		}

		// Returning false tells the caller that no visible row showed this touit.
		return false;
	}
}
