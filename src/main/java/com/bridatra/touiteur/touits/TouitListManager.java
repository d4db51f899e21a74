/*
 * Connects a threaded touit list to an ExtendedListView through a TouitAdapter. The constructor
 * builds the adapter, registers for theme, mute and event-bus updates and hooks scrolling;
 * release2 undoes all of these. setTouitList makes this object the list's monitor, so the list's
 * result, insert, replace and remove callbacks reach the adapter and the optional listeners. List
 * swaps, removals, replacements, commits and pull-mode changes synchronize on one static lock. The
 * manager also saves and restores the scroll position and drives a floating action button from the
 * scroll direction.
 */
package com.bridatra.touiteur.touits;

import android.os.Build;
import android.util.Log;

import androidx.core.util.DebugUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.faizmalkani.floatingactionbutton.DirectionScrollListener;
import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.bridatra.socialapi.ContentSelector;
import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListListing;
import com.bridatra.socialapi.twitter.TouitListRetweets;
import com.bridatra.socialapi.twitter.TouitListSearchText;
import com.bridatra.touiteur.DBMutes;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.RestorableTouitPos;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.analytics.AnalyticsManager;
import com.bridatra.touiteur.columns.fragments.touit.MentionsFragment2;
import com.bridatra.touiteur.columns.fragments.touit.FragmentTouitColumn;
import com.bridatra.touiteur.events.BusHolder;
import com.bridatra.touiteur.events.TouitRef;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.log.PositionLog;
import com.bridatra.touiteur.pictures.volley.VolleySingleton;
import com.bridatra.widgets.scroll.ExtendedListView;
import com.squareup.otto.Subscribe;

import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.InMemoryDbListener;
import org.calrevio.asyncdb.adapter.UIHandler;

public class TouitListManager<L extends TouitListThreaded<?, ?, N>, N extends Object> implements TouitList.TouitListMonitor<N>, ViewTouitSettings.ThemeListener, InMemoryDbListener {
    /**
     * True if the list is displaying retweets
     */
    public boolean isRetweets = false;

    /**
     * The activity displaying the list
     */
    protected final TouiteurActivity activity;

    /**
     * The list containing all the touits to display
     */
    public L touitList;

    public final ExtendedListView listView;

    /**
     * Holds the constructor's isSearch flag.
     */
    public final boolean headerEnabled;

    /**
     * Only used to choose the direction of the floating button's scroll listener.
     */
    private final boolean reverseOrder;

    protected final TouitAdapter adapter;

    /**
     * Starts as a no-op so the adapter always gets a listener; setAdapterListener swaps it on both
     * this field and the adapter.
     */
    private TouitAdapter.ChangeListener adapterListener;

    /**
     * Must run on the UI thread with a non-null activity and list view; either null throws
     * IllegalArgumentException.
     */
    public TouitListManager(final TouiteurActivity activity, ExtendedListView listView, boolean isSearch, boolean reverseOrder) {
        UIHandler.assertUIThread();
        if (activity == null) throw new IllegalArgumentException("can't run " + TouitListManager.class.getSimpleName() + " without an activity");
        if (listView == null) throw new IllegalArgumentException("can't run " + TouitListManager.class.getSimpleName() + " without a listview");
        this.activity = activity;
        this.listView = listView;
        this.headerEnabled = isSearch;
        this.reverseOrder = reverseOrder;
        adapterListener = new TouitAdapter.ChangeListener() {
            @Override
            public void beforeChange() {
            }

            @Override
            public void afterChange() {
            }
        };
        // The no-op listener has to exist before this call, because createAdapter hands it to the
        // adapter.
        adapter = createAdapter();
        activity.getTouitSettings().addListener(this);
        DBMutes.instance.addListener(this);
        // Applies the current theme at once, so the list background is set before any later theme
        // change arrives.
        onThemeChanged(activity.getTouitSettings());
        listView.setLayoutManager(new LinearLayoutManager(activity));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (FragmentTouitColumn.logger != null) FragmentTouitColumn.logger.d("onScrolled " + dx + ":" + dy + " in " + recyclerView);
                // topReached becomes true as soon as the list cannot scroll up any further.
                topReached = !recyclerView.canScrollVertically(-1);
                if (scrollListener != null) scrollListener.onScrolled(recyclerView, dx, dy);
                if (floatingScrollListener != null) floatingScrollListener.onScrolled(dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                // Scroll-state changes are only handled on KitKat and older, and only while a
                // scrollListener is set.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    if (scrollListener != null) {
                        if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                            // pause picture loading while the list is settling
                            VolleySingleton volley = VolleySingleton.getInstance();
                            // running records that this listener stopped the queue, so the queue
                            // is only restarted by the same listener.
                            volley.running.set(true);
                            volley.requestQueue.stop();
                            // The SETTLING state is not forwarded to scrollListener.
                            return;
                        } else {
                            VolleySingleton volley = VolleySingleton.getInstance();
                            // Clearing the flag after restarting means later idle or dragging
                            // states don't start the queue again.
                            if (volley.running.get()) {
                                volley.requestQueue.start();
                                volley.running.set(false);
                            }
                        }
                        scrollListener.onScrollStateChanged(view, scrollState);
                    }
                }
            }
        });
    }

    /**
     * One lock shared by every TouitListManager, created on first use.
     */
    private static Object LOCK;
    public static Object getLock() {
        if (LOCK== null) LOCK = new Object();
        return LOCK;
    }

    /**
     * Called from the constructor, so an override runs before subclass fields are initialized.
     * This version also registers with the event bus, which release2 undoes; an override that
     * skips it skips the registration.
     */
    protected TouitAdapter createAdapter() {
        BusHolder.getInstance().bus.register(this);
        return new TouitAdapter(activity, this, adapterListener);
    }

    public final void setAdapterListener(TouitAdapter.ChangeListener listener) {
        adapterListener = listener;
        if (adapter != null) adapter.listener = listener;
    }

    @Subscribe
    public void onRemoveTweetEvent(TouitRef event) {
        if (event != null) {
            // Events this manager posted itself are ignored, and so are removals while the adapter
            // is empty.
            if (event.adapter != null && event.adapter == this) return;
            TouitId touitId = event.touitId;
            if (touitId != null) {
                if (adapter != null && adapter.count > 0) {
                    removeTouit(touitId);
                }
            }
        }
    }

    /**
     * After this call the old list no longer reports here and touitList is null, so methods that
     * use touitList without a check must not be called again.
     */
    public void release2() {
        BusHolder.getInstance().bus.unregister(this);
        listView.setOnScrollListener(null);
        listView.setAdapter(null);
        floatingScrollListener = null;
        scrollListener = null;
        activity.getTouitSettings().removeListener(this);
        DBMutes.instance.removeListener(this);
        if (touitList != null) {
            touitList.setTouitListMonitor(null);
            touitList = null;
        }
    }

    /**
     * The lists kept in memory that the mutes filter (search, list) load again when the mutes
     * change; the lists read from TouitDatabase follow it.
     */
    @Override
    public void onMemoryDbChanged(AsynchronousDbHelper db) {
        if (touitList instanceof TouitListSearchText || touitList instanceof TouitListListing)
            touitList.reloadFromScratch();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public final void onThemeChanged(ViewTouitSettings newSettings) {
        // The list background follows the theme color on each theme change.
        listView.setBackgroundColor(newSettings.themeColor);
        newSettings.colorFor(ViewTouitSettings.ColorRole.Text, 0);
    }

    protected boolean hasLocation() {
        return false;
    }

    /**
     * Sort orders that put newer touits last stack the list from the bottom; all others stack from
     * the top. A list must be set.
     */
    public final void updatePullMode() {
        synchronized (getLock()) {
            if (touitList.getSortOrder() == TouitList.SortOrder.NEWER_LAST_REFRESH_END || touitList.getSortOrder() == TouitList.SortOrder.NEWER_LAST_REFRESH_START) {
                listView.stackFromBottom();
            } else {
                listView.stackFromTop();
            }
        }
    }

    public final L getTouitList() {
        return touitList;
    }

    /**
     * Must run on the UI thread with a non-null list. The old list's monitor is cleared first, so
     * its late results no longer reach this manager.
     */
    public final void setTouitList(L newList) {
        UIHandler.assertUIThread();
        if (newList == null) throw new NullPointerException();
        synchronized (getLock()) {
            if (touitList != null) {
                touitList.setTouitListMonitor(null);
                listView.resetSelection();
            }
            // isRetweets is updated for every list set on this manager, the first one included.
            isRetweets = (newList instanceof TouitListRetweets);

            touitList = newList;
            touitList.setTouitListMonitor(this);
            // SORT_NONE gives pull mode 0, NEWER_FIRST and NEWER_LAST_REFRESH_START give 1,
            // NEWER_LAST_REFRESH_END gives 2; a value not listed keeps the previous mode.
            switch (touitList.getSortOrder()) {
                case SORT_NONE:
                    listView.setPullMode(0);
                    break;
                case NEWER_FIRST:
                case NEWER_LAST_REFRESH_START:
                    listView.setPullMode(1);
                    break;
                case NEWER_LAST_REFRESH_END:
                    listView.setPullMode(2);
                    break;
            }

            // The adapter shows what the new list has already loaded, without waiting for
            // onResultReady.
            adapter.setTouits(touitList.getLoadedTouits());
        }
    }

    /**
     * Only the list is changed here; the adapter is updated in onRemoved.
     */
    public final void removeTouit(TouitId touitId) {
        if (touitList != null) {
            synchronized (getLock()) {
                touitList.remove(touitId);
            }
        }
    }

    /**
     * Unlike removal and replacement, insertion does not take the shared lock.
     */
    public final void insertTouit(TimeStampedTouit<N> touit) {
        if (touitList != null) touitList.insert(touit);
    }

    /**
     * Only search and listing lists accept replacements; other kinds ignore the call. touitList is
     * checked again once the lock is held.
     */
    public final void replaceTouit(TouitId<N> touitId, TimeStampedTouit<N> newTouit) {
        if (touitList != null) {
            synchronized (getLock()) {
                if (touitList != null) {
                    if (touitList instanceof TouitListSearchText ||
                            touitList instanceof TouitListListing) {
                        touitList.replace(touitId, newTouit);
                    }
                }
            }
        }
    }

    /**
     * A result from any list other than the current one, such as one replaced by setTouitList, is
     * logged and refused with false. Otherwise the listeners are told in this order: commit
     * started, data changing, before update, then commit finished and update finished.
     */
    @Override
    public final boolean onResultReady(TouitList<?, ?, N> source) {
        if (source != touitList) {
            PlumeLog.logError(TouitListManager.class, "a discarded touitList has changed "+ source +" vs "+ touitList, new IllegalStateException());
            return false;
        }
        synchronized (getLock()) {
            if (listChangeListener != null) listChangeListener.onCommitStarted();
            if (holderCallback != null) holderCallback.onDataChanging();
            if (holderListener != null) holderListener.onBeforeUpdate();
            // If the commit reports new touits, the adapter gets the whole loaded set again;
            // otherwise the list is only redrawn.
            boolean hasNew = touitList.commitWrittenData();
            if (hasNew) {
                adapter.setTouits(touitList.getLoadedTouits());
            }
            else {
                listView.invalidate();
            }
            if (listChangeListener != null)
                listChangeListener.onCommitFinished(hasNew);
            if (holderListener != null) holderListener.onUpdateFinished(0);
            return true;
        }
    }

    @Override
    public final void onReplaced(TouitList<?, ?, N> source, TouitId<N> touitId, TimeStampedTouit<N> newTouit) {
        if (source != touitList) {
            PlumeLog.logError(TouitListManager.class, "a discarded touitList has changed "+ source +" vs "+ touitList, new IllegalStateException());
            return;
        }
        LoadedTouits loadedTouits = touitList.getLoadedTouits();
        if (newTouit != null) adapter.replaceTouit(touitId, newTouit, loadedTouits);
        if (holderCallback != null) holderCallback.onTouitsUpdated();
    }

    @Override
    public final void onRemoved(TouitList<?, ?, N> source, TouitId<N> touitId) {
        if (source != touitList) {
            PlumeLog.logWarning(TouitListManager.class, "a discarded touitList has changed "+ source +" vs "+ touitList);
            return;
        }
        adapter.removeTouit(touitId, touitList.getLoadedTouits());
        if (holderCallback != null) holderCallback.onTouitsUpdated();
    }

    @Override
    public final void onInserted(TouitList<?, ?, N> source, TimeStampedTouit<N> newTouit) {
        if (source != touitList) {
            PlumeLog.logWarning(TouitListManager.class, "a discarded touitList has changed "+ source +" vs "+ touitList);
            return;
        }
        adapter.insertTouit(touitList.getLoadedTouits(), newTouit);
        if (listChangeListener != null) listChangeListener.onListModified();
        if (holderCallback != null) holderCallback.onTouitsUpdated();
    }

    @Override
    public final void onReset() {
        adapter.reset();
    }

    /**
     * Drops what is loaded and loads the list again from the start.
     */
    public final void reload() {
        if (touitList != null) {
            touitList.reloadFromScratch();
        }
    }

    /**
     * The user pulled to refresh: the list is shown from its top again.
     */
    public final void onRefreshing() {
        topReached = true;
    }

    /**
     * Fetches what changed since the last load; an outdated list is loaded again from the start.
     * @return whether a load was started
     */
    public final boolean processUpdate(boolean outdated) {
        if (touitList == null) {
            return false;
        }
        if (outdated) {
            return touitList.reloadFromScratch();
        }
        return touitList.loadNewerTouits();
    }

    /**
     * Always returns true.
     */
    public final boolean setRefreshEnabled(boolean enable) {
        listView.setRefreshEnabled(enable);
        return true;
    }

    /**
     * Returns null until the list view has done its layout. With restoreFromBottom it scans the
     * visible rows from the last up, otherwise from the first down, and returns the first
     * restorable one. For example, with rows 3 to 7 visible and restoreFromBottom set, it tries 7,
     * then 6, down to 3.
     */
    public final RestorableTouitPos findRestorePosition() {
        if (listView.layoutReady) {
            LinearLayoutManager layoutManager = listView.getLayoutManager();
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            if (Touiteur.appContext.restoreFromBottom) {
                for (int i = lastVisible; i >= firstVisible; i--) {
                    RestorableTouitPos pos = findRestorableAt(i);
                    if (pos != null) return pos;
                }
            } else {
                for (int i = firstVisible; i <=lastVisible; i++) {
                    RestorableTouitPos pos = findRestorableAt(i);
                    if (pos != null) return pos;
                }
            }
        }
        return null;
    }

    /**
     * Only tweet rows whose touit the loaded set marks restorable qualify; the row's top pixel
     * offset is saved so the restore can put it back at the same height.
     */
    private RestorableTouitPos findRestorableAt(int position) {
        RecyclerView.ViewHolder viewHolder = listView.findViewHolderForLayoutPosition(position);
        if (viewHolder instanceof TweetTouitHolder) {
            @SuppressWarnings("unchecked") TimeStampedTouit<N> touit = (TimeStampedTouit<N>) ((TweetTouitHolder) viewHolder).getTouit();
            if (touitList.getLoadedTouits().isTouitPositionRestorable(touit.getId())) {
                return new RestorableTouitPos(touit, viewHolder.itemView.getTop());
            }
        }
        return null;
    }

    /**
     * A scroll of zero makes the floating button listener check its visibility again.
     */
    public final void resetActionButton() {
        if (floatingScrollListener != null) floatingScrollListener.onScrolled(0);
    }

    public interface PositionRestoreCallback {
        void onRestored();
    }

    public final void restorePosition(RestorableTouitPos restorePosition, PositionRestoreCallback callback) {
        restorePositionNow(restorePosition, callback);
    }

    /**
     * Restores the position after {@code after} milliseconds (now when null), then tells the
     * listener.
     */
    public final void restorePosition(final RestorableTouitPos restorePosition, final TouitHolderPositionListener listener, Integer after) {
        // Without a listener there is no callback, so nothing is told when the restore ends.
        final PositionRestoreCallback callback = listener == null ? null : new PositionRestoreCallback() {
            @Override
            public void onRestored() {
                listener.onPositionRestored(TouitListManager.this, restorePosition);
            }
        };
        // A null or non-positive delay restores at once; a delayed restore is skipped if the
        // manager was released meanwhile.
        if (after == null || after <= 0) {
            restorePositionNow(restorePosition, callback);
        } else {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (touitList != null) restorePositionNow(restorePosition, callback);
                }
            }, after);
        }
    }

    /**
     * Must run on the UI thread with a list set. While the list has no content touits or is still
     * loading, nothing is done and the callback is not called.
     */
    public final void restorePositionNow(final RestorableTouitPos restorePosition, final PositionRestoreCallback callback) {
        UIHandler.assertUIThread();
        if (listChangeListener instanceof MentionsFragment2) {
            Log.e(PositionLog.class.getName()+"->", "trying to restore "+restorePosition.touit.getId());
        }
        if (touitList.getLoadedTouits().hasContentTouits() && ! touitList.isStillLoading()) {
            int foundIndex = touitList.getLoadedTouits().getTouitIndex(restorePosition.touit.getId(), ContentSelector.DEFAULT, restorePosition.touit);
            if (foundIndex >= 0) {
                HasMoreMarker resumingTouit = touitList.getLoadedTouits().get(foundIndex);
                int y = 0;
                // The saved offset is only reused when the row found is the saved touit itself;
                // any other row found is scrolled to at offset 0.
                if (resumingTouit instanceof TimeStampedTouit && ((TimeStampedTouit) resumingTouit).getId().equals(restorePosition.touit.getId())) {
                    y = restorePosition.position;
                } else if (resumingTouit instanceof TimeStampedTouit
                        && TouitDatabase.getInstance().isMissing(restorePosition.touit)
                        && !Touiteur.suppressOutdatedToast.getAndSet(false)) {
                    // we're probably trying to restore a touit we can't find anymore
                    ToastUtils.showLongToast(Touiteur.appContext, Touiteur.appContext.getString(R.string.toast_position_outdated));
                    AnalyticsManager.getInstance().logSimpleEvent("cache_limit", toString());
                }
                // Rows shown by an expanded item above the found index push it down. For example,
                // with the item at 2 expanded and getExpandedRowCount returning 3, index 5 becomes
                // 8.
                if (listView.getExpandableAdapter().getExpandedItem() != null) {
                    int expanded = listView.getExpandableAdapter().expandedPosition;
                    if (expanded < foundIndex) foundIndex += adapter.getExpandedRowCount(expanded);
                }
                if (listChangeListener instanceof MentionsFragment2 && resumingTouit instanceof TimeStampedTouit) {
                    PositionLog.getInstance().logLoad(((TimeStampedTouit)resumingTouit).getId() + ":" + ((TimeStampedTouit)resumingTouit).getText());
                }
                listView.scrollToItemWithOffset(foundIndex, y);
            }

            // The callback runs even when the touit was not found, as long as the list had content
            // and had finished loading.
            if (callback != null)
                callback.onRestored();
        }
    }

    @Override
    public String toString() {
        // Also sent as the payload of the cache_limit analytics event.
        StringBuilder result = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, result);
        result.append(" list=").append(touitList).append('}');
        return result.toString();
    }

    public interface ButtonVisibilityListener {
        /**
         * Called when action button visibility changes
         */
        void onVisibilityChanged(boolean isVisible);
    }

    /**
     * Optional; when null, commits and inserts are not reported.
     */
    public TouitListChangeListener<N> listChangeListener;

    /**
     * Optional; when null, onResultReady skips the before-update and update-finished calls.
     */
    private TouitHolderListener holderListener;
    /**
     * Optional; when null, data-changing and touits-updated notices are skipped.
     */
    private TouitHolderCallback<N> holderCallback;

    public final void setListener(TouitHolderListener listener) {
        holderListener = listener;
    }

    public final void setHolderCallback(TouitHolderCallback<N> callback) {
        holderCallback = callback;
    }

    /** true while the list shows its first row at the very top */
    public boolean topReached = true;

    private PendingTouitsListener pendingListener;

    public final void setPendingListener(PendingTouitsListener listener) {
        pendingListener = listener;
    }

    /** Marks the row as the selected one: it is shown expanded. */
    public final void setSelectedPosition(int position) {
        // The full refresh redraws every row, not only the newly expanded one.
        adapter.setExpandedGroup(position);
        adapter.notifyDataSetChanged();
    }

    private ButtonVisibilityListener visibilityListener;

    /**
     * Must be set on the UI thread; it is told each time the floating button's hidden state
     * actually changes.
     */
    public final void setVisibilityListener(ButtonVisibilityListener listener) {
        UIHandler.assertUIThread();
        visibilityListener = listener;
    }

    private DirectionScrollListener floatingScrollListener;
    public RecyclerView.OnScrollListener scrollListener;

    /**
     * The constructor reads the sort order, so a list must be set before attachActionButton. The
     * direction flag is true only when reverseOrder is set and the list is sorted NEWER_FIRST.
     */
    final class FloatingScrollListener extends DirectionScrollListener {
        public FloatingScrollListener(FloatingActionButton button) {
            super(button, reverseOrder && touitList.getSortOrder() == TouitList.SortOrder.NEWER_FIRST);
        }

        @Override
        public void onScrolled(int dy) {
            // While the scroll offset is still inside the top padding, the button is kept shown
            // whatever the scroll direction.
            if (listView.computeVerticalScrollOffset() < listView.getPaddingTop()) {
                hideActionButton(false);
                return;
            }
            super.onScrolled(dy);
        }

        @Override
        public boolean hideActionButton(boolean hidden) {
            boolean result = super.hideActionButton(hidden);
            // The visibility listener gets the new visible state, only when the base class reports
            // that the state changed.
            if (result && visibilityListener !=null) visibilityListener.onVisibilityChanged(!hidden);
            return result;
        }
    }

    /**
     * Must run on the UI thread; a null button detaches the listener. The direction is fixed when
     * the listener is built, so attach again after a list with another sort order is set.
     */
    public final void attachActionButton(FloatingActionButton button) {
        UIHandler.assertUIThread();
        if (button == null) {
            floatingScrollListener = null;
        } else {
            floatingScrollListener = new FloatingScrollListener(button);
        }
    }
}
