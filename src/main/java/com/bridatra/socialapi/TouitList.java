package com.bridatra.socialapi;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.DebugUtils;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bridatra.socialapi.facebook.TouitListUserPosts;
import com.bridatra.touiteur.ProfileFacebook;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.log.PositionLog;
import com.bridatra.touiteur.touits.TouitListManager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Touit list is a data source that can load Touits from a Social Network, it also provides
 * a way to monitor changes inside the current objects
 *
 * @param <R> loader result type
 * @param <C> data passed to {@link #builderPostCreate(LoadedTouits.Builder, Object)} on creation
 * @param <N> Social Network ID type
 */
public abstract class TouitList<R, C, N> implements Parcelable, LoaderManager.LoaderCallbacks<R> {

    /**
     * Depth above which addVirtualLayer stops stacking wrappers and triggers a fresh load; a chain
     * of 11 virtual builders over the base one forces a reload.
     */
    public static final int MAX_VIRTUAL_LAYER = 10;

    /**
     * A deferred edit kept while a loader is running and replayed after the next result is
     * committed. Two jobs are equal when their id and type match, so a repeated edit on the same
     * Touit is queued once.
     */
    abstract static class PendingTouitJob implements Runnable {

        TouitId touitId;
        int type;

        @IntDef({TouitJobType.INSERT, TouitJobType.REMOVE, TouitJobType.REPLACE})
        @Target({ElementType.PARAMETER, ElementType.FIELD})
        @Retention(RetentionPolicy.SOURCE)
        public @interface TouitJobType {
            int INSERT = 1;
            int REMOVE = 2;
            int REPLACE = 3;
        }

        public PendingTouitJob(TouitId touitId, @TouitJobType int type) {
            this.touitId = touitId;
            this.type = type;
        }

        /**
         * Equality ignores the captured Touit and the run body: a second INSERT for the same id
         * with newer content is dropped, not merged. No hashCode is overridden, which only matters
         * if jobs are put in hashed collections.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PendingTouitJob) {
                PendingTouitJob o = (PendingTouitJob) obj;
                // Throws NullPointerException if the other job was built with a null touitId.
                if (o.touitId.equals(this.touitId) && this.type == o.type) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A delegator with the life cycle of touit loading
     */
    public interface TouitListMonitor<N> {
        /**
         * A TouitList was reset, all its data are gone
         */
        void onReset();
        /**
         * A Loader job is outdated: a fresher one can be used
         * @return true if you have handled the data commit yourself, see {@link TouitList#commitWrittenData()}
         */
        boolean onResultReady(TouitList<?, ?, N> list);

        void onInserted(TouitList<?, ?, N> list, TimeStampedTouit<N> touit);
        void onRemoved(TouitList<?, ?, N> list, TouitId<N> touitId);
        void onReplaced(TouitList<?, ?, N> list, TouitId<N> touitId, TimeStampedTouit<N> touit);
    }

    public enum SortOrder {
        /** newer touits first */
        NEWER_FIRST,
        /** newer touits last */
        NEWER_LAST_REFRESH_START,
        /** newer touits last */
        NEWER_LAST_REFRESH_END,
        /** do not attempt to organize the results in any way */
        SORT_NONE,
    }

    /**
     * The sorting of the data
     */
    protected final SortOrder mSortOrder;

    /**
     * Stays null until the first commit, which both constructors perform, so readers can assume it
     * is set after construction.
     */
    private LoadedTouits<?, N> mLoadedTouits;

    /**
     * Will be set to true when calling {@link LoaderManager#initLoader(int, Bundle, LoaderManager.LoaderCallbacks)}
     */
    private final AtomicBoolean isLoaderInitialized = new AtomicBoolean();
    private LoaderManagerWrapper mLoaderManager;
    /** identifier for the loader creation */
    private int mLoaderId;

    /**
     * Builder awaiting commit; it is null between commits, and commitWrittenDataInThread rejects a
     * null builder.
     */
    private LoadedTouits.Builder<?, N> tempBuilder;
    private TouitListMonitor<N> mMonitor;

    /**
     * Touit jobs that will be processed when we next submit a new data result
     */
    private final ArrayDeque<PendingTouitJob> pendingVirtualJobs = new ArrayDeque<PendingTouitJob>();

    /**
     * Returns false and drops the job when an equal job is already queued. The linear contains
     * check is fine for small queues.
     */
    private boolean addPendingJob(final PendingTouitJob job) {
        synchronized (pendingVirtualJobs) {
            if (pendingVirtualJobs.contains(job)) {
                return false;
            }

            pendingVirtualJobs.addLast(job);
            return true;
        }
    }

    /**
     * Post-creation hooks always see the innermost real builder, never a virtual wrapper, so
     * subclasses can edit the underlying data whatever the layer depth.
     */
    private void doBuilderPostCreate(@Nullable C data) {
        LoadedTouits.Builder<?, N> builder = tempBuilder;
        while (builder instanceof LoadedTouitsVirtual.Builder) {
            builder = ((LoadedTouitsVirtual.Builder) builder).getWrappedBuilder();
        }

        builderPostCreate(builder, data);
    }

    /**
     * Restores the sort order by ordinal, so reordering SortOrder constants breaks previously
     * written parcels. Field order must match writeToParcel.
     */
    protected TouitList(Parcel p) {
        mSortOrder = SortOrder.values()[p.readInt()];
        tempBuilder = p.readParcelable(getClass().getClassLoader());
        // A builder the subclass hook rejects falls back to an empty builder, so restoring never
        // fails on stale saved data.
        try {
            doBuilderPostCreate(null);
        } catch (IllegalBuilderException e) {
            AppLogger.getInstance().i("AsyncTaskLoader", "Cannot restore builder "+tempBuilder+" in "+TouitList.this);
            tempBuilder = createTouitBuilder(new LoadedTouitsVoid.Builder<N>(mSortOrder));
            doBuilderPostCreate(null);
        }
        // Commit without comparison so mLoadedTouits is non-null as soon as construction ends.
        commitWrittenDataInThread(false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mSortOrder.ordinal());
        // Writes the built data, not the pending builder; the parcel constructor reads it back as
        // a builder, so toParcelable must yield a builder type.
        parcel.writeParcelable(mLoadedTouits.toParcelable(), 0);
    }

    /**
     * Starts from an empty list of the given order; the first loader result replaces it.
     */
    protected TouitList(@NonNull SortOrder sortOrder, @Nullable C data) {
        mSortOrder = sortOrder;
        this.tempBuilder = createTouitBuilder(new LoadedTouitsVoid.Builder<N>(sortOrder));
        doBuilderPostCreate(data);
        commitWrittenDataInThread(false);
    }

    public SortOrder getSortOrder() {
        return mSortOrder;
    }

    /*===================== data control */

    /**
     * Attach a way to get and create loaders
     * @param loaderManager the provider
     * @param loaderId the identifier for the loader creation
     */
    public void setLoaderManager(LoaderManager loaderManager, int loaderId) {
        mLoaderManager = new LoaderManagerWrapper(loaderManager);
        mLoaderId = loaderId;
    }

    @SuppressWarnings("unchecked")
    public <L extends LoadedTouits<?, N>> L getLoadedTouitsWithType(Class<? extends L> aClass) {
        return (L)mLoadedTouits.findLoadedTouitsByClass(aClass);
    }

    /**
     * The user is requesting a data refresh with minimal impact on the UI
     * @return true if the refresh can be done without restart <br/>
     * false if the loader is not running you must use {@link #startLoader(boolean)}
     */
    protected boolean onRefreshData() {
        // A null loader means nothing is running and the caller must start one.
        final Loader<R> loader = mLoaderManager.getLoader(mLoaderId);
        if (loader == null) {
            return false;
        } else {
            // onContentChanged is posted to the SocialApi handler rather than called in place, so
            // the refresh runs on that handler's thread.
            SocialApi.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    loader.onContentChanged();
                }
            });
            return true;
        }
    }

    /**
     * create the loader or start a new query if it was already ran once
     * @param force true to restart the loader if it was already initialized
     * @return false if there is no loader manager
     */
    boolean startLoader(boolean force) {
        return startLoader(force, false);
    }

    /**
     * create the loader or start a new query if it was already ran once
     * @param getNew true to restart the loader if it was already initialized <br/>
     * false to refresh the content of the running loader when possible
     * @return false if there is no loader manager
     */
    boolean startLoader(final boolean getNew, final boolean ignoreEmptyData) {
        // Without a loader manager nothing can load; the return is false and no state changes.
        if (mLoaderManager == null) return false;

        synchronized (TouitListManager.getLock()) {
            // getAndSet makes only the first caller run initLoader; later calls restart or refresh
            // instead.
            if (!isLoaderInitialized.getAndSet(true)) {
                mLoaderManager.initLoader(mLoaderId, getLoaderParams(), this);
            } else {
                if (getNew) {
                    mLoaderManager.restartLoader(mLoaderId, getLoaderParams(), this);
                } else {
                    if (onRefreshData()) {
                        // we're good
                    } else {
                        // A manager in the wrong state throws IllegalStateException; the call then
                        // does nothing but still returns true.
                        try {
                            // The flag can be true with no live loader, for instance after the
                            // loader manager was replaced, so init again instead of restarting.
                            if (null==mLoaderManager.<R>getLoader(mLoaderId)) {
                                AppLogger.instance.w("AsyncTaskLoader", this+" loader initialized and not started");
                                mLoaderManager.initLoader(mLoaderId, getLoaderParams(), this);
                            } else {
                                mLoaderManager.restartLoader(mLoaderId, getLoaderParams(), this);
                            }
                        } catch (IllegalStateException e) {
                            // ignored
                        }
                    }
                }
            }
            return true;
        }
    }

    void useNewResult(LoadedTouits.Builder<?, N> builder, final boolean force, boolean notifyMonitor) {
        synchronized (TouitListManager.getLock()) {
            // An empty non-forced result never replaces existing content: the builder is discarded
            // and the old list stays visible.
            if (!force && builder != null && builder.size() == 0 && mLoadedTouits.hasContentTouits()) {
                AppLogger.instance.w("PlumeSocial", this + " loaded empty data, keep the old ones");
                this.tempBuilder = null;
                return;
            }
            this.tempBuilder = builder;

            // A monitor that returns true takes over the commit via commitWrittenData; a false
            // return commits here so the result is never left uncommitted.
            if (notifyMonitor && null!=mMonitor) {
                if (!mMonitor.onResultReady(this)) {
                    AppLogger.instance.w("PlumeSocial", this+" failed to run monitor "+mMonitor);
                    commitWrittenDataInThread(false);
                }
            } else {
                commitWrittenDataInThread(false);
            }
        }
    }

    /**
     * Flushes any pending builder the same way as a finished result; with no monitor it commits at
     * once.
     */
    void cancelLoading() {
        final TouitListMonitor<N> monitor = mMonitor;
        if (null==monitor) {
            commitWrittenDataInThread(false);
            return;
        }
        if (!monitor.onResultReady(this)) {
            AppLogger.instance.w("PlumeSocial", this+" failed to run monitor "+mMonitor);
            commitWrittenDataInThread(false);
        }
    }

    /**
     * Builds and installs the pending builder, then replays the deferred edits. Returns whether
     * the data changed; with checkForChanges false it always counts as changed.
     */
    boolean commitWrittenDataInThread(boolean checkForChanges) {
        boolean changed;
        synchronized (TouitListManager.getLock()) {
            if (null==tempBuilder) {
                AppLogger.getInstance().wtf("PlumeSocial", "commitWrittenDataInThread called with no builder");
                return false;
            }
            LoadedTouits<?, N> newBuilt = tempBuilder.build(null);
            tempBuilder = null;

            // With checkForChanges, equal data leaves the old instance and the pending jobs
            // untouched, and the builder is consumed all the same.
            changed = checkForChanges ? !newBuilt.equals(mLoadedTouits) : true;
            if (changed) {
                mLoadedTouits = newBuilt;
                PositionLog.getInstance();
                PositionLog.logUseNewResult();
                ArrayDeque<Runnable> copy;
                // The queue is copied and cleared before running because jobs call remove, insert
                // or replace, which may queue themselves again while a loader is still running.
                synchronized (pendingVirtualJobs) {
                    copy = new ArrayDeque<>(pendingVirtualJobs);
                    pendingVirtualJobs.clear();
                }
                for (Runnable r : copy) {
                    r.run();
                }
            }
        }
        return changed;
    }

    public final boolean commitWrittenData() {
        return commitWrittenDataInThread(true);
    }

    /*================ data interface */

    /**
     * Clear all cached data
     */
    public void resetData() {
        // Drops deferred edits first so they do not replay over the fresh empty data. The commit
        // is forced so that emptiness is not refused by the keep-old-data rule.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (pendingVirtualJobs) {
                    pendingVirtualJobs.clear();
                }
                TouitList.this.tempBuilder = createTouitBuilder(new LoadedTouitsVoid.Builder<N>(mSortOrder));
                doBuilderPostCreate(null);
                useNewResult(TouitList.this.tempBuilder, true, true);
                if (null != mMonitor) {
                    mMonitor.onReset();
                }
            }
        };

        // The reset always runs on the main thread, inline when already there.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Touiteur.uiHandler.runOnUiThread(r);
        } else {
            r.run();
        }
    }

    /**
     * Destroy the loader, if any, and clear all cached data
     */
    public void clear() {
        if (mLoaderManager!=null) {
            // The flag is reset before destroying so the next startLoader goes through initLoader.
            isLoaderInitialized.set(false);
            mLoaderManager.destroyLoader(mLoaderId);
        }
        resetData();
    }

    /**
     * Restart loading the Touits from scratch
     * @return false if the data process is not started
     */
    public boolean reloadFromScratch() {
        return startLoader(true);
    }

    /**
     * Requests for Touits older than the oldest available
     * @return false if the data process is not started
     */
    public boolean loadFurtherTouits() {
        boolean autoLoad = false;
        // Only TouitListUserPosts may force a restart here, depending on
        // ProfileFacebook.onAvatarClick; all others refresh.
        if (this instanceof TouitListUserPosts) {
            autoLoad = ProfileFacebook.onAvatarClick();
        }
        return startLoader(autoLoad);
    }

    /**
     * Request recent Touits on the network
     * @return false if we couldn't start loading more touits
     */
    public boolean loadNewerTouits() {
        return loadNewerTouits(false);
    }

    /**
     * Request recent Touits on the network
     * @return false if we couldn't start loading more touits
     */
    public boolean loadNewerTouits(boolean ignoreEmptyTouits) {
        return startLoader(true, ignoreEmptyTouits);
    }

    /**
     * Access to the internal Touit data
     * @return the current data
     */
    public LoadedTouits<?, N> getLoadedTouits() {
        return mLoadedTouits;
    }

    /*=================== loading info */

    private volatile boolean mReloading;

    /**
     * Mark the list as waiting for a reload of its data
     */
    public void setReloading(boolean reloading) {
        mReloading = reloading;
    }

    /**
     * @return true while the list is marked reloading or its loader is still loading
     */
    public boolean isLoadPending() {
        return mReloading || isStillLoading();
    }

    public final boolean isStillLoading() {
        // An IllegalStateException from the manager is treated as still loading, so edits are
        // deferred rather than applied to data that may be replaced.
        try {
            if (!isLoaderInitialized.get()) return false;
            Loader<R> loader = mLoaderManager.getLoader(mLoaderId);
            if (null==loader) return false;
            // Loaders with CancelCheck report their own state. The value of isCancelled is
            // returned as the answer, as the code stands.
            if (loader instanceof TouitListThreaded.CancelCheck) return ((TouitListThreaded.CancelCheck)loader).isCancelled();
            if (!loader.isStarted() || loader.isReset() || loader.isAbandoned()) return false;
            return true;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    protected Bundle getLoaderParams() {
        return null;
    }

    /*================== modifications */

    /**
     * Increase the virtual depth of the current data
     * @param builder new virtual depth
     */
    private void addVirtualLayer(final LoadedTouitsVirtual.Builder<N> builder) throws IllegalStateException {
        // Counts wrappers below the new builder. For example, a Removed over an Inserted over a
        // base builder gives depth 2.
        int depth = 0;
        LoadedTouits.Builder checkerBuilder = builder;
        while (checkerBuilder instanceof LoadedTouitsVirtual.Builder) {
            checkerBuilder = ((LoadedTouitsVirtual.Builder) checkerBuilder).getWrappedBuilder();
            depth++;
        }
        PositionLog.getInstance();
        PositionLog.logAddVirtualLayer();
        // The new layer is committed at once and forced so that an empty result is still applied.
        // The monitor is skipped; callers notify it themselves.
        tempBuilder = builder;
        doBuilderPostCreate(null);
        useNewResult(tempBuilder, true, false);
        // Checked after committing, so the edit is visible first and the reload then flattens the
        // stack.
        if (depth>MAX_VIRTUAL_LAYER) {
            AppLogger.getInstance().i("AsyncTaskLoader", this + " Too many virtual wraps, reload");
            loadNewerTouits();
        }
    }

    /**
     * Retrieve a Touit from the current data set, keep in mind that the result can be already out of date
     */
    public TimeStampedTouit<N> get(TouitId touitId) {
        // -1 means not present; the result reflects only the committed data, not the pending
        // builder.
        int position = mLoadedTouits.getTouitIndex(touitId, ExactPositionStrategy.INSTANCE, null);
        if (position!=-1) {
            return (TimeStampedTouit<N>) mLoadedTouits.get(position);
        }
        return null;
    }

    /**
     * Edit the current list by making a virtual layer with a removed Touit
     * @param touitId TouitId of the Touit to remove from this list
     */
    public void remove(final TouitId<N> touitId) {
        // During loading, the removal is queued and replayed once the next result is committed, so
        // it also applies to the fresh data.
        if (isStillLoading()) {
            addPendingJob(new TouitList.PendingTouitJob(touitId, TouitList.PendingTouitJob.TouitJobType.REMOVE) {
                @Override
                public void run() {
                    remove(touitId);
                }
            });
            return;
        }

        try {
            addVirtualLayer(new LoadedTouitsRemoved.Builder<>(mLoadedTouits, touitId));
            if (null!=mMonitor) mMonitor.onRemoved(this, touitId);
        } catch (LoadedTouitsVirtual.LoadedTouitsException e) {
            // ignored
        }
    }

    /**
     * Edit the current list by making a virtual layer with an inserted Touit
     *
     * @param touit Touit to add to this list
     */
    public void insert(final TimeStampedTouit<N> touit) {
        // During loading, the insertion is deferred the same way; a second insert with the same id
        // is dropped by addPendingJob.
        if (isStillLoading()) {
            addPendingJob(new TouitList.PendingTouitJob(touit.getId(), TouitList.PendingTouitJob.TouitJobType.INSERT) {
                @Override
                public void run() {
                    insert(touit);
                }
            });
            return;
        }

        // A Touit of our own that the database marks gone is never inserted back.
        if (touit.isOurOwn()) {
            final TimeStampedTouit<N> dbTouit = TouitDatabase.getInstance().getTouitFromTable(touit.getId(),false);
            if (dbTouit!=null && dbTouit.isGone) {
                // do not insert back tweets we have deleted
                return;
            }
        }

        synchronized (TouitListManager.getLock()) {
            // Only absent Touits are inserted. An existing one is left as is, apart from a check
            // that its slot can be read.
            int position = mLoadedTouits.getTouitIndex(touit.getId(), ExactPositionStrategy.INSTANCE, null);
            if (position == -1) {
                try {
                    addVirtualLayer(new LoadedTouitsInserted.Builder<>(mLoadedTouits, touit));
                    if (null!=mMonitor) mMonitor.onInserted(this, touit);
                } catch (LoadedTouitsVirtual.LoadedTouitsException ignored) {
                    // ignored
                }
            } else {
                TimeStampedTouit<N> replaced = (TimeStampedTouit<N>) mLoadedTouits.get(position);
                if (replaced==null) {
                    AppLogger.getInstance().wtf("PlumeSocial", this+" could not read replacement touit at "+position+" for "+touit);
                    return;
                }
            }
        }
    }

    /**
     * Edit the current list by making a virtual layer with a replaced Touit
     *
     * @param touitId TouitId of the Touit to replace
     * @param touit Touit to replace the current Touit
     */
    public void replace(final TouitId<N> touitId, final TimeStampedTouit<N> touit) {
        if (isStillLoading()) {
            // The job key is the new Touit's id, not touitId, so dedupe is based on the
            // replacement. A null touit throws here before the null check below.
            addPendingJob(new TouitList.PendingTouitJob(touit.getId(), TouitList.PendingTouitJob.TouitJobType.REPLACE) {
                @Override
                public void run() {
                    replace(touitId, touit);
                }
            });
            return;
        }
        if (touit==null) {
            PlumeLog.logWtf(TouitList.class, "Can't replace touit with NULL object", new Exception());
            return;
        }

        synchronized (TouitListManager.getLock()) {
            int position = mLoadedTouits.getTouitIndex(touitId, ExactPositionStrategy.INSTANCE, null);
            // Unknown ids are ignored silently.
            if (position >= 0) {
                SocialApi.TouitComparator comparator = SocialApi.instance.provider.getComparator();
                if (comparator != null) {
                    TimeStampedTouit<N> replaced = (TimeStampedTouit<N>) mLoadedTouits.get(position);
                    // The provider comparator can veto the swap; false keeps the current Touit.
                    if (!comparator.compare(replaced, touit)) {
                        AppLogger.instance.i("PlumeSocial", this+" can't replace "+replaced+" with "+touit);
                        return;
                    }
                }
                try {
                    addVirtualLayer(new LoadedTouitsReplaced.Builder<>(mLoadedTouits, touitId, touit));
                    if (null != mMonitor) mMonitor.onReplaced(this, touitId, touit);
                } catch (LoadedTouitsVirtual.LoadedTouitsException ignored) {
                    // ignored
                }
            }
        }
    }

    public void setTouitListMonitor(TouitListMonitor<N> monitor) {
        mMonitor = monitor;
    }

    /*================ Debug */

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, sb);
        sb.append(" id=").append(mLoaderId).append("}");
        return sb.toString();
    }

    /*================ Overloads */

    /**
     * Used to alter the LoadedTouits builder after the creation in case you want to edit the doubles map
     */
    protected void builderPostCreate(LoadedTouits.Builder<?, N> builder, @Nullable C data) {
    }

    /**
     * Used to get an alternative implementation of the Builder object
     * @param builder LoadedTouits.Builder to edit
     * @return the newly created Builder
     */
    public <B extends LoadedTouits.Builder<?, N>> B createTouitBuilder(final LoadedTouits.Builder<?, N> builder) {
        // Unchecked cast; the default returns the given builder unchanged, and subclasses may wrap
        // it.
        return (B) builder;
    }

}
