/*
 * Feeds a horizontal pager of timeline columns, and has two modes. In the normal mode there is one
 * page per entry of columnDatas, which mirrors the column list in the shared ColumnSessionDb, and
 * the created fragments are cached by position in fragmentColumns. In the zoom mode, set whenever
 * zoomColumn is non-null, page 0 is the zoomed fragment and an optional page 1 is the top of a
 * two-slot context stack. Store changes reach onMemoryDbChanged, which posts checkColumnsRunnable
 * to the UI handler to compare the lists, clear stale pages and apply deferred positions and
 * reloads. setInUse decides whether page notifications and reloads happen at once or wait, and
 * saveState/restoreState carry zoom, context and columns across configuration changes.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.TouitListManager;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.touiteur.columns.TitleWithCounter;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.RestorableContext;
import com.bridatra.touiteur.columns.RestorableContextFacebook;
import com.bridatra.touiteur.columns.RestorableContextTweet;
import com.bridatra.touiteur.columns.RestorableContextWebBrowser;
import com.bridatra.touiteur.columns.fragments.FragmentContextWebBrowser;
import com.bridatra.touiteur.columns.fragments.touit.DbTouitColumnFragment;
import com.bridatra.touiteur.columns.fragments.touit.FacebookWallFragment;
import com.bridatra.touiteur.columns.fragments.touit.FragmentTouitColumn;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.log.TaggedLogger;
import com.bridatra.touiteur.touits.TouitListManager.ButtonVisibilityListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.InMemoryDbListener;
import org.calrevio.asyncdb.MapEntry;

/**
 * Provides a column fragment for each page, plus the zoomed column and its context pages.
 */
public class ColumnPagerAdapter extends TouiteurFragmentPagerAdapter implements ColumnEventListener,
        InMemoryDbListener<MapEntry<Integer, ColumnRestorableTouit<?, ?>>> {

	/**
	 * Fired after notifyPagesChanged, whenever setVisiblePage moves the window, and at once when a
	 * listener is set.
	 */
	public interface PageChangeListener { void onPagesUpdated(); }

	/**
	 * Fired at the end of each column check, after deferred positions are applied and before
	 * deferred reloads run.
	 */
	public interface StateRestoredListener { void onStateRestored(); }
	/**
	 * Every use of this logger checks it for null first, so logging costs nothing while it is
	 * unset.
	 */
	private final static TaggedLogger logger = null;

	/**
	 * While false, the store listener is removed, page notifications are deferred through
	 * pendingRefresh and column reloads are queued in pendingReloads.
	 */
	private boolean inUse;
	private final ColumnSessionDb columnsStore;
	/**
	 * Shared by every instantiated touit fragment so list item views can be reused across columns;
	 * it is emptied when the adapter goes out of use.
	 */
	private final RecyclerView.RecycledViewPool recycledPool;

	/**
	 * Indexed by page position, with null holes for pages not instantiated. It is only filled in
	 * the normal mode, and the copy-on-write list lets it be iterated while slots are set.
	 */
	final CopyOnWriteArrayList<FragmentTouitColumn> fragmentColumns = new CopyOnWriteArrayList<>();
	/**
	 * Local copy of the store's column list. Its size is the page count in the normal mode, and it
	 * is replaced as a whole when the store differs.
	 */
	final ArrayList<ColumnRestorableTouit> columnDatas = new ArrayList<>();

	/**
	 * Non-null means zoom mode: getCount becomes 1, or 2 with a context page.
	 */
	FragmentTouitColumn zoomColumn;
	/**
	 * Keeps the last zoomed fragment after leaving zoom, so getColumnFragment can hand it back
	 * once for the position holding the same column.
	 */
	private FragmentTouitColumn zoomColumnBack;
	/**
	 * Position in the normal list that the zoomed column took, or -1 when no slot was taken.
	 */
	private int zoomedIndex = -1;

	/**
	 * Only contextStack[contextDepth] is shown, as page 1; a depth of -1 means no context page.
	 */
	private final FragmentColumn[] contextStack = new FragmentColumn[2];
	private int contextDepth = -1;
	
	StateRestoredListener stateListener;
	
    private ButtonVisibilityListener actionListener;
    private FloatingActionButton fab;
    boolean fabShown = true;

    private Account account;
    private StreamStatus onlineState = StreamStatus.OFFLINE;

	private boolean pendingRefresh;
	/**
	 * First position of the visible window; the window covers visiblePage up to, but not
	 * including, visiblePage + columnsPerPage.
	 */
	int visiblePage = -1;
    final int columnsPerPage;
    private PageChangeListener pageChangeListener;

    /**
     * Positions requested while columnDatas was still empty, one per column kind; a later request
     * for the same kind overwrites the earlier one.
     */
    private final Map<ColumnPositionStore.ColumnKind, RestorableTouitPos> pendingRestores = new ArrayMap<ColumnPositionStore.ColumnKind, RestorableTouitPos>();
    /**
     * Kinds whose reload was requested while not in use; the set keeps each kind once.
     */
    private final HashSet<ColumnPositionStore.ColumnKind> pendingReloads = new HashSet<ColumnPositionStore.ColumnKind>();
	/**
	 * Reconciles columnDatas with the store; posted on the UI handler by onMemoryDbChanged and
	 * also run directly at the end of restoreState.
	 */
	private final Runnable checkColumnsRunnable = new Runnable() {
		@Override
		public final void run() {
			boolean columnsChanged = false;
			List<ColumnRestorableTouit<?, ?>> dbColumns = columnsStore.getColumns();
			if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.e("checkColumnChanged db:"+dbColumns+" from "+ columnDatas +" state:"+onlineState);

			if (logger!=null) logger.d("checkColumnChanged db:" + dbColumns + " from " + columnDatas + " state:" + onlineState);
			// Clears every page whose column vanished or changed, so the pager recreates it. With
			// 3 local columns and 2 in the store, position 2 is cleared as gone.
			for (int i = 0; i < columnDatas.size(); i++) {
				if (i>=dbColumns.size()) {
					if (logger!=null) logger.v(" column "+i+" is gone, was "+columnDatas.get(i));
					clearItem(i);
					columnsChanged = true;
				} else if (!columnDatas.get(i).equals(dbColumns.get(i))) {
					if (logger!=null) logger.v(" column "+i+" changed from "+ columnDatas.get(i) + " to " + dbColumns.get(i));
					clearItem(i);
					columnsChanged = true;
				}
			}
			// Catches growth, which the loop cannot see: with 2 local columns and 3 stored, no
			// position differs but the sizes do.
			columnsChanged |= dbColumns.size() != columnDatas.size();
			if (logger!=null) logger.v(" columns changed:"+columnsChanged);
			if (columnsChanged) {
				columnDatas.clear();
				columnDatas.addAll(dbColumns);
				// When not in use, the pager is told later, from setInUse.
				if (inUse)
					notifyPagesChanged();
				else
					pendingRefresh = true;
			}
			// The online state is set again on each streaming column, since the list may just have
			// been replaced with the store's objects.
			for (ColumnRestorableTouit column : columnDatas) {
				if (isStreamingType(column.getColumnType())) {
					if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.i(column+" is streaming, recover "+onlineState);
					if (ColumnPagerAdapter.logger != null) ColumnPagerAdapter.logger.i(column + " is streaming, recover " + onlineState);
					column.setStateMode(onlineState);
				}
				else if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.v(column+" is not streaming");
			}
			if (logger!=null) logger.v(" mPendingRestore="+pendingRestores);
			// These are the positions that restorePosition deferred because no columns were known
			// yet; they are applied now and the map is emptied.
			for (Map.Entry<ColumnPositionStore.ColumnKind, RestorableTouitPos> restoreEntry : pendingRestores.entrySet()) {
				restorePosition(restoreEntry.getKey(), restoreEntry.getValue());
			}
			pendingRestores.clear();
			if (stateListener!=null) stateListener.onStateRestored();
			if (logger!=null) logger.v(" mPendingReloads="+ pendingReloads);
			// Each queued kind is reloaded once, then the queue is emptied.
			for (ColumnPositionStore.ColumnKind kind : pendingReloads) {
				reloadColumns(kind);
			}
			pendingReloads.clear();
		}
	};

	public ColumnPagerAdapter(AppCompatActivity a, int columnsPerPage) {
		// The fragment manager of the given activity holds the page fragments, and the same
		// activity is later used to read them back in restoreState.
		super(a.getSupportFragmentManager());
		if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.w("AdapterFragmentColumn columnPerPage:"+columnsPerPage);

        if (logger!=null) logger.i(this+" columnPerPage:"+columnsPerPage);

        this.columnsPerPage = columnsPerPage;
        // All adapters share the single session store, and setInUse registers this one as its
        // listener.
        this.columnsStore = ColumnSessionDb.getInstance();
		this.recycledPool = new RecyclerView.RecycledViewPool();
		activity = a;
	}

	private final FragmentActivity activity;

	@Override
	public final Fragment createFragment(int position) {
		return getColumnFragment(position);
	}

	/**
	 * Used when changing orientation to save what was zoomed and such 
	 */
	@Override
	public Parcelable saveState() {
        if (logger!=null) logger.i("saveState zoom:"+zoomColumn+" context index:" + contextDepth);
		// Two-level bundle: "adapt:pager" holds the parent's fragment state and "adapt:state"
		// holds the zoom, context and column data read back by restoreState.
		Bundle adaptState = new Bundle();
		adaptState.putParcelable("adapt:pager", super.saveState());
		// The class loader is set so the app's parcelable column classes can be read back.
		Bundle myState = new Bundle(getClass().getClassLoader());

		// Context entries are written only while zoomed; at depth 1 both slots are saved so the
		// lower level can be popped back after a restore.
		if (zoomColumn != null) {
			myState.putParcelable("contextstackzoom", zoomColumn.getColumn());
	        if (contextDepth >= 0 ) {
	        	myState.putParcelable("contextstackidx0", contextStack[0].getColumnData());
	        }
	        if (contextDepth == 1 ) {
	        	myState.putParcelable("contextstackidx1", contextStack[1].getColumnData());
	        }
		}
		
		myState.putInt("zoomedcol", zoomedIndex);
		myState.putParcelableArrayList("currentcols", columnDatas);
		adaptState.putParcelable("adapt:state", myState);
		return adaptState;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (logger!=null) logger.i("restoreState "+state);
		if (state != null) {
			Bundle adaptState = (Bundle)state;
			// The loader must be set before any app parcelable is read from the bundle.
			adaptState.setClassLoader(loader);
        	super.restoreState(adaptState.getParcelable("adapt:pager"), loader);
        	Bundle myState = adaptState.getParcelable("adapt:state");
        	if (myState != null) {
        		if (myState.containsKey("zoomedcol"))
        			zoomedIndex = myState.getInt("zoomedcol");

        		if (myState.containsKey("contextstackzoom")) {
            		// The zoom fragment is rebuilt from its saved column. The context depth
            		// follows from the keys present: both context keys give depth 1, only the
            		// first gives 0.
            		zoomColumn = (FragmentTouitColumn) ((ColumnRestorableTouit)myState.getParcelable("contextstackzoom")).createAttachedFragment();
            		if (myState.containsKey("contextstackidx0")) {
            			ColumnData data = myState.getParcelable("contextstackidx0");
            			contextDepth = 0;
            			contextStack[0] = data.createAttachedFragment();
            		}
            		if (myState.containsKey("contextstackidx1")) {
            			ColumnData data = myState.getParcelable("contextstackidx1");
            			contextDepth = 1;
            			contextStack[1] = data.createAttachedFragment();
            		}
                }
        		if (myState.containsKey("currentcols")) {
	        		ArrayList<Parcelable> restoredColumns =	myState.getParcelableArrayList("currentcols");
	            	columnDatas.clear();
	            	columnDatas.addAll((Collection<? extends ColumnRestorableTouit>) (Collection<?>) restoredColumns);
        		}

				if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.w("restored ColumnData from "+myState);
				if (logger!=null) logger.d("restored ColumnData from "+myState);
        	}

			// Same stale-page clearing as the column check, against the store's current list.
			// Emptying columnDatas afterwards makes the check below see a size change and reload
			// the list from the store whenever the store has columns.
			List<ColumnRestorableTouit<?, ?>> cols = columnsStore.getColumns();
			for (int i = 0; i < columnDatas.size(); i++) {
				if (i>=cols.size()) {
					if (logger!=null) logger.v(" column "+i+" is gone, was "+columnDatas.get(i));
					clearItem(i);
				} else if (!columnDatas.get(i).equals(cols.get(i))) {
					if (logger!=null) logger.v(" column "+i+" changed from "+ columnDatas.get(i) + " to " + cols.get(i));
					clearItem(i);
				}
			}
        	columnDatas.clear();

        	if (adaptState != null) {
        		Bundle fragments = adaptState.getParcelable("adapt:pager");
				if (fragments != null) {
					fragments.setClassLoader(loader);
					Iterator<String> it = fragments.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						// Fragment manager entries here are keyed "f" plus a page number; the
						// number is parsed from the rest of the key.
						if (key.startsWith("f")) {
							int index = Integer.parseInt(key.substring(1));
							Fragment f = activity.getSupportFragmentManager().getFragment(fragments, key);
							if (f != null && f instanceof FragmentTouitColumn) {
								FragmentTouitColumn c = (FragmentTouitColumn) f;
								// While zoomed, each restored touit fragment becomes the zoom
								// column; otherwise it is appended to the cache in key order.
								if (zoomedIndex >= 0) {
									zoomColumn = c;
									if (logger!=null) logger.i("restored mZoomColumn=" + zoomColumn);
								}
								else {
									fragmentColumns.add(c);
									if (logger!=null) logger.i("restored column(" + index + ") = " + c);
								}
							}
						}
					}
				}

				// Outside landscape a restored zoom pops one context level, or leaves zoom if
				// there is none.
				if (zoomedIndex >= 0 && activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
					this.onRefresh();
        	}

			// A posted check is dropped because the check is run right here, synchronously.
			Touiteur.uiHandler.removeCallbacks(checkColumnsRunnable);
        	if (inUse)
        		notifyPagesChanged();
        	else
        		pendingRefresh = true;
        	checkColumnsRunnable.run();
        }
	}
	
	@Override
	public float getPageWidth(int position) {
		if (zoomColumn != null) {
			if (1 == position) {
				return 1.f-getPageWidth(0);
			}

			if (contextDepth == -1) {
				return 1.f;
			} else if (position == 0) {
				return 0.5f;
			}
		}

		return 1.f / Math.min(columnDatas.size(), columnsPerPage);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The pager calls this for its current page, which moves the visible window and the
		// front-view flags.
		super.setPrimaryItem(container, position, object);
		setVisiblePage(position);
	}

	/**
	 * The store listener is (un)registered first, then every cached fragment is hidden or shown
	 * before the flag changes. Going in use also flushes a deferred page refresh and forces a
	 * column check through onMemoryDbChanged(null).
	 */
	public final void setInUse(boolean inUse) {
		if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.w("setInUse inUse:"+inUse+" was:"+this.inUse);
		if (inUse)
			columnsStore.addListener(this);
		else
			columnsStore.removeListener(this);
		for (FragmentColumn column : fragmentColumns) {
			if (column instanceof FragmentTouitColumn) {
				((FragmentTouitColumn)column).setHiddenState(!inUse);
			}
		}
		this.inUse = inUse;
		if (inUse) {
			if (pendingRefresh)
				notifyDataSetChanged();
			onMemoryDbChanged(null);
		} else {
			recycledPool.clear();
		}
	}

	/**
	 * Zoomed: page 0 is the zoom fragment and any other page is the top context fragment. Normal:
	 * the previously zoomed fragment is reused once if its column equals the one at this position,
	 * which also ends the zoom slot; otherwise a new fragment is built from the column data.
	 */
	public final FragmentColumn getColumnFragment(int position) {
        if (logger!=null) logger.d("getItem("+position+") mZoomColumn="+zoomColumn+" mZoomColumnBack="+ zoomColumnBack);
        FragmentColumn f = null;
        if (zoomColumn != null) {
            if (position == 0)
                f = zoomColumn;
            else
            	f = contextStack[contextDepth];
        } else if (zoomColumnBack != null && zoomColumnBack.getColumn().equals(columnDatas.get(position))) {
            f = zoomColumnBack;
            zoomColumnBack = null;
            zoomedIndex = -1;
        } else
            f = columnDatas.get(position).createAttachedFragment();
        if (logger!=null) logger.d(" getItem("+position+") got "+f);
        return f;
    }

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The parent may return an existing fragment instead of calling createFragment.
		FragmentColumn o = (FragmentColumn)super.instantiateItem(container, position);
        if (logger!=null) logger.d("instantiateItem("+position+") got "+o);

        if ((zoomColumn==null && o instanceof FragmentTouitColumn)) {
        	FragmentTouitColumn fragment = (FragmentTouitColumn)o;
        	// A reused fragment can hold a different column object than the list. Its column takes
        	// the list's titles, state mode and unread count, then replaces the list entry so both
        	// refer to the same object.
        	if (fragment.getColumn() != columnDatas.get(position)) {
        		if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.w(fragment.getColumn()+" vs stored "+ columnDatas.get(position));
        		ColumnRestorableTouit cr = fragment.getColumn();
        		ColumnRestorableTouit old = columnDatas.get(position);
        		if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.e(cr+" mergeWithColumnData:"+old);
                cr.titles.clear();
                cr.titles.addAll(old.titles);
                cr.setStateMode(old.getStateMode());
                cr.setUnreadCount(old.getUnreadCount());
                columnDatas.set(position, fragment.getColumn());
        	}
        }
        else {
        	// Zoomed: the returned fragment is recorded as the zoom column at page 0, or as the
        	// top context fragment otherwise.
        	if (position==0)
        		zoomColumn = (FragmentTouitColumn)o;
        	else if (contextDepth>=0 && contextDepth < contextStack.length)
        		contextStack[contextDepth] = o;
        	else
        		PlumeLog.logWarning(ColumnPagerAdapter.class, "Can't set in mContextStack[" + contextDepth + "] = " + o);
        }
		// Every touit fragment is wired to the shared listener, fab, view pool and account.
		// Facebook wall fragments do not take the streaming account.
		if (o instanceof FragmentTouitColumn) {
			FragmentTouitColumn fragment = (FragmentTouitColumn)o;
            fragment.restoreAllPositions();
			fragment.setActionListener(actionListener);
            fragment.setFab(fab);
			// the pool is kept until the fragment has its list view
			fragment.setViewPool(recycledPool);
            updateFabAnimation(fragment);
			if (fragment instanceof DbTouitColumnFragment && !(fragment instanceof FacebookWallFragment)) {
				((DbTouitColumnFragment) fragment).setAccount(account);
			}
			fragment.setHiddenState(!inUse);
            // The front view flag is true for fragments inside the visible window [visiblePage,
            // visiblePage + columnsPerPage).
            fragment.setFrontView(position>=visiblePage && position<visiblePage+columnsPerPage);

            if (zoomColumn == null) {
            	// Pads with nulls so the slot exists: position 4 with a cache of size 2 adds slots
            	// 2 to 4, then sets slot 4.
            	while(fragmentColumns.size()<=position)
            		fragmentColumns.add(null);
            	fragmentColumns.set(position, fragment);
            }
		}
		return o;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object instanceof FragmentTouitColumn) {
			FragmentTouitColumn fragment = (FragmentTouitColumn)object;
			fragment.setFrontView(false);
			fragment.setHiddenState(true);
			fragment.setFab((FloatingActionButton) null);
			fragment.setActionListener((ButtonVisibilityListener) null);
		}
		// The cache slot is emptied only if it still holds this very fragment, and never for the
		// fragment kept for reuse after zoom.
		if (object != zoomColumnBack && position<fragmentColumns.size() && fragmentColumns.get(position) == object)
			fragmentColumns.set(position, null);

		super.destroyItem(container, position, object);
		// A fragment whose column is no longer listed is also cleared, so it is not restored
		// later.
		if (getItemPosition(object) == POSITION_NONE)
			clearItem(position);
	}

	@Override
	public int getCount() {
		if(zoomColumn!=null) {
			if (contextDepth == -1) // not in context
				return 1;
			return 2;
		}
		// The normal mode has one page per known column.
		return columnDatas.size();
	}

	@Override
	public int getItemPosition(Object object) {
		if (logger!=null) logger.d("getItemPosition("+object+") mZoomColumn="+zoomColumn+" mColumnBlobs="+ columnDatas);
		if (zoomColumn != null) {
			if (object == zoomColumn) {
				if (logger!=null) logger.v(" getItemPosition("+object+") is zoom");
				return 0;
			}
			// With contextDepth -1 there is no context page, so the stack is not looked at; it is
			// reached only when the object is not the zoom column.
			if (contextDepth >= 0 && object == contextStack[contextDepth]) {
				if (logger!=null) logger.v(" getItemPosition("+object+") is zoom context");
				return 1;
			}
		} else {
			int i = 0;
			for (ColumnRestorableTouit column : columnDatas) {
				if (object instanceof FragmentTouitColumn) {
					FragmentTouitColumn fragment = (FragmentTouitColumn)object;
					if (column.equals(fragment.getColumn())) {
						if (logger!=null) logger.v(" getItemPosition("+object+") = "+i);
						while(fragmentColumns.size()<=i)
							fragmentColumns.add(null);
						fragmentColumns.set(i, fragment);
						return i;
					}
				}
				i++;
			}
		}
		if (logger!=null) logger.v(" getItemPosition("+object+") unknown");
		return POSITION_NONE;
	}

	/**
	 * Notifies the pager that the pages changed, after bringing the visible page back in range
	 */
	private void notifyPagesChanged() {
		// Clamps the window to the list: visiblePage 4 with 3 columns becomes 2, and an empty list
		// gives -1.
		if (visiblePage >= columnDatas.size()) {
			if (logger!=null) logger.i("visible page "+visiblePage+" too big for "+ columnDatas);
			setVisiblePage(columnDatas.size()-1);
		}
        if (logger!=null) logger.i("notifyDataSetChanged");
		notifyDataSetChanged();
        if (pageChangeListener != null)
            pageChangeListener.onPagesUpdated();
		pendingRefresh = false;
	}
		
	/**
	 * Refreshes the store-backed fragments showing this kind: every cached one in the normal mode,
	 * only the zoom fragment while zoomed. When not in use the kind is queued for the next column
	 * check.
	 */
	public final void reloadColumns(ColumnPositionStore.ColumnKind type) {
		if (inUse) {
			if (zoomColumn == null) {
				for (FragmentColumn fragment : fragmentColumns) {
					if (fragment instanceof DbTouitColumnFragment) {
						DbTouitColumnFragment columnFragment = (DbTouitColumnFragment)fragment;
						if (type == columnFragment.getColumn().getColumnType())
							columnFragment.refreshColumn();
					}
				}
			} else if (type == zoomColumn.getColumn().getColumnType() && zoomColumn instanceof DbTouitColumnFragment) {
				((DbTouitColumnFragment)zoomColumn).refreshColumn();
			}
		} else
			pendingReloads.add(type);
	}

	/**
	 * These four kinds get the online state from setOnlineState and from the column check; the
	 * others keep their own state.
	 */
	private static boolean isStreamingType(ColumnPositionStore.ColumnKind type) {
		return type == ColumnPositionStore.ColumnKind.TIMELINE
				|| type == ColumnPositionStore.ColumnKind.MENTIONS
				|| type == ColumnPositionStore.ColumnKind.DMS
				|| type == ColumnPositionStore.ColumnKind.DMS_PEER;
	}

	public final void restorePosition(ColumnPositionStore.ColumnKind type, RestorableTouitPos pos) {
		// With no columns known yet, the position is kept until the column check fills the list.
		if (columnDatas.size() == 0) {
			pendingRestores.put(type, pos);
			return;
		}
		// Every column of this kind gets the position, and its cached fragment, if any, applies it
		// at once.
		for (int i = 0; i < columnDatas.size(); i++) {
			if (columnDatas.get(i).getColumnType() == type) {
                columnDatas.get(i).setRestorePosition(pos);
                if (i<fragmentColumns.size() && fragmentColumns.get(i)!=null)
                    fragmentColumns.get(i).restoreAllPositions();
            }
        }
    }

    public final int indexOfTouitType(ColumnPositionStore.ColumnKind type) {
		// Zoomed, only page 0 can match; otherwise the first column of the kind wins, and -1 means
		// no match.
		if (type==null)
			return -1;
		if (zoomColumn != null) {
			if (type == zoomColumn.getColumn().getColumnType())
				return 0;
		} else {
			for (int i = 0; i < columnDatas.size(); i++) {
				if (type == columnDatas.get(i).getColumnType())
					return i;
			}
		}
		return -1;
	}

	public final int indexOfAccountType(AccountTouitType provider) {
		// Two passes: first a column with the counter type and exactly this account, then, as a
		// fallback, one with the counter type and no account. A column's type is turned into a
		// counter type through ColumnPositionStore.getPriority.
		if (zoomColumn!=null) {
			if (ColumnPositionStore.getPriority(zoomColumn.getColumn().getColumnType())==provider.counterType && provider.account.equals(zoomColumn.getColumn().getAccount()))
				return 0;
		} else {
			for (int i=0;i<columnDatas.size();i++) {
				if (ColumnPositionStore.getPriority(columnDatas.get(i).getColumnType())==provider.counterType && provider.account.equals(columnDatas.get(i).getAccount()))
					return i;
			}
		}
		if (zoomColumn!=null) {
			if (ColumnPositionStore.getPriority(zoomColumn.getColumn().getColumnType())==provider.counterType && zoomColumn.getColumn().getAccount()==null)
				return 0;
		} else {
			for (int i=0;i<columnDatas.size();i++) {
				if (ColumnPositionStore.getPriority(columnDatas.get(i).getColumnType())==provider.counterType && columnDatas.get(i).getAccount()==null)
					return i;
			}
		}
		return -1;
	}

    public final void setStreamingAccount(Account account) {
    	// The zoom fragment takes the account whenever it is store-backed, while in the list
    	// Facebook wall fragments are skipped. The account is also kept for fragments instantiated
    	// later.
    	if (zoomColumn instanceof DbTouitColumnFragment)
    		((DbTouitColumnFragment)zoomColumn).setAccount(account);

    	for (FragmentTouitColumn fragment : fragmentColumns) {
    		if (fragment instanceof DbTouitColumnFragment && !(fragment instanceof FacebookWallFragment))
    			((DbTouitColumnFragment) fragment).setAccount(account);
    	}
        this.account = account;
    }

    public final void setOnlineState(StreamStatus state) {
        // Kept so the column check can apply it to columns loaded later.
        onlineState = state;
		if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.w("setOnlineState to "+state+" on "+ columnDatas);
        for (int i = 0; i < columnDatas.size(); i++) {
        	ColumnRestorableTouit column = columnDatas.get(i);
            if (isStreamingType(column.getColumnType())) {
                if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.d(column+" mColumnBlobs["+i+"] is live, set "+state);
                column.setStateMode(state);
            } else
            	if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.d(column+" mColumnBlobs["+i+"] is not live");
        }
        // The zoom column is updated apart, since it may not be in columnDatas.
        if (zoomColumn!=null && isStreamingType(zoomColumn.getColumn().getColumnType()))
            zoomColumn.getColumn().setStateMode(state);
	}

	public final FragmentTouitColumn getCachedColumn(int index) {
		// While zoomed the index is ignored and the zoom fragment is returned; in the normal mode
		// only instantiated pages are found.
		if (zoomColumn!=null)
			return zoomColumn;
		if (index < fragmentColumns.size() && fragmentColumns.get(index)!=null)
			return fragmentColumns.get(index);
		return null;
    }

	/**
	 * Find the index of the column that has the given data
	 * @param columnData the column to look for
	 * @return the index of the column or -1 if not found
	 */
	public final int indexOfColumnData(ColumnData columnData) {
		if (zoomColumn!=null) {
			if (columnData.equals(zoomColumn.getColumn()))
				return 0;
		} else {
			for (int i = 0; i< columnDatas.size(); i++) {
				if (columnData.equals(columnDatas.get(i)))
					return i;
			}
		}
		return -1;
	}

    /**
     * Called when a post in the given column requested a new column to be displayed
     * @param srcColumn the column that was clicked
     * @param context the requested column
     */
	@Override
	public final void onColumnUpdated(FragmentTouitColumn srcColumn, ColumnData context) {
        if (logger!=null) logger.d("pushFragmentContext srcColumn="+srcColumn+" context="+context+" mZoomColumn="+zoomColumn);

        final boolean isZoomColumn = zoomColumn == srcColumn;
		if (!isZoomColumn) {
			int foundIndex;
			for (foundIndex = 0; foundIndex < columnDatas.size(); foundIndex++) {
				ColumnRestorableTouit restorableTouit = columnDatas.get(foundIndex);
				if (srcColumn.getColumn().equals(restorableTouit))
					break;
			}
			// On the first zoom the page is cleared and its index kept as the zoom slot; on later
			// zooms the store swaps the new column with that slot.
			if (foundIndex < fragmentColumns.size()) {
				// this column is visible, let's swap it with the last column we zoomed
				if (zoomedIndex < 0) {
					clearItem(foundIndex);
					zoomedIndex = foundIndex;
				} else {
					try {
						columnsStore.swapColumns(foundIndex, zoomedIndex, true);
					} catch (ColumnSessionDb.DuplicateColumnException e) {
						PlumeLog.logWarning(ColumnPagerAdapter.class, "failed to swap columns "+ foundIndex +" and "+ zoomedIndex);
					}
				}
			} else if (zoomedIndex >= 0 && zoomedIndex < columnDatas.size()) {
				try {
					columnsStore.setColumn(zoomedIndex, srcColumn.getColumn());
				} catch (ColumnSessionDb.DuplicateColumnException e1) {
					List<ColumnRestorableTouit<?, ?>> columns = columnsStore.getColumns();
					for (int i = 0; i < columns.size(); i++) {
						if (srcColumn.getColumn().equals(columns.get(i))) {
							try {
								columnsStore.swapColumns(zoomedIndex, i, true);
								break;
							} catch (ColumnSessionDb.DuplicateColumnException e2) {
								PlumeLog.logInfo(ColumnPagerAdapter.class, "Can't swap columns "+ zoomedIndex +" and "+ i);
							}
						}
					}
				}
			}
			zoomColumn = srcColumn;
		}

		// The context push is shared with onColumnRemoved, which also handles the case where no
		// page change is needed.
		onColumnRemoved(context);
		notifyPagesChanged();
	}

	@Override
	public final void onColumnRemoved(ColumnData context) {
        if (logger!=null) logger.d("pushFragmentContext context="+context+" mZoomColumn="+zoomColumn);

		boolean remove = false;
		// two context pages are already shown
		if (contextDepth == 1) {
			if (context instanceof RestorableContextWebBrowser && contextStack[1] instanceof FragmentContextWebBrowser) {
				((FragmentContextWebBrowser)contextStack[1]).setURL(((RestorableContextWebBrowser)context).getURL());
			} else {
				remove = true;
				if (context instanceof RestorableContext) {
					contextStack[1] = null;
					contextStack[0] = context.createAttachedFragment();
					contextDepth = 0;
				} else
					contextStack[1] = context.createAttachedFragment();
			}
		} else {
			if (contextDepth == 0 && contextStack[0].getColumnData() != null && context.getClass().equals(contextStack[0].getColumnData().getClass())
					&& context instanceof RestorableContext) {
				RestorableContext currentTweetContext = (RestorableContext) context;
				TimeStampedTouit touit = currentTweetContext.getTouit();
				if (touit != null && ! ((RestorableContext)contextStack[0].getColumnData()).matches(touit, currentTweetContext.hasCountersDisplay())) {
					remove = true;
				}
			} else {
				remove = true;
			}
			if (remove) {
				int curDepth = ++contextDepth;
				contextStack[curDepth] = context.createAttachedFragment();
			}
		}

		if (remove) {
			// Page 1 is cleared so the pager builds the new context fragment.
			if (contextDepth>=0)
				clearItem(1);
			notifyPagesChanged();
		}
	}

	@Override
	public final void onRefresh() {
        if (logger!=null) logger.d("popFragmentContext mZoomColumn="+zoomColumn);

		if(contextDepth>=0) {
			contextStack[contextDepth]=null;
			contextDepth--;
		}
		if(contextDepth>=0 && contextStack[contextDepth] != null)
			clearItem(1);
		
		if(contextDepth==-1 && zoomColumn!=null) { // everything popped, we're going out
			clearItem(0);
			clearItem(1);
			clearItem(zoomedIndex);
			zoomColumnBack = zoomColumn;
			zoomColumn = null;
			zoomedIndex = -1;
		}
		notifyPagesChanged();
	}

	protected final boolean hasZoomColumn() {
		return zoomColumn!=null;
	}
	
	@Override
	public final void onTouitColumnChanged(ColumnRestorableTouit oldColumn,	ColumnRestorableTouit newColumn) {
		if (zoomColumn!=null) {
			if (oldColumn.equals(zoomColumn.getColumn()))
				onColumnUpdated((FragmentTouitColumn) newColumn.createAttachedFragment(), newColumn.getAccount() instanceof FacebookAccount ? new RestorableContextFacebook() : new RestorableContextTweet());
			return;
		}

		for (int i=0; i<columnDatas.size(); i++) {
			if (oldColumn.equals(columnDatas.get(i))) {
				if (i>=columnDatas.size()) {
					PlumeLog.logWarning(ColumnPagerAdapter.class, "Impossible to replace column " + i + " with " + newColumn + " size:"+ columnDatas.size());
					return;
				}
				ColumnData oldData = columnDatas.get(i);
				if( oldData==null || !oldData.equals(newColumn) ) {
					// one has changed
					if (zoomColumn==null)
						clearItem(i);
					else if (i == 0) {
						zoomColumn = (FragmentTouitColumn) newColumn.createAttachedFragment();
						clearItem(0);
					}
					try {
						columnsStore.setColumn(i, newColumn);
					} catch (ColumnSessionDb.DuplicateColumnException e1) {
						List<ColumnRestorableTouit<?, ?>> columns = columnsStore.getColumns();
						for (int j = 0; j < columns.size(); j++) {
							if (newColumn.equals(columns.get(j))) {
								try {
									columnsStore.swapColumns(i, j, false);
									break;
								} catch (ColumnSessionDb.DuplicateColumnException e2) {
									PlumeLog.logInfo(ColumnPagerAdapter.class, "Can't swap columns "+ i +" and "+ j);
								}
							}
						}
					}
				}
				return;
			}
		}
	}

    /**
     * Kept so fragments instantiated later get it too.
     */
    public final void setActionListener(ButtonVisibilityListener listener) {
        this.actionListener = listener;
        if(zoomColumn!=null)
        	zoomColumn.setActionListener(listener);
        for (FragmentTouitColumn fragment : fragmentColumns) {
        	if(fragment!=null)
        		fragment.setActionListener(listener);
        }
    }

    public final void setFab(FloatingActionButton fab) {
        // Setting the same fab again does nothing, so no header animation is restarted.
        if (this.fab == fab)
            return;
        this.fab = fab;
        if (zoomColumn != null) {
            zoomColumn.setFab(fab);
            updateFabAnimation(zoomColumn);
        }
        for (FragmentTouitColumn fragment : fragmentColumns) {
            if(fragment!=null) {
                fragment.setFab(fab);
                updateFabAnimation(fragment);
            }
        }
	}
	
    /**
     * Zoomed, this is just the zoom column; otherwise it is the cached fragments inside the
     * visible window, so pages not yet instantiated are left out.
     */
    public final List<ColumnRestorableTouit> getVisibleColumns() {
    	List<ColumnRestorableTouit> currentRestorables = new ArrayList<ColumnRestorableTouit>();
    	if (zoomColumn!=null)
    		currentRestorables.add(zoomColumn.getColumn());
    	else {
    		for (int i=0; i<fragmentColumns.size(); i++) {
    			FragmentTouitColumn activeFragment = fragmentColumns.get(i);
    			if (activeFragment!=null && (i>=visiblePage && i<visiblePage+columnsPerPage))
    				currentRestorables.add(activeFragment.getColumn());
    		}
    	}
		return currentRestorables;
	}

    /**
     * The header animates in the opposite direction to the fab, hiding when the fab shows, with
     * the fab's own duration and interpolator.
     */
    final void updateFabAnimation(FragmentTouitColumn fragment) {
        if (this.fab==null)
            return;
        fragment.animateHeader(!this.fabShown, this.fab.getShowHideDuration(), this.fabShown ? this.fab.getShowInterpolator() : this.fab.getHideInterpolator());
    }

    @Override
    public void onMemoryDbChanged(AsynchronousDbHelper<MapEntry<Integer, ColumnRestorableTouit<?, ?>>, ?> helper) {
		Touiteur.uiHandler.removeCallbacks(checkColumnsRunnable);
        if (logger!=null) logger.d("onMemoryDbChanged inUse:"+inUse+" sessionsLoaded:"+columnsStore.isDataLoaded());
        if (TitleWithCounter.COUNTER_LOG!=null) TitleWithCounter.COUNTER_LOG.w("onMemoryDbChanged inUse:"+inUse+" sessionsLoaded:"+columnsStore.isDataLoaded());
        if (inUse && columnsStore.isDataLoaded()) {
			Touiteur.uiHandler.post(checkColumnsRunnable);
        }
    }

	/**
	 * Re-flags fragments inside the new window and tells the page listener. While zoomed, any
	 * position of 0 or more sets the zoom column in front.
	 */
	private void setVisiblePage(int position) {
		// Nothing happens for an unchanged position, so the page listener only hears real moves.
		if (visiblePage != position) {
			if (logger != null) logger.d("setVisiblePage "+position+" was "+visiblePage);
			visiblePage = position;

			if (zoomColumn != null)
				zoomColumn.setFrontView(position>=0);
			else {
				for (int i=0; i<fragmentColumns.size(); i++) {
					if (fragmentColumns.get(i) == null)
						continue;
					fragmentColumns.get(i).setFrontView(i>=visiblePage && i<visiblePage+columnsPerPage);
				}
			}

			if (pageChangeListener != null)
				pageChangeListener.onPagesUpdated();
		}
	}

	/**
	 * The new listener is told at once so it can catch up with the current pages.
	 */
	public final void setPageChangeListener(PageChangeListener listener) {
		this.pageChangeListener = listener;
		if (this.pageChangeListener != null)
			this.pageChangeListener.onPagesUpdated();
	}

	@Override
	public CharSequence getPageTitle (int position) {
		ColumnData current = null;
		if (zoomColumn!=null) {
			if (position == 0)
				current = zoomColumn.getColumn();
		} else if (position < columnDatas.size())
			current = columnDatas.get(position);
		if (current==null)
			return "";
		return current.getTitle();
	}
}
