package com.bridatra.touiteur.columns.fragments.touit;

import android.content.res.Configuration;
import android.database.StaleDataException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import androidx.fragment.app.FragmentActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.TouitList.SortOrder;
import com.bridatra.socialapi.TouitListFromTouitDB;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitListThreaded.ProgressHandler;
import com.bridatra.socialapi.TouitListThreaded.ProgressHandler.ProgressState;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.socialapi.stream.twitter.TouitListSearchTextStream;
import com.bridatra.socialapi.twitter.TouitListDMs;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.ColumnCallback;
import com.bridatra.touiteur.FragmentColumn;
import com.bridatra.touiteur.ColumnID;
import com.bridatra.touiteur.ColumnView;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.ColumnPositionStore.ColumnKind;
import com.bridatra.touiteur.ColumnSessionDb;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.TouitDatabase.TouitQueryException;
import com.bridatra.touiteur.LoadingActivity;
import com.bridatra.touiteur.LoadingMessages;
import com.bridatra.touiteur.NotificationHelper;
import com.bridatra.touiteur.PeerCache;
import com.bridatra.touiteur.notifications.TouitType;
import com.bridatra.touiteur.OutOfMemoryHandler;
import com.bridatra.touiteur.PaddingListener;
import com.bridatra.touiteur.PaddingProvider;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.RestorableTouitPos;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.ColumnEventListener;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnDebug;
import com.bridatra.touiteur.columns.ColumnRestorableDBMessages;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.RestorableContext;
import com.bridatra.touiteur.columns.RestorableContextFacebook;
import com.bridatra.touiteur.columns.RestorableContextTweet;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.log.TouiteurLog;
import com.belletec.logutils.FLoggerTagged;
import com.bridatra.touiteur.logging.PositionTracer;
import com.bridatra.touiteur.touits.PendingTouitsListener;
import com.bridatra.touiteur.touits.TouitHolderCallback;
import com.bridatra.touiteur.touits.TouitHolderListener;
import com.bridatra.touiteur.touits.TouitHolderPositionListener;
import com.bridatra.touiteur.touits.TweetTouitHolder;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.media.ParcelableCache;
import com.bridatra.widgets.scroll.ExtendedListView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;
import com.bridatra.widgets.scroll.swipe.SwipeRefreshLayout;
import com.belletec.recyclerview.ExpandableRecyclerView;
import com.belletec.recyclerview.OnDataChangedListener;
import com.belletec.recyclerview.OnGroupClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

//@formatter:off
/**
 * Base for a column fragment that displays Touits.
 * requestNewer() and requestOlder() start loading the touits,
 * the loading state is reported to the LoadingActivity and to the refresh indicator
 */
public abstract class FragmentTouitColumn<D extends ColumnRestorableTouit<?,N>, L extends TouitListThreaded<?, ?, N>, N> extends FragmentColumn
        implements ProgressHandler<N>, AccountRegistry.AccountListener, ColumnCallback, TouitHolderPositionListener, TouitHolderCallback<N>, OnRefreshListener, OnGroupClickListener, OnDataChangedListener {
    //@formatter:on
    public static final FLoggerTagged logger = null;

    ExtendedListView listView;
    TouitListManager<L, N> touitHolder;

    protected final ArrayList<ColumnView> columnViews = new ArrayList<>();
    private final ArrayList<ColumnView> savedViews = new ArrayList<>();
    private final ArrayList<ColumnView> pendingViews = new ArrayList<>();

    @Override
    protected ColumnData createColumnData() {
        return requireColumn();
    }

    protected FragmentTouitColumn() {
    }

    public int getTouitCount() {
        return getColumn().getTouitCount();
    }

    private View columnTopBar;
    private int actionBarHeight;

    private boolean headerVisible = true;

    public void animateHeader(boolean hide, int duration, Interpolator interpolator) {
        if (headerVisible == hide) {
            headerVisible = !hide;
            if (columnTopBar != null) {
                final View actionBarPlaceHolder = columnTopBar.findViewById(R.id.action_bar_placeholder);
                columnTopBar.animate().y(hide ? -actionBarPlaceHolder.getHeight() : 0).setDuration(duration).setInterpolator(interpolator);
            } else if (listView != null) {
                listView.setHiddenHeaderVisible(headerVisible);
            }
        }
    }

    /**
     * Fails on an attached fragment that already has its column data
     *
     * @return always null
     * @throws IllegalFragmentColumnState if the fragment is attached and has its column data
     */
    protected final D requireColumn() {
        if (!isDetached()) {
            if (hasColumnData()) {
                throw new IllegalFragmentColumnState(this);
            }
        }
        return (D) null;
    }

    public final TouitListManager<L, N> getTouitHolder() {
        return touitHolder;
    }

    protected abstract ColumnID[] getColumnIds();

    protected String getLoadingMessage() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public D getColumn() {
        return (D) super.getColumnData();
    }

    protected abstract boolean usesRestorePosition();

    @Override
    public ColumnData getColumnData() {
        return getColumn();
    }

    protected UnreadCounterHandler<N> unreadCounter;

    protected UnreadCounterHandler<N> getUnreadCounter() {
        if (unreadCounter == null) {
            unreadCounter = new UnreadCounterHandler<>(this);
        }
        return unreadCounter;
    }

    @Override
    public void onResume() {
        super.onResume();

        unreadCounter = new UnreadCounterHandler<>(this);

        if (getTouitHolder() != null && getTouitHolder().getTouitList() != null) {
            getTouitHolder().getTouitList().setCanLoad(true);
            getTouitHolder().getTouitList().setCanDeliver(true);
        }

        if (pendingRefresh) {
            requestNewer(true);
        }

        // no loading for the restore when the activity shows a given touit
        restoreLastViews(getActivity() == null || getActivity().getIntent() == null || !"com.bridatra.touiteur.intent.action.VIEW_TOUIT".equals(getActivity().getIntent().getAction()));
    }

    @Override
    public void onPause() {
        saveScrollPosition(true);
        swipeRefresh.clearAnimation();
        super.onPause();
    }

    private boolean pendingRefresh;

    /**
     * Request to load newer touits
     *
     * @return true if load was requested
     */
    protected boolean loadNewer(boolean delayed) {
        this.busy = delayed;

        boolean started = touitHolder != null && touitHolder.getTouitList().loadNewerTouits();

        if (started) {
            setSwipeRefreshing(true);
        } else {
            this.busy = false;
        }

        return started;
    }

    /**
     * Request to load older touits
     *
     * @return true if load was requested
     */
    protected boolean loadOlder(boolean delayed) {
        this.busy = delayed;

        boolean started = touitHolder != null && touitHolder.getTouitList().loadFurtherTouits();

        if (started) {
            setSwipeRefreshing(true);
        } else {
            this.busy = false;
        }

        return started;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(getClass().getClassLoader());

            if (usesRestorePosition() && savedInstanceState.containsKey("column:restorepos")) {
                restorePositions = (HashMap<Account, RestorableTouitPos>) savedInstanceState.getSerializable("column:restorepos");
            }

            if (savedInstanceState.containsKey("column:views")) {
                savedViews.clear();
                ArrayList<ColumnView> restoredViews = savedInstanceState.getParcelableArrayList("column:views");
                savedViews.addAll(restoredViews);
            }

            if (savedInstanceState.containsKey("column:newest")) {
                getUnreadCounter().restoreState((UnreadCounterHandler.SavedState) savedInstanceState.getParcelable("column:newest"));
            }
        }

        stateLock.lock();
        try {
            if (loading) {
                if (loadingActivity == null) {
                    PlumeLog.logDebug(FragmentTouitColumn.class, this + " is busy loading onActivityCreated");
                    loadingActivity = (LoadingActivity) getActivity();
                    if (LoadingActivity.logger != null) {
                        LoadingActivity.logger.d("onActivityCreated " + this);
                    }
                    loadingActivity.showProgress();
                }
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (usesRestorePosition() && restorePositions != null) {
            outState.putSerializable("column:restorepos", restorePositions);
        }
        outState.putParcelableArrayList("column:views", savedViews);
        outState.putParcelable("column:newest", getUnreadCounter().saveState());
        if (touitHolder != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                outState.putParcelable("column:list", touitHolder.getTouitList());
            } else {
                PlumeLog.logDebug(FragmentTouitColumn.class, "===>TTL " + this + ": onSaveInstanceState save in cache touitList");
                ParcelableCache.getInstance().put(getClass(), "column:list", touitHolder.getTouitList());
            }
        }
    }

    private RecyclerView.RecycledViewPool recycledViewPool;

    protected abstract TouitListManager<L, N> createTouitController(ExtendedListView list, boolean restorable);

    /**
     * Get the template ID of the view that contains the fragment, must include a {@link SwipeRefreshLayout} and a {@link ExtendedListView}
     *
     * @return id of the root view template
     */
    @LayoutRes
    protected int getLayoutId() {
        return R.layout.touit_column_up;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);

        if (root instanceof SwipeRefreshLayout) {
            swipeRefresh = (SwipeRefreshLayout) root;
        } else {
            swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefresh);
        }
        listView = (ExtendedListView) swipeRefresh.findViewById(R.id.LayoutExpandable);
        if (root instanceof ExtendedListView) {
            listView = (ExtendedListView) root;
        } else {
            listView = (ExtendedListView) root.findViewById(R.id.LayoutExpandable);
        }

        if (Touiteur.isTablet || getColumn() instanceof ColumnRestorableDBMessages) {
            listView.setOnGroupClickListener(this);
        }
        listView.setHiddenHeaderVisible(headerVisible);
        listView.setRecycledViewPool(recycledViewPool);
        listView.setItemAnimator(null);

        touitHolder = createTouitController(listView, usesRestorePosition());

        // listener between the views and our client
        TouitHolderListener holderListener = new TouitHolderListener() {

            @Override
            public void onBeforeUpdate() {
                saveScrollPosition(true);
            }

            @Override
            public void onUpdateFinished(int delay) {
                scheduleRestore(delay);
            }

            @Nullable
            @Override
            public RestorableTouitPos getRestorePosition() {
                return null;
            }

            @Override
            public int getRestoreOffset() {
                return 0;
            }
        };

        touitHolder.setListener(holderListener);

        L loaded = null;
        if (savedInstanceState != null) {
            refreshing = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                loaded = (L) ParcelableCache.getInstance().take(getClass(), "column:list");
                PlumeLog.logDebug(FragmentTouitColumn.class, "===>TTL " + this + ": onCreateView restore touitList from cache");
            } else {
                if (savedInstanceState.containsKey("column:list"))
                    loaded = (L) savedInstanceState.getParcelable("column:list");
            }
        }
        if (loaded == null) {
            loaded = createTouitList();
        }
        if (loaded != null) {
            initTouitList(loaded);
        } else {
            throw new NullPointerException(this + " failed to create a touitList saved:" + savedInstanceState);
        }

        touitHolder.setTouitList(loaded);

        refreshColumnViews(false);

        if (scrollListener == null) {
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    handleScrollState(newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (dy != 0) {
                        onListScrolled();
                    }
                }
            };
        }
        touitHolder.scrollListener = scrollListener;
        listView.setOnDataChangedListener(this);
        if (fab != null) {
            touitHolder.attachActionButton(fab);
            fab = null;
        }
        if (pendingListener != null) {
            touitHolder.setPendingListener(pendingListener);
            pendingListener = null;
        }
        touitHolder.setVisibilityListener(actionListener);

        Touiteur.uiHandler.removeCallbacks(refreshRunnable);

        touitHolder.setHolderCallback(this);
        updateRefreshState();
        swipeRefresh.setOnRefreshListener(this);

        // follow the bottom padding given by the activity
        FragmentActivity parent = getActivity();
        if (parent instanceof PaddingProvider) {
            ((PaddingProvider) parent).setPaddingListener(new PaddingListener() {

                @Override
                public void onBottomPaddingChanged(int padding, boolean isLoading) {
                    swipeLoading.set(isLoading);
                    if (swipeRefresh != null) {
                        if (swipeRefresh.getSwipeDirection() == 0) {
                            swipeRefresh.setProgressViewBottomPadding(0);
                        } else {
                            swipeRefresh.setProgressViewBottomPadding(padding);
                        }
                    }
                }

            });
        }

        swipeRefresh.setSwipeDirection(this.getSortOrder() == SortOrder.NEWER_LAST_REFRESH_END ? 1 : 0);
        if (swipeRefresh.getSwipeDirection() == 0) {
            TypedValue topPaddingTypedValue = new TypedValue();
            if (inflater.getContext().getTheme().resolveAttribute(R.attr.listTopPadding, topPaddingTypedValue, true)) {
                // move the progress spinner below the top padding of the list
                int fullHeight = TypedValue.complexToDimensionPixelSize(topPaddingTypedValue.data, getActivity().getResources().getDisplayMetrics());
                swipeRefresh.setProgressViewOffset(true, fullHeight, fullHeight + swipeRefresh.getCircleAreaHeight());
                swipeRefresh.setProgressViewBottomPadding(0);
            }
        } else {
            swipeRefresh.setProgressViewBottomPadding(swipeRefresh.getCircleAreaHeight());
        }

        AccountRegistry.getInstance().addListener(this);

        columnTopBar = root.findViewById(R.id.columnTopBar);
        TypedValue color = new TypedValue();
        if (inflater.getContext().getTheme().resolveAttribute(R.attr.actionBarSize, color, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(color.data, inflater.getContext().getResources().getDisplayMetrics());
        }
        if (columnTopBar != null && !headerVisible) {
            columnTopBar.setY(-actionBarHeight);
        }

        ImageView topImage = (ImageView) root.findViewById(R.id.columnTop);
        if (topImage != null) {
            if (getSortOrder() == SortOrder.NEWER_LAST_REFRESH_END || getSortOrder() == SortOrder.NEWER_LAST_REFRESH_START) {
                topImage.setImageResource(R.drawable.ic_vertical_align_bottom_white_24dp);
            }
            topImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    refreshColumn();
                }
            });
        }
        TextView title = (TextView) root.findViewById(R.id.columnTitle);
        if (title != null) {
            title.setSelected(true);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ColumnPopupMenu.show(getActivity(), v, getColumn());
                }
            });
            titleNeedsSetup = true;
        } else if (ColumnDebug.logger != null) {
            ColumnDebug.logger.v(this + " no internal counter view found");
        }

        setupColumnTitle(root);

        applyRefreshState(refreshing);
        needsReload = false;

        return root;
    }

    private boolean titleNeedsSetup;

    private void setupColumnTitle(View root) {
        if (titleNeedsSetup) {
            TextView title = (TextView) root.findViewById(R.id.columnTitle);
            if (title != null) {
                if (ColumnDebug.logger != null) {
                    ColumnDebug.logger.d(this + " set Column title");
                }
                getColumn().bindTitle(title);
            }
            titleNeedsSetup = false;
        }
    }

    protected void markTitleForUpdate() {
        titleNeedsSetup = true;
        if (getView() != null) setupColumnTitle(getView());
    }

    /**
     * for extending class to update their UI when refresh is enabled/disabled
     */
    protected void onRefreshEnabled(boolean isEnabled) {
    }

    private void updateRefreshState() {
        if (swipeRefresh != null) {
            boolean refreshEnabled = UserPreferences.getInstance().getBoolean(UserPreferences.PullRefresh);
            onRefreshEnabled(refreshEnabled);
            swipeRefresh.setEnabled(refreshEnabled);
            setSwipeRefreshing(false);
        }
    }

    protected boolean isRefreshAllowed() {
        return true;
    }

    private void setSwipeRefreshing(boolean value) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(value, isRefreshAllowed());
        }
    }

    private TimeStampedTouit<N> lastTouit;
    private boolean lastTouitAtTop;

    public TimeStampedTouit getLastTouit() {
        if (lastTouit == null && touitHolder != null && touitHolder.getTouitList() != null) {
            try {
                lastTouit = touitHolder.getTouitList().getLoadedTouits().getRestorableTouit(0, null);
                lastTouitAtTop = touitHolder.topReached;
            } catch (Exception ignore) {
            }
        }

        return lastTouit;
    }

    public boolean isLastTouitAtTop() {
        return lastTouit != null && lastTouitAtTop;
    }

    protected boolean isSavePositionEnabled() {
        return true;
    }

    @Override
    public void onDataChanging() {
        synchronized (pendingViews) {
            if (pendingViews.isEmpty() && getColumn().getRestorePosition() == null) {
                saveScrollPosition(isSavePositionEnabled());
            }
        }
    }

    @Override
    public void onDataChanged(boolean isDataModified) {
        if (touitHolder != null) {
            TouitListThreaded<?, ?, N> loaded = touitHolder.getTouitList();
            LoadedTouits<?, N> data = loaded.getLoadedTouits();

            boolean hasData = data.hasContentTouits();
            RestorableTouitPos columnPosition = getColumn().getRestorePosition();

            boolean mustRestore = isDataModified;
            updateRefreshState();

            if (hasData) {
                getUnreadCounter().onTouitsLoaded(data);
            }

            if (hasData && mustRestore) {
                if (pendingViews.isEmpty() && (columnPosition != null || !UserPreferences.getInstance().getBoolean(UserPreferences.RestorePosition))) {
                    setTouitListReloading();
                }
            }

            synchronized (pendingViews) {
                if (hasData) {
                    if (!loaded.isStillLoading() && pendingViews.isEmpty()) {
                        getColumn().setRestorePosition(null);
                        needsReload = true;
                    }
                }
            }

            busy = false;
        }
    }

    @Override
    public void onTouitsUpdated() {
        if (getTouitHolder() != null && getTouitHolder().getTouitList() != null) {
            getUnreadCounter().onTouitsLoaded(getTouitHolder().getTouitList().getLoadedTouits());
            updateReadPosition();
            listView.invalidateItems();
        }
    }

    private boolean refreshing;
    private LoadingActivity loadingActivity;
    private boolean loading;
    private String loadingMessage;

    public boolean updateRefreshing(final boolean refreshing) {
        if (this.refreshing == refreshing) {
            return false;
        }

        this.refreshing = refreshing;
        applyRefreshState(refreshing);
        return true;
    }

    private void applyRefreshState(boolean refreshing) {
        if (listView != null) {
            if (refreshing) {
                listView.invalidate();

                if (hasSavedPosition()) {
                    setTouitListReloading();
                }

                if (touitHolder != null) {
                    touitHolder.onRefreshing();
                }
            } else {
                saveScrollPosition(true);
            }
        }

        if (touitHolder != null) {
            touitHolder.getTouitList().setCanLoad(refreshing || isResumed());
        }
    }

    @Override
    public boolean onGroupClick(ExpandableRecyclerView egv, View clickedView, int groupPosition, long id) {
        if (Touiteur.isTablet && touitHolder != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && ColumnSessionDb.getInstance().getColumns().size() > 1) {
            touitHolder.setSelectedPosition(groupPosition);
            lastTouit = null; // clear so isLastTouitAtTop() is false

            if (getActivity() instanceof ColumnEventListener) {
                ColumnEventListener touiteurActivity = (ColumnEventListener) getActivity();
                RestorableContext details = null;
                HasMoreMarker touit = touitHolder.getTouitList().getLoadedTouits().get(groupPosition);
                if (touit instanceof TouitTweet) {
                    details = new RestorableContextTweet((TouitTweet) touit, groupPosition == 0 && touitHolder.topReached);
                } else if (touit instanceof TouitFacebook) {
                    details = new RestorableContextFacebook((TouitFacebook) touit);
                }
                if (details != null) {
                    lastTouit = (TimeStampedTouit) touit;
                    lastTouitAtTop = details.hasCountersDisplay();
                    touiteurActivity.onColumnUpdated(this, details);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (touitHolder != null) {
            if (touitHolder.getTouitList() != null) {
                touitHolder.getTouitList().setProgressHandler((ProgressHandler<N>) null);
            }
            touitHolder.release2();
            touitHolder = null;
            ParcelableCache.getInstance().clear();
        }
        Touiteur.uiHandler.removeCallbacks(refreshRunnable);

        getUnreadCounter().release();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        saveScrollPosition(true);

        if (getView() != null) {
            TextView title = (TextView) getView().findViewById(R.id.columnTitle);
            if (title != null) {
                getColumn().unbindTitle(title);
            }
        }

        AccountRegistry.getInstance().removeListener(this);
        touitHolder.setHolderCallback(null);
        listView.setOnDataChangedListener(null);
        touitHolder.scrollListener = null;
        scrollListener = null;
        listView.setOnGroupClickListener(null);
        swipeRefresh.setOnRefreshListener(null);
        swipeRefresh = null;

        listView = null;

        stateLock.lock();
        try {
            if (loading) {
                if (loadingActivity != null) {
                    if (LoadingActivity.logger != null) {
                        LoadingActivity.logger.d("onDestroyView " + this);
                    }
                    loadingActivity.hideProgress();
                    loadingActivity = null;
                }
                loading = false;
            }
            if (loadingMessage != null) {
                LoadingMessages.instance.remove(loadingMessage);
                loadingMessage = null;
            }
        } finally {
            stateLock.unlock();
        }

        if (tweetMarkerText != null) {
            LoadingMessages.instance.remove(tweetMarkerText);
            tweetMarkerText = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        lastTouit = null;
        updateRefreshing(false);
        super.onDetach();
    }

    @Override
    protected void finalize() throws Throwable {
        onLoadStatus(null, ProgressState.LOAD_FINISHED);
        super.finalize();
    }

    /**
     * Attaches the TouitList to the loader and listens to its loading progress
     */
    protected void initTouitList(@NonNull L touitList) {
        touitList.setLoaderManager(getLoaderManager(), getColumn().hashCode());
        touitList.setProgressHandler(this);
    }

    @Nullable
    abstract L createTouitList();


    @Nullable
    private HashMap<Account, RestorableTouitPos> restorePositions;

    private void ensureRestoreMap() {
        if (restorePositions == null) {
            restorePositions = new HashMap<>();
        }
    }

    /**
     * clear all the known restore positions
     */
    protected void clearRestorePositions() {
        restorePositions = null;
    }

    /**
     * Store the position of the column in all its views
     */
    @UiThread
    public void restoreAllPositions() {
        final RestorableTouitPos touit = getColumn().getRestorePosition();
        if (touit != null) {
            if (touit.touit.getId().isInvalid()) {
                throw new IllegalStateException("invalid viewed touit:" + touit);
            }

            refreshColumnViews(true);

            for (ColumnView view : columnViews) {
                storePosition(view, touit);
            }
        }
    }

    public boolean hasDifferentAccounts(ArrayList<ColumnView> views){
        Account currentAccount = null;
        for (ColumnView view : views) {
            if (currentAccount == null) {
                currentAccount = view.getAccount();
            } else if (!currentAccount.equals(view.getAccount())) {
                return true;
            }
        }
        return false;
    }
    public boolean hasAccountMismatch() {
        return hasDifferentAccounts(columnViews);
    }

    /**
     * start restoring the last viewed touits in all columns views
     * 
     * @param loadIfNeeded {@code false} to only get restored information from storage
     */
    private void restoreLastViews(boolean loadIfNeeded) {
        if (getColumn().getRestorePosition() != null && !UserPreferences.getInstance().getBoolean(UserPreferences.RestorePosition)) {
            setTouitListReloading();
        } else {
            if (savedViews.isEmpty()) {
                PlumeLog.logInfo(FragmentTouitColumn.class, this + " queryLastViewedIds no quick restorable and didn't store any of columns, restart from the stored values");
                savedViews.clear();
                savedViews.addAll(columnViews);
            }

            boolean isEmpty;
            synchronized (pendingViews) {
                isEmpty = pendingViews.isEmpty();
                if (isEmpty) {
                    for (ColumnView view : savedViews) {
                        for(ColumnID id : view._modes){
                            id.forAll = hasAccountMismatch();
                        }
                        if (!pendingViews.contains(view)) {
                            pendingViews.add(view);
                        }
                    }
                }
            }

            if (isEmpty) {
                if (!savedViews.isEmpty()) {
                    for (ColumnView columnView : savedViews) {
                        for(ColumnID id : columnView._modes){
                            id.forAll = hasAccountMismatch();
                            restoreColumnView(columnView, loadIfNeeded);
                        }
                    }
                } else {
                    setTouitListReloading();
                }
            }
        }
    }

    private void restoreColumnView(ColumnView view, boolean loadIfNeeded) {
        for(ColumnID id : view._modes){
            id.forAll = hasAccountMismatch();
        }
        if (!UserPreferences.getInstance().getBoolean(UserPreferences.RestorePosition)) {
            onLastPositionReceived(view, null);
        } else if (!usesRestorePosition()) {
            ensureRestoreMap();
            onLastPositionReceived(view, restorePositions.get(view.getAccount()));
        } else {
            if (ColumnPositionStore.getInstance().queryLastViewablePos(view, this::onLastPositionReceived)) {
                setTweetMarkerPending(true);
            }
        }
    }

    private boolean tweetMarkerPending;
    private String tweetMarkerText;

    private void setTweetMarkerPending(boolean pending) {
        if (tweetMarkerPending == pending) {
            return;
        }
        tweetMarkerPending = pending;
        if (tweetMarkerPending) {
            if (tweetMarkerText == null) {
                tweetMarkerText = Touiteur.appContext.getString(R.string.tweetmarker_pending);
                LoadingMessages.instance.add(tweetMarkerText);
            }
        } else {
            if (tweetMarkerText != null) {
                LoadingMessages.instance.remove(tweetMarkerText);
                tweetMarkerText = null;
            }
        }
    }

    /**
     * Store the position of the given column view
     * 
     * @param view column view to which save the position
     * @param position to store
     */
    private void storePosition(ColumnView view, RestorableTouitPos position) {
        if (this instanceof TimelineFragment) {
            PositionTracer.getInstance().traceStored(position.touit.getId() + ":" + position.touit.getDate());
        }
        if (usesRestorePosition()) {
            ColumnPositionStore.getInstance().savePosition(view, position);
        } else if (view.getAccount() != null) {
            ensureRestoreMap();
            if (position == null) {
                restorePositions.remove(view.getAccount());
            } else {
                restorePositions.put(view.getAccount(), position);
            }
        }
    }

    @Override
    public void onRefresh() {
        requestNewer(true);
    }

    public void requestNewer(boolean delayed) {
        pendingRefresh = true;
        if (touitHolder != null && scrollIdle && !isDetached() && loadNewer(delayed)) {
            pendingRefresh = false;
        }
    }

    public void requestOlder(boolean delayed) {
        pendingRefresh = true;
        if (touitHolder != null && scrollIdle && !isDetached() && loadOlder(delayed)) {
            pendingRefresh = false;
        }
    }

    protected void scheduleDelayedLoad(final boolean enable) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                updateReadPosition();
            }
        }, 500);
        handler.postDelayed(new Runnable() {
            public void run() {
                setUnreadCounterEnabled(enable);
            }
        }, 750);
    }

    public void refreshColumn() {
        if (touitHolder != null)
            touitHolder.reload();
        scheduleDelayedLoad(true);
    }

    public void markDmsRead() {
        final TouitListThreaded<?, ?, N> threaded = touitHolder == null ? null : touitHolder.getTouitList();
        if (!(threaded instanceof TouitListDMs)) {
            return;
        }

        Thread markAsReadThread = new Thread() {

            public void run() {
                final LoadedTouits<?, ?> loaded = threaded.getLoadedTouits();
                try {
                    for (int i = 0; i < loaded.size(); i++) {
                        HasMoreMarker dm = loaded.get(i);

                        if (dm instanceof TouitTweet) {
                            TouitTweet touit = (TouitTweet) dm;
                            User user;
                            if (touit.getSender().equals(touit.getDMRecipient())) {
                                // direct message to yourself
                                user = touit.getConversationUser();
                            } else {
                                user = touit.getDMRecipient();
                            }
                            PeerCache.getInstance().saveUser(user);
                            TouitDatabase.getInstance().saveDmUser(touit, user);
                        }
                    }

                    Account account = AccountRegistry.getInstance().getAccountByKey(getColumn().getAccountKey());
                    if (account != null && account.isAccountAuthorized())
                        NotificationHelper.cancelNotification(TouitType.TOUIT_DIRECT.ordinal());
                } catch (StaleDataException ignored) {
                } finally {
                    // reset the list data if the column is hidden
                    Touiteur.uiHandler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (hidden) {
                                threaded.resetData();
                            }
                        }
                    });
                }
            }
        };
        markAsReadThread.start();
    }

    public SortOrder getSortOrder() {
        if (touitHolder != null && touitHolder.getTouitList() != null)
            return touitHolder.getTouitList().getSortOrder();
        return getColumn().getSortOrder();
    }

    SwipeRefreshLayout swipeRefresh;
    AtomicBoolean swipeLoading = new AtomicBoolean(false);

    @Override
    public void onAccountChanged(boolean persisting) {
        onAccountsChanged(persisting);
    }

    protected final void refreshColumnViews(boolean clearExisting) {
        if (clearExisting || columnViews.isEmpty()) {
            columnViews.clear();
            try {
                buildColumnViews();
            } catch (NullPointerException e) {
                PlumeLog.logWarning(FragmentTouitColumn.class, "Try to use an uninitialized column " + e.getMessage());
            }
            savedViews.clear();
            savedViews.addAll(columnViews);
        }
    }

    protected void buildColumnViews() {
        ColumnID[] columns = UserPreferences.getInstance().getBoolean(UserPreferences.RestorePosition) ? getColumnIds() : null;
        if (columns != null) {
            for(ColumnID id : columns){
                id.forAll = hasAccountMismatch();
            }
            Account account = getColumn().getAccount();
            if(account == null){
                account = AccountRegistry.getInstance().getAccountByKey(getColumn().getAccountKey());
            }
            if (account != null)
                columnViews.add(new ColumnView(account, columns));
        }
    }

    @Override
    public final void onLastPositionReceived(ColumnView view, RestorableTouitPos position) {
        synchronized (pendingViews) {
            for(ColumnView viewForColumn: pendingViews) {
                for(ColumnID id : viewForColumn._modes){
                    id.forAll = hasAccountMismatch();
                }
            }
            if (!pendingViews.contains(view)) {
                PlumeLog.logWarning(FragmentTouitColumn.class, "received unwanted column " + view + " in " + FragmentTouitColumn.this + " expecting "
                        + (pendingViews.isEmpty() ? "nothing" : pendingViews.get(0) + " size " + pendingViews.size()));
            }
            if (pendingViews.remove(view)) {
                try {
                    if (getColumn() != null) {
                        // only restore position if we have a valid one
                        if (position != null && !position.touit.getId().isInvalid()) {
                            // make sure we never go backward
                            RestorableTouitPos currentPos = getColumn().getRestorePosition();
                            if (currentPos == null || currentPos.touit == null || currentPos.touit.compareTo(position.touit) < 0)
                                getColumn().setRestorePosition(position);
                        }
                        if (pendingViews.isEmpty()) {
                            setTweetMarkerPending(false);
                            if (getActivity() != null)
                                getActivity().runOnUiThread(restoreRunnable);
                        }
                    }
                } catch (IllegalFragmentColumnState ise) {
                }
            }
        }
    }

    @Override
    public void onLastPositionChecked(ColumnView view, RestorableTouitPos position, boolean outdated) {
        if (outdated && !hidden && getColumn() != null) {
            getColumn().setRestorePosition(null);
        }
    }

    /**
     * Called to scroll the list to the last seen position
     */
    private final Runnable restoreRunnable = new Runnable() {
        @Override
        @UiThread
        public void run() {
            setTouitListReloading();
        }
    };

    protected void reloadPosition(RestorableTouitPos pos, final Integer after) {
        if (touitHolder != null && pos != null && pos.touit != null && (UserPreferences.getInstance().getBoolean(UserPreferences.RestorePosition) || isResumed())) {
            touitHolder.restorePosition(pos, this, after);
        } else {
            if (touitHolder != null && !UserPreferences.getInstance().getBoolean(UserPreferences.RestorePosition)) {
                // we cannot use the pos to jump, but let's still try to reload the column
                touitHolder.reload();
            } else {
                PlumeLog.logInfo(FragmentTouitColumn.class, this + " cannot reload position " + pos + " in " + listView);
            }
        }
    }

    private int lastScrollState;

    public void scheduleRestore(final Integer after) {
        if (touitHolder != null) {
            final RestorableTouitPos pos = getColumn().getRestorePosition();

            if (UserPreferences.getInstance().getBoolean(UserPreferences.RestorePosition) || isResumed()) {
                if (refreshing || touitHolder.getTouitList().isLoadPending()) {
                    Touiteur.uiHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadPosition(pos, after);
                        }
                    });
                }
            } else {
                // do not try restoring when the app/fragment is not visible
                clearRestorePositions();
                getColumn().setRestorePosition(null);
            }
        }
    }

    /**
     * Mark the touit list as reloading
     */
    protected void setTouitListReloading() {
        synchronized (TouitListManager.getLock()) {
            if (touitHolder != null) {
                touitHolder.getTouitList().setReloading(true);
            }
        }
    }

    @Override
    public void onPositionRestored(TouitListManager<?, ?> holder, RestorableTouitPos position) {
        getColumn().setRestorePosition(null); // let the list be redisplayed
        needsReload = true;
    }

    private boolean needsReload;

    public boolean isAtTop() {
        return !needsReload || touitHolder == null || listView == null || listView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE || !listView.hasItems()
                || listView.computeVerticalScrollOffset() > listView.getPaddingTop() || touitHolder.getTouitList().isStillLoading();
    }

    public void saveScrollPosition(boolean updatePosition) {
        storeRestorePositions(updatePosition);
    }

    public void storeRestorePositions(boolean updatePosition) {
        synchronized (TouitListManager.getLock()) {
            if (listView != null && touitHolder != null && touitHolder.getTouitList().getLoadedTouits().hasContentTouits()) {
                if (updatePosition) {
                    RestorableTouitPos position = touitHolder.findRestorePosition();
                    if (position != null) {
                        if (this instanceof TimelineFragment) {
                            PositionTracer.getInstance().traceSaved(position.touit.getId() + ":" + position.touit.getDate());
                        }
                        getColumn().setRestorePosition(position);
                    } else if (getColumn().getRestorePosition() == null) {

                    }
                }

                if (UserPreferences.getInstance().getBoolean(UserPreferences.RestorePosition) && !columnViews.isEmpty()) {
                    final int selectedScrollPos = listView.getItemSelectedPos();

                    savedViews.clear();
                    for (ColumnView view : columnViews) {
                        for (ColumnID id : view._modes) {
                            id.forAll = hasAccountMismatch();
                        }
                        if (storeVisiblePosition(view, selectedScrollPos)) {
                            savedViews.add(view);
                        }
                    }
                }
            }
        }
    }

    public void setUnreadCounterEnabled(boolean enable) {
        if (listView != null) {
            getUnreadCounter().setEnabled(enable);
        }
    }

    protected void onTouitRead(TimeStampedTouit<N> touit, int position, boolean clearTotal) {
    }

    protected void onTouitAdded(TimeStampedTouit<N> touit, boolean newer) {
    }

    protected void onListScrolled() {
        updateReadPosition();
    }

    public void updateReadPosition() {
        Touiteur.uiHandler.removeCallbacks(refreshRunnable);
        Touiteur.uiHandler.post(refreshRunnable);
    }

    private RecyclerView.OnScrollListener scrollListener;

    private boolean scrollIdle = true; // no refresh while the list is scrolling
    private final Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            if (listView != null) {
                final TouitListThreaded<?, ?, N> loaded = touitHolder.getTouitList();
                final LoadedTouits<?, N> data = loaded.getLoadedTouits();

                // make sure we don't queue an action if we are changing the list at the moment or don't have data to use
                if (data.hasContentTouits() && !loaded.isStillLoading()) {
                    if (listView.hasItems() && getColumn().getColumnType() != ColumnKind.DMS) {
                        LinearLayoutManager layoutManager = listView.getLayoutManager();

                        int firstVisibleStableIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                        int lastVisibleStableIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                        int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
                        int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();

                        TimeStampedTouit<N> touit = null;
                        int position = -1;
                        if (FragmentTouitColumn.isNewerFirst(data)) {

                            for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
                                RecyclerView.ViewHolder holder = listView.findViewHolderForLayoutPosition(i);
                                if (holder instanceof TweetTouitHolder) {
                                    TweetTouitHolder threadViewHolder = (TweetTouitHolder) holder;
                                    touit = (TimeStampedTouit<N>) (TimeStampedTouit<?>) threadViewHolder.getTouit();
                                    position = i;
                                    break;
                                }
                            }
                        } else {
                            for (int i = lastVisibleIndex; i >= firstVisibleIndex; i--) {
                                RecyclerView.ViewHolder holder = listView.findViewHolderForLayoutPosition(i);
                                if (holder instanceof TweetTouitHolder) {
                                    TweetTouitHolder threadViewHolder = (TweetTouitHolder) holder;
                                    touit = (TimeStampedTouit<N>)(TimeStampedTouit<?>) threadViewHolder.getTouit();
                                    position = i;
                                    break;
                                }
                            }
                        }

                        boolean touitIsFullyRead = position >= firstVisibleStableIndex && position <= lastVisibleStableIndex;
                        if (logger != null) {
                            logger.v(this + (touitIsFullyRead ? "" : "not") + " fully read " + touit);
                        }
                        getUnreadCounter().onTouitRead(touit, position, touitIsFullyRead, data);
                    }
                }
            }
        }
    };

    protected void handleScrollState(int scrollState) {
        if (logger != null) {
            logger.w(this + " onScrollStateChanged state=" + scrollState);
        }

        scrollIdle = scrollState == RecyclerView.SCROLL_STATE_IDLE;

        if (scrollIdle) {
            if (lastScrollState != scrollState)
                scheduleDelayedLoad(false);

            if (pendingRefresh) {
                requestNewer(true);
            }
        }

        lastScrollState = scrollState;
    }

    private RestorableTouitPos findTouitPosition(int index, ColumnView column) {
        RecyclerView.ViewHolder holder = listView.findViewHolderForLayoutPosition(index);
        if (holder instanceof TweetTouitHolder) {
            TweetTouitHolder threadViewHolder = (TweetTouitHolder) holder;
            TimeStampedTouit topTouit = (TimeStampedTouit) threadViewHolder.getTouit();
            if (topTouit != null && topTouit.getSender().equals(column.getAccount().getUser()) && touitHolder.getTouitList().getLoadedTouits().contains(topTouit.getId())) {
                final int offsetFromTop = threadViewHolder.itemView.getTop();
                return new RestorableTouitPos(topTouit, offsetFromTop);
            }
        }
        return null;
    }

    /**
     * Store the first visible tweet id in the given view position for future restoration
     * 
     * @param view column view to store
     * @param defaultPostion when no visible touit can be found, use the default position
     * @return true if a position was stored for the view
     */
    private boolean storeVisiblePosition(ColumnView view, int defaultPostion) {
        if (touitHolder == null || touitHolder.getTouitList() == null) {
            // the list has not been created, skip it
            return false;
        }

        RestorableTouitPos topTouit = null;
        try {
            if (listView.hasItems()) {
                LinearLayoutManager layoutManager = listView.getLayoutManager();
                final int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();

                final int lastVisiblePos = layoutManager.findLastVisibleItemPosition();

                if (touitHolder.getTouitList().getSortOrder() == SortOrder.NEWER_FIRST) {
                    for (int i = firstVisiblePos; i <= lastVisiblePos; i++) {
                        topTouit = findTouitPosition(i, view);
                        if (topTouit != null) {
                            break;
                        }
                    }
                } else {
                    for (int i = lastVisiblePos; i >= firstVisiblePos; i--) {
                        topTouit = findTouitPosition(i, view);
                        if (topTouit != null) {
                            break;
                        }
                    }
                }

            }
            if (topTouit == null && defaultPostion >= 0) {
                TimeStampedTouit<?> touit = touitHolder.getTouitList().getLoadedTouits().getRestorableTouit(defaultPostion, getColumn().getAccount());
                if (touit != null) {
                    if (touit.getId().isInvalid()) {
                        throw new IllegalStateException("invalid viewed touit:" + touit);
                    }
                    topTouit = new RestorableTouitPos(touit, 0);
                }
            }
        } catch (Exception ignored) {
            PlumeLog.logError(FragmentTouitColumn.class, "restorable error", ignored);
        }

        if (topTouit == null) {
            return false;
        }

        storePosition(view, topTouit);
        getColumn().setAccountKey(AccountRegistry.getAccountKey(view.getAccount()));

        return true;
    }

    boolean hidden;

    public void setHiddenState(boolean hidden) {
        if (this.hidden == hidden)
            return;

        this.hidden = hidden;

        if (hidden) {
            if (touitHolder != null && !(touitHolder.getTouitList() instanceof TouitListSearchTextStream)) {
                if (touitHolder.getTouitList() instanceof TouitListFromTouitDB) {
                }
            }
        } else {
            saveScrollPosition(false);
            getUnreadCounter().onShown();
            if (touitHolder != null && touitHolder.getTouitList() != null) {
                touitHolder.getTouitList().setReloading(false);
            }
        }
    }

    @Override
    public void onAccountsChanged(boolean persisting) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshColumnViews(true);
                }
            });
        }
    }

    @Override
    public void onAccountRemoving() {
        // the column views are rebuilt in onAccountsChanged that follows the removal
    }

    @Override
    @UiThread
    public void onError(Throwable e) {
        if (getActivity() == null)
            return;
        if (e instanceof TouitQueryException) {
            ToastUtils.showShortToast(getActivity(), R.string.filter_error);
        } else if (e instanceof TwitterException && getActivity() instanceof LoadingActivity) {
            ((LoadingActivity) getActivity()).showTwitterError(((TwitterException) e).getTwitterError(), 0);
        } else if (e instanceof OutOfMemoryError) {
            OutOfMemoryHandler.handle((OutOfMemoryError) e);
        }
    }

    protected boolean busy;
    private final ReentrantLock stateLock = new ReentrantLock();

    @Override
    public void onLoadStatus(TouitListThreaded<?, ?, N> list, ProgressState step) {
        if (touitHolder == null){
            return;
        }
        if (list != touitHolder.getTouitList()) {
            PlumeLog.logWarning(FragmentTouitColumn.class, this + " received loading status for another column " + list + " instead of " + touitHolder.getTouitList());
            return;
        }
        if (busy)
            return;

        stateLock.lock();
        try {
            if (step == ProgressState.LOAD_STARTING) {
                if (loading)
                    return;
                if (LoadingActivity.logger != null) {
                    LoadingActivity.logger.d("thListStep STARTING " + list);
                }

                loadingMessage = getLoadingMessage();
                LoadingMessages.instance.add(loadingMessage);

                if (loadingActivity == null) {
                    loadingActivity = (LoadingActivity) getActivity();
                }
                if (loadingActivity != null) {
                    loadingActivity.showProgress();
                } else {
                    PlumeLog.logDebug(FragmentTouitColumn.class, this + " progress started with no activity");
                }

                loading = true;
            } else if (step == ProgressState.LOAD_FINISHED) {
                if (loadingActivity != null) {
                    if (LoadingActivity.logger != null) {
                        LoadingActivity.logger.d("thListStep FINISHED " + list);
                    }
                    loadingActivity.hideProgress();
                    loadingActivity = null;
                }
                if (loadingMessage != null) {
                    LoadingMessages.instance.remove(loadingMessage);
                    loadingMessage = null;
                }
                loading = false;
            }
        } finally {
            stateLock.unlock();
        }
    }

    public boolean handleUpdate(boolean outdated) {
        if (touitHolder != null) {
            return touitHolder.processUpdate(outdated);
        } else {
            return false;
        }
    }

    public void updateTouit(TouitId<N> id, TimeStampedTouit<N> touit) {
        if (touitHolder != null && touitHolder.getTouitList() != null) {
            touitHolder.replaceTouit(id, touit);
        }
    }

    public void removeTouit(TouitId<N> touitId) {
        if (touitHolder != null && touitHolder.getTouitList() != null) {
            touitHolder.removeTouit(touitId);
        }
    }

    public boolean acceptsTouit(TimeStampedTouit<?> touit) {
        return false;
    }

    public void addTouit(TimeStampedTouit<N> touit) {
        if (touitHolder != null && touitHolder.getTouitList() != null && acceptsTouit(touit)) {
            touitHolder.insertTouit(touit);
        }
    }

    private boolean hasSavedPosition() {
        return getColumn().getRestorePosition() != null;
    }

    public static class IllegalFragmentColumnState extends IllegalStateException {
        private static final long serialVersionUID = -8047960894832341176L;

        /**
         * Create an Exception to let the user know that a Fragment was badly created, access the Column parameters using the CTOR params or bundle parameters
         * 
         * @param fragmentColumn Fragment that triggered the error
         */
        public IllegalFragmentColumnState(FragmentTouitColumn<?, ?, ?> fragmentColumn) {
            super("get the creation params from the constructor or restored data for " + fragmentColumn);
        }
    }

    private FloatingActionButton fab;

    public void setFab(FloatingActionButton fab) {
        if (touitHolder != null) {
            touitHolder.attachActionButton(fab);
        } else {
            this.fab = fab;
        }
    }

    private TouitListManager.ButtonVisibilityListener actionListener;

    /**
     * Told when the action button of the list shows or hides, {@code null} to stop telling
     */
    @UiThread
    public void setActionListener(TouitListManager.ButtonVisibilityListener listener) {
        this.actionListener = listener;
        if (touitHolder != null) {
            touitHolder.setVisibilityListener(listener);
        }
    }

    private boolean frontView;

    /**
     * The column is (or is no longer) one of the columns on screen. Coming to the front, its
     * unread counter is updated for the touits read while it was away.
     */
    public void setFrontView(boolean frontView) {
        if (this.frontView != frontView) {
            this.frontView = frontView;
            if (frontView) {
                getUnreadCounter().onShown();
            }
        }
    }

    private PendingTouitsListener pendingListener;

    public void setPendingListener(PendingTouitsListener pendingListener) {
        if (touitHolder != null) {
            touitHolder.setPendingListener(pendingListener);
        } else {
            this.pendingListener = pendingListener;
        }
    }

    /**
     * Get the order in which the touits are displayed
     * 
     * @param loadedTouits loaded touits of the list
     * @return {@code true} unless the newer touits are displayed last with the refresh at the end
     */
    static <N extends Object> boolean isNewerFirst(LoadedTouits<?, N> loadedTouits) {
        return loadedTouits.getSortOrder() != SortOrder.NEWER_LAST_REFRESH_END;
    }

    protected void postDelayedIfAttached(final Runnable runnable, long delay) {
        ViewCompat.postOnAnimationDelayed(listView, new Runnable() {
            @Override
            public void run() {
                if (listView != null && touitHolder != null)
                    runnable.run();
            }
        }, delay);
    }

    public void setViewPool(RecyclerView.RecycledViewPool viewpool) {
        if (listView == null) {
            recycledViewPool = viewpool;
        } else {
            listView.setRecycledViewPool(viewpool);
        }
    }
}
