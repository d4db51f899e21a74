/*
 * Feeds a LoadedTouits list into an expandable recycler view: each touit is a group, and its child
 * rows are counted and typed by ViewTouit from the current view settings. A new list is swapped in
 * through replaceTouits, which clears the touit cache of the old and new lists and refreshes the
 * cached group count. The modify, remove and insert callbacks find the affected group, send a
 * narrow notification, and fall back to a full refresh. Stable ids are TouitIds, mapped back to
 * positions by exact lookup. The adapter listens for theme changes and redraws when settings
 * change.
 */
package com.bridatra.touiteur.touits;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bridatra.socialapi.ExactPositionHandler;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.OOMHandler;
import com.bridatra.touiteur.log.TouiteurLog;
import com.belletec.recyclerview.ExpandableRecyclerView;

import org.calrevio.asyncdb.adapter.UIHandler;

public class TouitListExpandableAdapter extends ExpandableRecyclerView.ExpandableAdapter<ViewTouit<? extends Touit>, Touit> implements TouitsAdapter, ViewTouitSettings.ThemeListener {

	private final TouitListManager manager;
	private ViewTouitSettings viewSettings;
	private final LayoutInflater inflater;
	protected LoadedTouits mTouits;
	/**
	 * Cached size of mTouits, updated only by updateGroupCount. The bounds checks therefore
	 * compare against the size at the last replace or notify, not the live list.
	 */
	private int touitCount;

	public TouitListExpandableAdapter(TouiteurActivity activity, TouitListManager manager) {
		super();
		if (activity==null)
			throw new NullPointerException();
		this.manager = manager;
		this.inflater = LayoutInflater.from(activity);
		setStableIdsMode(2);
		viewSettings = activity.getTouitSettings();
		// Registers in the constructor, so theme changes reach the adapter from creation on.
		viewSettings.addListener(this);
	}

	@Override
	public void setTouits(LoadedTouits touits) {
		if (replaceTouits(touits))
			notifyDataChanged();
	}

	/**
	 * Returns true in every case, so each caller's fallback full refresh runs whenever no group
	 * index was found.
	 */
	private boolean replaceTouits(LoadedTouits touits) {
		if (mTouits!=null)
			mTouits.clearTouitCache();
		mTouits = touits;
		if (mTouits!=null)
			mTouits.clearTouitCache();
		updateGroupCount();
		return true;
	}

	protected void setViewTouitData(@NonNull ViewTouit viewpanel, @NonNull Touit t, int position) {
		viewpanel.bindTouit(t, false, isFullViewAt(position));
	}

	private boolean isFullViewAt(int i) {
		// Every row is full view when allItemsFullView is set; otherwise only row 0 is, and only
		// when fullDate is set. For example, with only fullDate set, position 0 gives true and
		// position 3 gives false.
		return (manager.allItemsFullView || (i==0 && manager.fullDate));
	}

	@Override
	public int getGroupViewType(int groupPosition) {
		return ViewTouit.getViewType(mTouits.get(groupPosition), manager);
	}

	@Override
	protected Parcelable getGroupStableId(int groupPosition) {
		Touit item = mTouits.get(groupPosition);
		// Only timestamped touits get a stable id; any other item yields null.
		if (item instanceof TimeStampedTouit)
			return ((TimeStampedTouit) item).getId();
		return null;
	}

	@Override
	protected int getGroupStableIdPosition(Parcelable parcelable) {
		if (parcelable instanceof TouitId) {
			TouitId touitid = (TouitId) parcelable;
			int originalIndex = mTouits.getTouitIndex(touitid, ExactPositionHandler.INSTANCE, null);
			// Any negative lookup result collapses to -1, e.g. -5 becomes -1.
			return originalIndex>=0 ? originalIndex : -1;
		}
		return -1;
	}

	@Override
	@NonNull
	protected ViewTouit<? extends Touit> onCreateExpandableViewHolder(ViewGroup parent, int viewType) {
		// If creating the view fails, a loading placeholder is returned, so a holder is produced
		// even after an OutOfMemoryError (reported to the manager and the OOM handler) or a logged
		// NullPointerException.
		try {
			return ViewTouit.getViewForTouit(inflater, parent, viewType, viewSettings);
		} catch (OutOfMemoryError e) {
			manager.onAdapterOOM();
			OOMHandler.handleOutOfMemory(e);
		} catch(NullPointerException e){
			TouiteurLog.wtf(TouitListExpandableAdapter.class, "NullPointerException on adapter", e);
		}
		return new ViewTouitLoading(inflater, parent, viewSettings);
	}

	@Override
	public void onBindGroupView(ViewTouit<? extends Touit> viewPanel, int groupPosition) {
		Touit item = mTouits.get(groupPosition);
		setViewTouitData(viewPanel, item, groupPosition);
	}

	@Override
	protected void onBindChildView(ViewTouit<? extends Touit> viewPanel, int groupPosition, int childPosition) {
		Touit item =  mTouits.get(groupPosition);
		// Assumes every holder bound as a child is a ViewChildTouit.
		ViewTouit.bindChildView((ViewChildTouit) viewPanel, item, childPosition, getChildrenCount(groupPosition), viewSettings);
	}

	@Override
	public void onViewRecycled(ViewTouit<? extends Touit> holder) {
		super.onViewRecycled(holder);
		// The base recycling runs first, then the holder releases its own state.
		holder.onRecycled();
	}

	@Override
	protected int getGroupCount() {
		return touitCount;
	}

	private void updateGroupCount() {
		touitCount = mTouits!=null ? mTouits.size() : 0;
	}

	@Override
	protected int getChildViewType(int groupPosition, int childPosition) {
		// A position past the cached count is logged and returns type 0 instead of reading the
		// list.
		if (groupPosition >= touitCount) {
			TouiteurLog.e(TouitListExpandableAdapter.class, "trying to read a unknown index");
			return 0;
		}
		Touit item = mTouits.get(groupPosition);
		final int viewType = ViewTouit.getChildViewType(item, childPosition, viewSettings);
		return viewType;
	}

	public int getExpandedChildViewsCount(int position) {
		// -1 stands for no position and gives zero children.
		if (position == -1)
			return 0;
		final int count = getChildrenCount(position);
		return count;
	}

	@Override
	protected int getChildrenCount(int groupPosition) {
		if (groupPosition >= touitCount) {
			TouiteurLog.w(TouitListExpandableAdapter.class, "trying to get child "+groupPosition+" in a list of "+touitCount);
			return 0;
		}
		Touit item = mTouits.get(groupPosition);
		final int viewPanelCount = ViewTouit.countChildViews(item, viewSettings);
		return viewPanelCount;
	}

	@Override
	public Touit getGroup(int groupPosition) {
		try {
			return mTouits.get(groupPosition);
		} catch (IndexOutOfBoundsException idx) {
			// Rethrows with the position and manager in the message, keeping the original
			// exception as the cause. An IllegalStateException is only logged, and null is
			// returned.
			throw (IndexOutOfBoundsException) new IndexOutOfBoundsException("can't read element " + groupPosition + " in " + manager).initCause(idx);
		} catch (IllegalStateException e) {
			TouiteurLog.w(TouitListExpandableAdapter.class, "Failed to get the list item in "+mTouits+" "+e);
		}
		return null;
	}

	@Override
	public void notifyDataChanged() {
		// Must run on the UI thread. The count is refreshed before the base notifies, so the view
		// reads the new size.
		UIHandler.assertUIThread();
		updateGroupCount();
		super.notifyDataChanged();
	}

	@Override
	public String toString() {
		return "TouitAdapter:" + mTouits + " manager:"+manager;
	}

	public void onTouitModified(LoadedTouits newTouits, TimeStampedTouit newValue, TouitId touitId) {
		if (newValue!=null) {
			// The index is looked up in the old list before the swap: first by touitId, then by
			// the new value's id. Only the group at that old index is notified as changed. A null
			// newValue does nothing at all.
			int groupInsertedBeforeId = mTouits.getTouitIndex(touitId, ExactPositionHandler.INSTANCE, null);
			if (groupInsertedBeforeId < 0)
				groupInsertedBeforeId = mTouits.getTouitIndex(newValue.getId(), ExactPositionHandler.INSTANCE, null);
			boolean refreshAll = replaceTouits(newTouits);
			if (groupInsertedBeforeId >= 0)
				notifyGroupChanged(groupInsertedBeforeId);
			else if (refreshAll)
				notifyDataChanged();
		}
	}

	public void onTouitRemoved(LoadedTouits newTouits, TouitId touitId) {
		// The index is looked up before the swap, because the removed touit is searched for in the
		// current list, which still holds it.
		int groupBeforeRemovedId = mTouits.getTouitIndex(touitId, ExactPositionHandler.INSTANCE, null);
		boolean refreshAll = replaceTouits(newTouits);
		if (groupBeforeRemovedId >= 0)
			notifyGroupRemoved(groupBeforeRemovedId);
		else if (refreshAll)
			notifyDataChanged();
	}

	public void onTouitInserted(LoadedTouits newTouits, TimeStampedTouit newValue) {
		boolean refreshAll = replaceTouits(newTouits);
		// Unlike the other callbacks, the lookup runs after the swap, since only the new list
		// holds the inserted touit. newValue must be non-null here.
		int groupInserted = mTouits.getTouitIndex(newValue.getId(), ExactPositionHandler.INSTANCE, null);
		if (groupInserted >= 0)
			notifyGroupInserted(groupInserted);
		else if (refreshAll)
			notifyDataChanged();
	}

	@Override
	public void onThemeChanged(ViewTouitSettings newValues) {
		// Changing the geotagging setting collapses any expanded group (-1) before the new
		// settings take effect. Every theme change then triggers a full redraw.
		if (newValues.showGeoTagging != viewSettings.showGeoTagging)
			setExpandedPosition(-1);
		viewSettings = newValues;
		notifyDataChanged();
	}
}
