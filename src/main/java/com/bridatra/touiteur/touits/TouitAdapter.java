/*
 * Feeds a RecyclerView with touits from a LoadedTouits list, with one expandable item whose extra
 * content is bound separately, and keeps the view in step when the list is swapped, reset, or
 * changed by one insert or removal. Every list change goes through runWithListener, which holds a
 * lock shared by all adapters and wraps the change in the ChangeListener's before and after calls.
 * swapTouits replaces the list and recomputes count, which getCount, the height lookups and
 * position checks rely on. Theme changes from the activity's ViewTouitSettings replace the
 * settings and redraw the list.
 */
package com.bridatra.touiteur.touits;

import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import com.bridatra.socialapi.ExactPositionStrategy;
import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.touiteur.ImageLoaderInit;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.log.PlumeLog;
import com.belletec.recyclerview.ExpandableRecyclerView;

import org.calrevio.asyncdb.adapter.UIHandler;

/**
 * Adapter for the list showing Touits
 */
public class TouitAdapter extends ExpandableRecyclerView.ExpandableAdapter<BaseTouitViewHolder<? extends HasMoreMarker>> implements ViewTouitSettings.ThemeListener {

    private final TouitListManager manager;
    protected LoadedTouits touits;
    /**
     * Row count reported through getCount, recomputed from touits by refreshCount on each swap and
     * each notifyDataChanged; zero when no list is bound.
     */
    public int count;
    private final LayoutInflater inflater;
    private ViewTouitSettings settings;

    /* Calls to listener.* are serialized among all the adapters */
    private static Object LOCK = new Object();

    ChangeListener listener;

    public interface ChangeListener {
        void beforeChange();
        void afterChange();
    }

    /**
     * Holding the static LOCK keeps changes on different adapters from interleaving; hasListener
     * false skips the before and after calls but still takes the lock.
     */
    final void runWithListener(final Runnable runnable, boolean hasListener) {
        synchronized (LOCK) {
            if (listener != null && hasListener)
                listener.beforeChange();
            runnable.run();
            if (listener != null && hasListener)
                listener.afterChange();
        }
    }

    /**
     * @param a should be not null
     */
    public TouitAdapter(TouiteurActivity a, final TouitListManager manager, ChangeListener listener) {
        // The activity is needed for the inflater and the theme settings, so a null one fails here
        // rather than later.
        if (a == null)
            throw new NullPointerException();
        this.manager = manager;
        this.listener = listener;
        this.inflater = LayoutInflater.from(a);
        useStableIds();
        settings = a.getTouitSettings();
        // After this registration onThemeChanged can replace settings at any later time.
        settings.addListener(this);
    }

    @Override
    public BaseTouitViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public HasMoreMarker getItem(int position) {
        return getTouit(position);
    }

    @Override
    public void onItemViewRecycled(BaseTouitViewHolder baseVH) {
        this.releaseHolder(baseVH);
    }

    @Override
    public void onBindItemViewHolder(BaseTouitViewHolder baseVH, int position) {
        this.bindTouit(baseVH, touits.get(position), position);
    }

    @Override
    public void onBindExpandedViewHolder(final BaseTouitViewHolder baseVH, final int position, final int expandableType) {
        // Expanded content assumes an ExpandableTouitViewHolder; any other holder type fails the cast.
        BaseTouitViewHolder.bindContent((ExpandableTouitViewHolder) baseVH, touits.get(position), expandableType, getContentHeight(position), settings);
    }

    public void bindTouit(BaseTouitViewHolder baseVH, HasMoreMarker touit, int position) {
        // The third flag is true for every row of a retweets list, and otherwise only for row 0
        // when the manager has its header enabled.
        baseVH.setTouit(touit, false, manager.isRetweets || (position==0 && manager.headerEnabled));
    }

    @Override
    public void onViewRecycled(@NonNull final RecyclerView.ViewHolder holder) {
        this.releaseHolder((BaseTouitViewHolder<? extends HasMoreMarker>)holder);
    }

    @Override
    public int getItemType(int position) {
        return BaseTouitViewHolder.getTouitType(touits.get(position), manager);
    }

    @Nullable
    @Override
    public Parcelable getItemKey(final int position) {
        final HasMoreMarker item = touits.get(position);
        // Only TimeStampedTouit items have a key, their TouitId; any other item gets null.
        return (item instanceof TimeStampedTouit ? ((TimeStampedTouit<?>)item).getId() : null);
    }

    @Override
    public int getPositionForKey(final Parcelable id) {
        // Keys that are not TouitIds, and ids not found in the current list, both map to -1.
        if (!(id instanceof TouitId))
            return -1;
        int index = touits.getTouitIndex((TouitId)id, ExactPositionStrategy.INSTANCE, null);
        return index >= 0 ? index : -1;
    }

    @NonNull
    private BaseTouitViewHolder<? extends HasMoreMarker> createHolder(ViewGroup parent, final int viewType) {
        try {
            return BaseTouitViewHolder.create(inflater, parent, viewType, settings);
        } catch (OutOfMemoryError oom) {
            ImageLoaderInit.initImageLoader();
        } catch (NullPointerException e) {
            PlumeLog.logWtf(TouitAdapter.class, "NullPointerException on adapter", e);
        }
        return new LoadingTouitHolder(inflater, parent, settings);
    }

    private void releaseHolder(@NonNull final BaseTouitViewHolder<? extends HasMoreMarker> baseVH) {
        // Calling the superclass directly avoids re-entering the onItemViewRecycled override; both
        // recycle callbacks end here.
        super.onItemViewRecycled(baseVH);
        baseVH.onRecycle();
    }

    @Override
    public int getCount() {
        return count;
    }

    final void refreshCount() {
        this.count = (this.touits != null ? this.touits.size() : 0);
    }

    /**
     * Return the height in pixel of the given Touit for the given available width
     * Return 0 if the index is unknown
     *
     * @param position the position of the element in the adapter
     * @param width available width
     * @return height of the given Touit
     */
    @Override
    public int getItemHeight(final int position, final int width) {
        // Positions at or past count log an error and give a height of 0, e.g. position 10 in a
        // list of 10.
        if (position >= this.count) {
            PlumeLog.logError(TouitAdapter.class, "trying to read a unknown index");
            return 0;
        }
        return BaseTouitViewHolder.getItemHeight(this.touits.get(position), width, settings);
    }

    /**
     * Calculate the height of the Touit content
     *
     * @param position the position of the element in the adapter
     * @return the height of the Touit text in pixel
     */
    @Override
    public int getContentHeight(final int position) {
        if (position >= this.count) {
            PlumeLog.logWarning(TouitAdapter.class, "trying to get child "+position+" in a list of "+this.count);
            return 0;
        }
        return BaseTouitViewHolder.getContentHeight(this.touits.get(position), settings);
    }

    private HasMoreMarker getTouit(final int i) {
        try {
            return touits.get(i);
        }
        catch (IndexOutOfBoundsException e) {
            // Out-of-range reads are rethrown with the position and the manager in the message,
            // keeping the original exception as the cause.
            throw (IndexOutOfBoundsException) new IndexOutOfBoundsException("can't read element " + i + " in " + this.manager).initCause(e);
        }
        catch (IllegalStateException e) {
            PlumeLog.logWarning(TouitAdapter.class, "Failed to get the list item in " + String.valueOf(touits) + " " + String.valueOf(e));
            // An IllegalStateException from the list is logged and the item is returned as null.
            return null;
        }
    }

    @Override
    public final void notifyDataChanged() {
        // Must run on the UI thread; count is refreshed first so the superclass sees the current
        // size.
        UIHandler.assertUIThread();
        refreshCount();
        super.notifyDataChanged();
    }

    @Override
    public String toString() {
        return "TouitAdapter:" + touits + " manager:" + manager;
    }

    /* Theme listener */
    @Override
    @UiThread
    public void onThemeChanged(@NonNull final ViewTouitSettings themeSettings) {
        // Only a change of showGeoLocation collapses the expanded item; any theme change still
        // redraws every row.
        final boolean geoLocationChanged = this.settings.showGeoLocation != themeSettings.showGeoLocation;
        this.settings = themeSettings;
        if(geoLocationChanged) {
            setExpandedPosition(-1);
        }

        this.notifyDataChanged();
    }

    /**
     * Swaps the adapter's data set with the given list.
     * @param newList New version of the data list we're binding to render Ts.
     * @return false if the list is the same as the current one
     */
    final boolean swapTouits(final LoadedTouits newList) {
        // An equal list is not swapped and false tells callers to skip their notification, e.g.
        // setTouits with the list already bound does nothing.
        if(this.touits != null && this.touits.equals(newList)) {
            return false;
        }

        if (this.touits != null) {
            // The touit cache is cleared on both the old and the new list; a null new list leaves
            // count at 0.
            this.touits.clearTouitCache();
        }
        this.touits = newList;

        if (this.touits != null) {
            this.touits.clearTouitCache();
        }
        this.refreshCount();

        return true;
    }

    public final void setTouits(LoadedTouits newList) {
        runWithListener(new Runnable() {
            @Override
            public void run() {
                if (swapTouits(newList))
                    notifyDataChanged();
            }
        }, true);
    }

    /**
     * The bound list changed in place (a touit replaced): rebind to it and redraw.
     */
    private void onListChanged(final LoadedTouits newList) {
        runWithListener(new Runnable() {
            @Override
            public void run() {
                // The redraw happens even when the swap reports an equal list, because the list
                // changed in place.
                swapTouits(newList);
                notifyDataChanged();
            }
        }, true);
    }

    public final void insertTouit(LoadedTouits newList, TimeStampedTouit touit) {
        runWithListener(new InsertTouitTask(this, newList, touit), true);
    }

    public final void removeTouit(TouitId touitId, LoadedTouits newList) {
        runWithListener(new RemoveTouitTask(this, touitId, newList), true);
    }

    public final void replaceTouit(TouitId touitId, TimeStampedTouit newTouit, LoadedTouits newList) {
        // Only the new list is used; touitId and newTouit are not needed since the whole list is
        // rebound and redrawn.
        onListChanged(newList);
    }

    /**
     * The list was reset, all its data are gone.
     */
    public final void reset() {
        // Binding null empties the adapter: swapTouits sets count to 0 and the view is redrawn.
        setTouits(null);
    }
}
