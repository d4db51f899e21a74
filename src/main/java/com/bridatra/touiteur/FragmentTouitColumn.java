package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.TouitListManager;

import com.bridatra.touiteur.log.TouiteurLog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.bridatra.Toaster;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitPending;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.widgets.scroll.ExtendedListView;
import com.bridatra.touiteur.RestorableTouitPos;
import com.viewpagerindicator.CounterView;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import twitter4j.TwitterException;

/**
 * Wraps an expandable list of tweets
 */
public abstract class FragmentTouitColumn extends FragmentColumn implements TouitListManager.TouitListCreator, TouitListPositionStorage,
        ExpandableListView.OnGroupClickListener,
        FragmentManager.OnBackStackChangedListener,
        TouitListManagerMonitor, PullToRefreshBase.OnRefreshListener, TouitListManager.OnRefreshListListener,
        TouitListPositionStorage.LastViewedReceiver, AccountRegistry.AccountListener, TouitListThreaded.ThreadedListProgressHandler,
        ReadCounterMonitor, OnlineStateMonitor, CounterChangeMonitor {

    private static final String BUNDLE_ID = "layout_id";
    private static final String BUNDLE_WEIGHT = "layout_weight";
    private static final String BUNDLE_WIDTH = "layout_width";
    private static final String BUNDLE_HEIGHT = "layout_height";
    private static final String BUNDLE_RESTOREPOS = "column:restorepos"; //$NON-NLS-1$
    private static final String BUNDLE_COLUMN_VIEWS = "column:views";

    private static ColumnPositionStore COLUMN_POSITIONS_DB=null;
    private static String TweetMarkerMessage;

    protected SharedPreferences mSettings;
    private boolean mHideEmptyPull;
    private boolean mUsePullRefresh;
    protected boolean mUsesStream;

    private LinearLayout contextPanel;
    private FrameLayout mContextLayout;
    private Touit mSelectedTouit;

    private ExtendedListView mListView;
    protected TouitListManager mListManager;

    private boolean mPendingListRefreshing;
    private boolean mPendingDataRefreshTL;
    private boolean mPendingDataRefreshDM;
    private boolean mPendingDataRefreshFB;
    private boolean mPendingColumnName;

    private int mCounter;

    private boolean mInUse;
    private boolean mInitialPositionKnown;

    private final boolean DEBUGPOS=false;

    private boolean isPositionLoading;
    private TouiteurActivity mMsgActivity;
    private String mMsgString;
    private boolean mBusy;
    private boolean mViewWorkingTask;

    /**
     * If an account was forcefully reloaded to a specific Touit
     */
    private RestorableTouitPos mForcedPosition;

    /**
     * holds reloaded start position for each column
     */
    private ArrayList<ColumnView> mRestoreColumnViews;
    // list of columns -> position to load, permanently stored
    protected ArrayList<ColumnView> mColumnViews = new java.util.ArrayList<ColumnView>();
    private ReentrantLock mLoadingViewsLock = new ReentrantLock();
    // list of pending column view, use when visible / reloading a TL
    private ArrayList<ColumnView> mLoadingViews = new java.util.ArrayList<ColumnView>();
    // requested position to reload
    private RestorableTouitPos mLoadJumpToItem;

    /**
     * Map to store the last seen position per account when it's not stored in the DB
     */
    private java.util.HashMap<Account, RestorableTouitPos> mLocalRestorePos;

    // store if the column is a front view on screen
    private AtomicBoolean mIsFrontView = new AtomicBoolean();

    // keep the current position when the list data changes
    private boolean mKeepCurrentPos = true;

        public class ImpossibleToRestoreColumnException extends Exception {
        private static final long serialVersionUID = 8316679329878092520L;

        public ImpossibleToRestoreColumnException() {
        }

        public ImpossibleToRestoreColumnException(String detailMessage) {
            super(detailMessage);
        }
    };

    public FragmentTouitColumn() {
        super();
    }

    protected boolean isLiveColumn() {
        return false;
    }

    protected int getUnreadCount() {
        return mCounter;
    }

    protected String getBusyStatus(TouitListThreaded targetList) {
        return null;
    }

    // constructor to call when replacing the column with another
    public FragmentTouitColumn(RestorableBlob columnSettings) {
        super();
        setIsReplacement(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mForcedPosition==null) {
            queryLastViewedIds(true, false);
        } else if (mPendingDataRefreshTL || mPendingDataRefreshDM || mPendingDataRefreshFB) {
            refreshDataFromSource(mPendingDataRefreshTL, mPendingDataRefreshDM, mPendingDataRefreshFB, true);
        } else {
            // redraw the view to adjust the read counters
            if (mListView!=null)
                mListView.getRefreshableView().invalidateViews();
        }
        onBackStackChanged();
    }

    @Override
    public void onPause() {
        storePosition();
        super.onPause();
    }

    protected synchronized void assertListManager() {
        if (mListManager!=null)
            return;
        mListManager = createListManager();
        if (getActivitySender() != null)
            mListManager.setActivity(getActivitySender());
        else
            TouiteurLog.w(false, "no activity set on " + mListManager + " in " + this);

        onListManagerCreated();

        if (mPendingDataRefreshTL || mPendingDataRefreshDM || mPendingDataRefreshFB)
            refreshDataFromSource(mPendingDataRefreshTL, mPendingDataRefreshDM, mPendingDataRefreshFB, true);
    }

    protected void onListManagerCreated() {
        mListManager.setOnRefreshListener(this);
    }

    /**
     * @param allowRest allow to connect with the rest API not just the streaming API if stream is used
     * @return <code>true</code> if the request for data refresh suceeded, <code>false</code> if it's delayed
     */
    protected boolean internal_RefreshData(boolean withTL, boolean withDM, boolean withFB, boolean allowRest) {
        if (mListManager==null)
            return false;
        return mListManager.refresh(true);
    }

    private boolean refreshDataFromSource(boolean withTL, boolean withDM, boolean withFB, boolean allowRest) {
        boolean bRefresh = false;
        if (!internal_RefreshData(withTL, withDM, withFB, allowRest)) {
            mPendingDataRefreshTL |= withTL;
            mPendingDataRefreshDM |= withDM;
            mPendingDataRefreshFB |= withFB;
        } else {
            mPendingDataRefreshTL = false;
            mPendingDataRefreshDM = false;
            mPendingDataRefreshFB = false;
            if (mListView!=null)
                mListView.showRefreshing();
            else
                mPendingListRefreshing = true;
            bRefresh = true;
        }
        return bRefresh;
    }

    protected void assertSettings() {
        if (mSettings==null) {
            mSettings = TouiteurUtils.getPrefs();
            mHideEmptyPull = mSettings.getBoolean("HideEmptyPull", false);
            mUsesStream = !mSettings.getString("StreamMode", "never").equals("never");
            mUsePullRefresh = mSettings.getBoolean("PullRefresh", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (TweetMarkerMessage==null)
            TweetMarkerMessage = getString(R.string.tweetmarker_pending);

        if (mListManager != null && getActivitySender() != null)
            mListManager.setActivity(getActivitySender());

        if (savedInstanceState != null) {
            if (canRestore() && savedInstanceState.containsKey(BUNDLE_RESTOREPOS)) {
                mLocalRestorePos = (HashMap<Account, RestorableTouitPos>) savedInstanceState.getSerializable(BUNDLE_RESTOREPOS);
            }
            try {
                if (savedInstanceState.containsKey(BUNDLE_COLUMN_VIEWS)) {
                    savedInstanceState.setClassLoader(getClass().getClassLoader());
                    mRestoreColumnViews = savedInstanceState.getParcelableArrayList(BUNDLE_COLUMN_VIEWS);
                }
            }
            catch (Throwable e) {
                // ignore column views that can't be restored
            }
        }

        if (mBusy && getActivity()!=null) {
            ((TouiteurActivity) getActivity()).pushWorkingTask();
            mViewWorkingTask = true;
        }
        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (canRestore() && mLocalRestorePos!=null)
            outState.putSerializable(BUNDLE_RESTOREPOS, mLocalRestorePos);
        outState.putParcelableArrayList(BUNDLE_COLUMN_VIEWS, mRestoreColumnViews);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        // if loaded from a bundle, use the bundle instead of attributes
        if (savedInstanceState==null && !containsParam(BUNDLE_ID)) {
            int id = attrs.getIdAttributeResourceValue(View.NO_ID);
            putParamInt(BUNDLE_ID, id);
            for (int i=0; i<attrs.getAttributeCount(); i++) {
                String attrName = attrs.getAttributeName(i);
                if (BUNDLE_WEIGHT.equals(attrName)) {
                    float weight = attrs.getAttributeFloatValue(i, 0);
                    putParamFloat(BUNDLE_WEIGHT, weight);
                }
                else if (BUNDLE_WIDTH.equals(attrName)) {
                    int width = attrs.getAttributeIntValue(i, ViewGroup.LayoutParams.MATCH_PARENT);
                    putParamInt(BUNDLE_WIDTH, width);
                }
                else if (BUNDLE_HEIGHT.equals(attrName)) {
                    int height = attrs.getAttributeIntValue(i, ViewGroup.LayoutParams.MATCH_PARENT);
                    putParamInt(BUNDLE_HEIGHT, height);
                }
            }
        }
    }

    @Override
    protected final View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        assertListManager();
        TouitList list = mListManager.getTouitList(true);

        View listView;
        if (getSortOrder()==TouitList.SortOrder.SORT_DESCENDING_R) {
            listView = inflater.inflate(R.layout.touit_column_down, null);
        }
        else {
            listView = inflater.inflate(R.layout.touit_column_up, null);
        }

        if (listView instanceof ExtendedListView)
            mListView = (ExtendedListView) listView;
        else
            mListView = (ExtendedListView) listView.findViewById(R.id.LayoutExpandable);

        mListView.setOnGroupClickListener(this);
        mListView.setOnRefreshListener(this);
        mListView.setDisableScrollingWhileRefreshing(false);

        updateColumnViews(false);

        assertSettings();
        mListManager.setView(mListView);
        mListManager.registerOnListChanged(this);
        boolean showVisible = (list!=null && list.hasContentTouits(false));
        updateListView(list, showVisible);

        if (mPendingListRefreshing) {
            mPendingListRefreshing = false;
            mListView.showRefreshing();
        }

        AccountRegistry.getInstance().addListener(this);

        if (containsParam(BUNDLE_ID))
            listView.setId(getParamInt(BUNDLE_ID));
        if (containsParam(BUNDLE_WEIGHT)) {
            float weight = getParamFloat(BUNDLE_WEIGHT);
            int width = getParamInt(BUNDLE_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
            int height= getParamInt(BUNDLE_HEIGHT, ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(width, height, weight);
            listView.setLayoutParams(layoutP); //causes layoutView
        }
        else if (containsParam(BUNDLE_WIDTH)) {
            int width = getParamInt(BUNDLE_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
            int height= getParamInt(BUNDLE_HEIGHT, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewGroup.LayoutParams layoutP = new ViewGroup.LayoutParams(width, height);
            listView.setLayoutParams(layoutP); //causes layoutView
        }

        View vTop = listView.findViewById(R.id.columnTop);
        if (vTop!=null) {
            vTop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    jumpToMostRecent();
                }
            });
        }
        TextView vTitle = (TextView) listView.findViewById(R.id.columnTitle);
        if (vTitle!=null) {
            vTitle.setText(getColumnName());
            vTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FragmentSelector.selectColumnType(getActivity(), v, FragmentTouitColumn.this);
                }
            });
        }

        getFragmentManager().addOnBackStackChangedListener(this);

        contextPanel = new LinearLayout(getActivity());
        contextPanel.setId(this.hashCode());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mContextLayout = (FrameLayout) listView.findViewById(R.id.LayoutContext);
        if (mContextLayout!=null) {
            mContextLayout.setVisibility(View.GONE);
            mContextLayout.addView(contextPanel, params);
        }

        // setup the counter view if not already setup
        if (mCounterView==null) {
            CounterView counterView = (CounterView) listView.findViewById(R.id.CounterViews);
            if (counterView!=null) {
                setCounterView(counterView);
                setInternalCounter(true);
            }
        }

        if (mPendingColumnName)
            updateColumnName(listView);

        return listView;
    }

    protected void setInternalCounter(boolean set) {
        // our fragment owns the CounterView, so it monitors its own changes
        isInternalCounter = true;
        setStateMonitor(this);
        setReadCounterMonitor(this);
        setColumnCounterMonitor(this);
    }

    private void updateColumnName(View topView) {
        TextView vTitle = (TextView) topView.findViewById(R.id.columnTitle);
        if (vTitle!=null) {
            vTitle.setText(getColumnName());
            mPendingColumnName = false;
        }
    }

    protected void updateColumnName() {
        if (getView()==null)
            mPendingColumnName = true;
        else
            updateColumnName(getView());
    }
    private void updateListView(TouitList list, boolean showVisible) {
        assertSettings();

        boolean enablePull = mUsePullRefresh;
        if (enablePull && list!=null && mHideEmptyPull && showVisible && isLiveColumn()) {
            // only show the pull for refresh when there is new content
            enablePull = getUnreadCount()==0 ? false : true;
        }

        mListView.setPullToRefreshEnabled(enablePull);
        mListView.onRefreshComplete();
    }

    /* (non-Javadoc)
     * @see com.bridatra.touiteur.TouitListManagerMonitor#listDataAboutToChange()
     */
    @Override
    public void listDataAboutToChange(Touit modifiedTouit) {
        mKeepCurrentPos = !(modifiedTouit instanceof TouitPending);
        if (mKeepCurrentPos && mForcedPosition==null)
            storePosition();
    }

    protected Touit getSelectedTouit() {
        if (mSelectedTouit==null) {
            try {
                mSelectedTouit = mListManager.getTouitList(true).getRestorableTouit(null, 0, true);
            } catch (Exception e) {
            }
        }
        return mSelectedTouit;
    }

    /**
     * @param contentChanged <code>true</code> if the content of the list changed
     */
    @Override
    public void listDataChanged(boolean contentChanged, Touit modifiedTouit) {
        TouitList list = mListManager.getTouitList(false);
        boolean showVisible = (list!=null && list.hasContentTouits(false));
        if (mIsFrontView.get() && modifiedTouit==null && showVisible && mReadMonitor!=null) {
            mReadMonitor.markColumnAsRead(this);
        }
        updateListView(list, showVisible);

        mPendingListRefreshing = false;
        mPendingDataRefreshTL = false;
        mPendingDataRefreshDM = false;
        mPendingDataRefreshFB = false;
        if (list != null && mKeepCurrentPos && showVisible && contentChanged) {
            queryLastViewedIds(false, false);
        }
        mKeepCurrentPos = true;

        // auto select the first item if in landscape
        if (contentChanged && Touiteur.isTablet && getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE && getActivity() instanceof FragmentNavigation) {
            int pos = -1;
            boolean forcedSelected=false;
            if (mSelectedTouit==null && ((FragmentNavigation)getActivity()).needsSelected()) {
                try {
                    if (modifiedTouit!=null)
                        mSelectedTouit = modifiedTouit;
                    else
                        mSelectedTouit = list==null?null:list.getRestorableTouit(null, 0, true);
                    forcedSelected=true;
                } catch (Exception e) {
                }
            }
            if (mSelectedTouit instanceof TimeStampedTouit)
                pos = mListManager.getTouitIndex(mSelectedTouit.getId(), (TimeStampedTouit) mSelectedTouit);
            else if (mSelectedTouit!=null)
                pos = mListManager.getTouitIndex(mSelectedTouit.getId(), null);
            if (pos==-1) {
                mSelectedTouit = null;
                mListManager.select(-1);
                // cancel the context panel if we can't find the Touit in the View
                if (mContextLayout!=null)
                    mContextLayout.setVisibility(View.GONE);
            } else {
                if (forcedSelected)
                    mSelectedTouit = null;
                onGroupClick(mListView.getRefreshableView(), null, pos, -1);
            }
        }
    }
    
    public void setFrontView(boolean isFrontView, boolean firstDisplay) {
        if (mIsFrontView.getAndSet(isFrontView)!=isFrontView) {
            TouiteurLog.d(false, (isFrontView ? "" : "un") + "set front view " + this + " first:" + firstDisplay);
            if (isFrontView && !firstDisplay && mListManager!=null)
                mListManager.refresh(getUnreadCount()>0);
        }
    }

    public boolean isFrontView() {
        return mIsFrontView.get();
    }

    protected boolean hasContext() {
        return contextPanel==null?false:getFragmentManager().findFragmentById(contextPanel.getId())!=null;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        boolean handled = false;
        if (Touiteur.isTablet && getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
            Touit newSelectedTouit = mListManager.select(groupPosition);
            if (!newSelectedTouit.equals(mSelectedTouit)) {
                mSelectedTouit = newSelectedTouit;
                if (getActivity() instanceof FragmentNavigation && mSelectedTouit instanceof TimeStampedTouit) {
                    FragmentNavigation navigation = (FragmentNavigation) getActivity();
                    FragmentContextTouit panelContext = FragmentContextTouit.create(mSelectedTouit);
                    if (panelContext!=null && !panelContext.setTouit((TimeStampedTouit) mSelectedTouit))
                        panelContext = null;
                    if (panelContext!=null)
                        navigation.pushFragmentContext(this, panelContext);
                    else
                        mSelectedTouit = null;
                }
            }
            handled = true;
        }

        return handled;
    }

    protected TouitList.SortOrder getPrefSortOrder() {
        assertSettings();
        return mSettings.getBoolean("ReverseOrder", false) ? TouitList.SortOrder.SORT_DESCENDING_R : TouitList.SortOrder.SORT_ASCENDING;
    }

    @Override
    public void onDestroyView() {

        getFragmentManager().removeOnBackStackChangedListener(this);
        AccountRegistry.getInstance().removeListener(this);
        mListManager.unregisterOnListChanged(this);
        mListManager.setOnRefreshListener(null);
        mListManager.setView((ExtendedListView) null);
        if (mListView!=null) {
            mListView.setOnGroupClickListener(null);
            mListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
            mListView = null;
        }

        if (mViewWorkingTask && getActivity()!=null)
            ((TouiteurActivity) getActivity()).popWorkingTask();
        mViewWorkingTask = false;

        contextPanel = null;
        mContextLayout = null;
        mLoadJumpToItem = null;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        mSelectedTouit = null;
        super.onDetach();
    }

    @Override
    protected void finalize() throws Throwable {
        // release any pending busy state
        thListStep(null, ProgressStep.LOAD_FINISHED);
        super.finalize();
    }

    public void refreshSettings() {
        if (mListView!=null) {
            ExpandableListAdapter exAdapter = mListView.getExpandableListAdapter();
            if (exAdapter instanceof TouitListExpandableAdapter) {
                ((TouitListExpandableAdapter) exAdapter).refreshSettings();
            }
        }
    }

    protected int getTouitsPerPage() {
        assertSettings();
        return Integer.valueOf(mSettings.getString("maxTouits", "100"));
    }

    @Override
    public final TouitListThreaded createTouitList() {
        TouitListThreaded result = createTouitList_internal();
        setupTouitList(result);
        return result;
    }

    protected void setupTouitList(TouitListThreaded list) {
        list.setProgressHandler(this);
    }

    private static synchronized void assertColumns() {
        if (COLUMN_POSITIONS_DB==null) {
            COLUMN_POSITIONS_DB = ColumnPositionStore.getInstance();
        }
    }

    private synchronized void assertRestorePos() {
        if (mLocalRestorePos==null)
            mLocalRestorePos = new java.util.HashMap<Account, RestorableTouitPos>();
    }

    protected void resetStoragePos() {
        mLocalRestorePos = null;
    }

    public void forceRestorablePos(RestorableTouitPos restoreItem) {
        if (restoreItem!=null) {
            TouiteurLog.i(false, "reloadToPos "+this+" to " + restoreItem);
            if (restoreItem==null || restoreItem.getTouit().getId().isInvalid())
                throw new InvalidParameterException("invalid viewed touit:" + restoreItem);
            mInitialPositionKnown = true;
            mForcedPosition = restoreItem;

            updateColumnViews(true);
            for (ColumnView columnView : mColumnViews) {
                setLastViewId(columnView, restoreItem);
            }
            if (COLUMN_POSITIONS_DB!=null)
                COLUMN_POSITIONS_DB.storeToDB(false);

            if (mIsFrontView.get())
                queryLastViewedIds(false, true);
        }
    }

    protected void queryLastViewedIds(boolean forceNetworkStorage, boolean forceQuery) {
        if (mForcedPosition!=null)
            handleLastViewedReceived(mForcedPosition);
        else {
            // force reload all requested columns
            boolean bQuery = false;
            mLoadingViewsLock.lock();
            try {
                if (forceQuery)
                    mLoadingViews.clear();
                bQuery = mLoadingViews.isEmpty();
                if (bQuery && mRestoreColumnViews!=null) {
                    for (ColumnView columnView : mRestoreColumnViews) {
                        if (!mLoadingViews.contains(columnView))
                            mLoadingViews.add(columnView);
                    }
                }
            } finally {
                mLoadingViewsLock.unlock();
            }

            if (bQuery && mRestoreColumnViews!=null) {
                assertSettings();
                for (ColumnView columnView : mRestoreColumnViews) {
                    queryLastViewId(columnView, FragmentTouitColumn.this, forceNetworkStorage);
                }
            }
        }
    }

    private void queryLastViewId(ColumnView columnView, LastViewedReceiver receiver, boolean forceReload) {
        if (mForcedPosition!=null)
            receiver.receivedColumnLastViewed(columnView, mForcedPosition, false);
        else if (!mSettings.getBoolean("RestorePosition", true))
            receiver.receivedColumnLastViewed(columnView, null, false);
        else if (!canRestore()) {
            assertRestorePos();
            receiver.receivedColumnLastViewed(columnView, mLocalRestorePos.get(columnView.getAccount()), false);
        } else {
            assertColumns();
            // we'll be notified when the data is ready if a query happens
            if (COLUMN_POSITIONS_DB.queryModeTouitId(columnView, receiver, forceReload))
                onColumnPositionLoadingFromNetwork(true);
        }
    }

    private void onColumnPositionLoadingFromNetwork(boolean isLoading) {
        if (isPositionLoading==isLoading)
            return;
        
        isPositionLoading = isLoading;
        if (canRestore()) {
            if (isPositionLoading) {
                mMsgActivity = (TouiteurActivity) getActivitySafe();
                if (mMsgActivity!=null)
                    mMsgActivity.pushMessage(TweetMarkerMessage);
            } else if (mMsgActivity!=null) {
                mMsgActivity.popMessage(TweetMarkerMessage);
            }
        }
    }

    private void setLastViewId(ColumnView columnView, RestorableTouitPos restoreItem) {
        if (canRestore()) {
            assertColumns();
            COLUMN_POSITIONS_DB.setModeTouitId(columnView, restoreItem);
        } else {
            assertRestorePos();
            if (restoreItem==null)
                mLocalRestorePos.remove(columnView.getAccount());
            else
                mLocalRestorePos.put(columnView.getAccount(), restoreItem);
        }
    }

    @Override
    public final void onBackStackChanged() {
        if (mContextLayout!=null) {
            FragmentManager fm = getFragmentManager();
            Fragment panelContext = fm.findFragmentById(contextPanel.getId());
            if (panelContext==null) {
                mListManager.select(-1);
                mSelectedTouit = null;
                mContextLayout.setVisibility(View.GONE);
            } else
                mContextLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // propagate onHiddenChanged to the context fragment
        if (hasContext()) {
            FragmentManager fm = getFragmentManager();
            FragmentHosted panelContext = (FragmentHosted)fm.findFragmentById(contextPanel.getId());
            if (panelContext!=null) {
                if (!hidden) {
                    if (panelContext.isHidden()) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.show(panelContext);
                        transaction.commit();
                    }
                } else {
                    if (!panelContext.isHidden()) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.hide(panelContext);
                        transaction.commit();
                    }
                }
            }
        }
    }

    public void transactionRemove(FragmentTransaction transaction) {
        if (isAdded())
            transaction.remove(this);
        transactionRemoveContext(transaction);
    }

    public boolean transactionRemoveContext(FragmentTransaction transaction) {
        boolean bRemoveContext = hasContext() && canDoTransaction();
        if (bRemoveContext) {
            FragmentManager fm = getFragmentManager();
            FragmentHosted panelContext = (FragmentHosted)fm.findFragmentById(contextPanel.getId());
            if (panelContext!=null && panelContext.isAdded()) {
                transaction.remove(panelContext);
            }
        }
        return bRemoveContext;
    }

    @Override
    public void onRefresh() {
        refreshFromSource(true, true, false, true, false);
    }

    @Override
    public void onRequestReloadList() {
        refreshDataFromSource(true, true, true, false);
    }

    /*
     * A live column is only refreshed when it has unread items, unless <code>refreshStream</code> is <code>true</code>
     */
    public boolean refreshFromSource(boolean withTL, boolean withDM, boolean withFB, boolean silent, boolean refreshStream) {
        boolean refreshed = true;
        if (withTL || withDM || withFB) {
            if (mListManager!=null) {
                if (isLiveColumn() && !refreshStream && getUnreadCount()<=0) {
                    if (!silent && isLiveColumn()) Toaster.createToast(getActivitySafe(), R.string.pull_to_refresh_empty_label2, R.drawable.toast_refresh);

                    mPendingDataRefreshTL = false;
                    mPendingDataRefreshDM = false;
                    mPendingDataRefreshFB = false;
                    mPendingListRefreshing = false;
                    if (mListView!=null)
                        mListView.onRefreshComplete();
                } else {
                    refreshed = refreshDataFromSource(withTL, withDM, withFB, true);
                }
            } else {
                mPendingDataRefreshTL |= withTL;
                mPendingDataRefreshDM |= withDM;
                mPendingDataRefreshFB |= withFB;
                refreshed = false;
            }
        }
        return refreshed;
    }

    public void setDefaultLayout() {
        putParamFloat(BUNDLE_WEIGHT, 1);
        putParamInt(BUNDLE_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
        putParamInt(BUNDLE_HEIGHT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void jumpToMostRecent() {
        assertListManager();
        mListManager.jumpToMostRecent();
    }

    public void collapseExpandable(Touit target) {
        if (mListManager!=null)
            mListManager.collapseExpandable(target);
    }

    public TouitList.SortOrder getSortOrder() {
        return mListManager==null ? TouitList.SortOrder.SORT_NONE : mListManager.getSortOrder();
    }

    public void onContextMenu(ContextMenu.ContextMenuInfo menuInfo) {
        assertListManager();
        mListManager.onContextMenu(menuInfo);
    }

    protected final void updateColumnViews(boolean reload) {
        mLoadingViewsLock.lock();
        try {
            if (reload || mColumnViews.isEmpty()) {
                mColumnViews.clear();
                try {
                    updateColumnViews_internal();
                } catch (NullPointerException e) {
                    // the column may be used before it is fully initialized
                    TouiteurLog.w(false, "Try to use an uninitialized column "+e.getMessage());
                }
                mRestoreColumnViews = new ArrayList<ColumnView>(mColumnViews);
            }
        } finally {
            mLoadingViewsLock.unlock();
        }
    }

    protected void updateColumnViews_internal() {
        Account defaultAccount = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        if (defaultAccount!=null)
            mColumnViews.add(new ColumnView(defaultAccount, getStorageID()));
    }

    /* (non-Javadoc)
     * @see com.bridatra.touiteur.TouitListPositionStorage.LastViewedReceiver#receivedColumnLastViewed(com.bridatra.touiteur.TouitListPositionStorage.ColumnView, com.bridatra.touiteur.TouitListPositionStorage.RestorableTouitPos)
     */
    @Override
    public final void receivedColumnLastViewed(ColumnView columnView, RestorableTouitPos restoreItem, boolean reloaded) {
        mLoadingViewsLock.lock();
        try {
            if (!mLoadingViews.contains(columnView)) {
                // this is a programmation error
                TouiteurLog.w(false, "received unwanted column "+columnView+" in " + this);
            } else if (mLoadingViews.remove(columnView)) {
                if (restoreItem != null
                        && !restoreItem.getTouit().getId().isInvalid()
                        && (mLoadJumpToItem == null || mLoadJumpToItem.getTouit().compareTo(restoreItem.getTouit())<0)) {
                    // this is the most recent item
                    mLoadJumpToItem = restoreItem;
                }
                if (mLoadingViews.isEmpty()) {
                    mLoadingViews.clear();
                    if (reloaded)
                        onColumnPositionLoadingFromNetwork(false);

                    if (handleLastViewedReceived(mLoadJumpToItem))
                        mLoadJumpToItem = null;
                }
            }
        } finally {
            mLoadingViewsLock.unlock();
        }

    }

    /**
     * @param restoreItem the position to restore in the list
     * @return <code>false</code> if the position could not be found in the list
     */
    protected boolean handleLastViewedReceived(RestorableTouitPos restoreItem) {
        boolean bJumped = true;
        if (restoreItem != null && restoreItem.getTouit() != null && mListView != null) {

            assertListManager();
            TouitList touitList = mListManager.getTouitList(true);
            int setPos = 0;
            int setYPos = 0;
            if ((setPos=touitList.getTouitIndex(restoreItem.getTouit().getId(), null))>=0)
                setYPos = restoreItem.getYPos();
            else
                setPos=touitList.getTouitIndex(restoreItem.getTouit().getId(), restoreItem.getTouit());

            bJumped = (setPos >= 0);
            if (setPos >= 0) {
                final int forcedListPos = setPos;
                final int yOffset = setYPos;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView!=null)
                            mListView.setSelectionFromTop(forcedListPos + mListView.getHeaderViewsCount(), yOffset);
                    }
                });
            }
            mForcedPosition = null;
            mInitialPositionKnown = bJumped | mInitialPositionKnown;
            mPendingDataRefreshTL = false;
            mPendingDataRefreshDM = false;
            mPendingDataRefreshFB = false;
        } else {
            TouiteurLog.i(false, this + " cannot reload position " + restoreItem + " in " + mListView);
        }
        return bJumped;
    }

    private void storePosition() {
        if (!TouiteurMain.isUIThread()) {
            throw new IllegalStateException("trying to store the DB pos outside the UI thread");
        }
        if (mListManager.getTouitList(true).hasContentTouits(false)) {
            int position = mListView.getItemSelectedPos();
            ArrayList<ColumnView> usedViews = new ArrayList<ColumnView>();
            for (ColumnView columnView : mColumnViews) {
                boolean stored = storeVisiblePositionForColumnView(columnView, position);
                if (stored)
                    usedViews.add(columnView);
            }
            mRestoreColumnViews = usedViews;

            if (COLUMN_POSITIONS_DB!=null)
                COLUMN_POSITIONS_DB.storeToDB(false);
        } else {
            TouiteurLog.i(false, "the list has no restorable content, don't store the position of " + this + " keep " + mLoadJumpToItem);
        }
    }

    /**
     * @return <code>true</code> if a position was stored for the column view
     */
    private boolean storeVisiblePositionForColumnView(ColumnView columnView, int position) {
        RestorableTouitPos lastViewedId = null;

        TimeStampedTouit restorableTouit = null;
        try {
            restorableTouit = mListManager.getTouitList(true).getRestorableTouit(columnView.getAccount(), position, true);
        } catch (Exception e) {
            TouiteurLog.w(false, "restorable error", e);
        }

        if (restorableTouit!=null) {
            int yPos = 0;
            int foundPos = 0; // index among the visible child views
            ExpandableListView allTouitViews = mListView.getRefreshableView();
            View v = allTouitViews.getChildAt(foundPos++);
            if (v==null) {
                TouiteurLog.i(false, "could not find view in " + this + " at " + position + " force y to 0");
            } else {
                while (v!=null && v.getTag() instanceof ViewTouit && !restorableTouit.equals(((ViewTouit)v.getTag()).getTouit())) {
                    v = allTouitViews.getChildAt(foundPos++);
                }
                if (v !=null && v.getTag() instanceof ViewTouit && restorableTouit.equals(((ViewTouit)v.getTag()).getTouit())) {
                    yPos = v.getTop();
                }
            }

            if (restorableTouit != null) {
                lastViewedId = new RestorableTouitPos(restorableTouit, yPos);
                if (lastViewedId.getTouit().getId().isInvalid())
                    throw new InvalidParameterException("invalid viewed touit:" + lastViewedId);
            }
        }

        boolean stored = false;
        if (lastViewedId != null) {
            setLastViewId(columnView, lastViewedId);
            stored = true;
        }
        return stored;
    }

    public boolean setInUse(boolean inUse) {
        boolean changed = false;
        if (mInUse != inUse) {
            changed = true;
            mInUse = inUse;
            if (!inUse && mInitialPositionKnown) {
                assertSettings();
                String refreshContentMode = mSettings.getString("RefreshOnLaunch", "launch");
                if (mSettings.getBoolean("RestorePosition", true)) {
                    if (refreshContentMode.equals("resume"))
                        mInitialPositionKnown = false;
                    else if (!refreshContentMode.equals("never") && mSettings.getBoolean("UseTweetMarker", false))
                        mInitialPositionKnown = false;
                }

                if (refreshContentMode.equals("resume") || (!isLiveColumn() && !refreshContentMode.equals("never"))) {
                    mPendingDataRefreshTL = true;
                    mPendingDataRefreshDM = true;
                    mPendingDataRefreshFB = true;
                }
            }
        }
        return changed;
    }

    public boolean isInUse() {
        return mInUse;
    }

    public boolean isInitialPositionKnown() {
        return mInitialPositionKnown;
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    public boolean notifyItemChanged(Touit modifiedTouit, ViewGroup itemView) {
        return false;
    }

    @Override
    public void accountCountChanged(boolean createdOrDeleted) {
        validatedAccountCountChanged(createdOrDeleted);
    }

    @Override
    public void validatedAccountCountChanged(boolean createdOrDeleted) {
        updateColumnViews(true);
    }

    @Override
    public void thListError(TouitListThreaded l, Exception e, Account forAccount) {
        if (getActivity()!=null) {
            if (e instanceof TouitDatabase.FilterError) {
                Toaster.createToastError(getActivity(), R.string.filter_error);
            }
            else if (e instanceof TwitterException && getActivity() instanceof TouiteurActivity) {
                ((TouiteurActivity)getActivity()).handleTwitterException((TwitterException) e, 0, (TwitterAccount)forAccount);
            }
        }
    }

    protected abstract TouitListManager createListManager();
    protected abstract TouitListThreaded createTouitList_internal();
    public abstract RestorableBlob getColumnSettings();
    protected abstract ColumnID[] getStorageID();
    protected abstract ColumnPositionStore.ColumnKind getDisplayMode();

    @Override
    public synchronized void thListStep(TouitListThreaded l, ProgressStep step) {
        if (step==ProgressStep.LOAD_STARTING) {
            mMsgActivity = (TouiteurActivity) getActivitySafe();
            if (mMsgActivity!=null) {
                mBusy = true;
                mMsgString = getBusyStatus(l);
                if (mMsgString!=null)
                    mMsgActivity.pushMessage(mMsgString);
                mMsgActivity.pushWorkingTask();
            }
        } else if (step==ProgressStep.LOAD_FINISHED) {
            if (mMsgActivity!=null) {
                if (mMsgString!=null)
                    mMsgActivity.popMessage(mMsgString);
                mMsgActivity.popWorkingTask();
                mMsgActivity = null;
            }
            mBusy = false;
            mMsgString = null;
        }
    }

    public void notifyItemChanged(Touit t) {
        assertListManager();
        if (mListManager.getTouitList(false)!=null)
            mListManager.touitListDataChanged(mListManager.getTouitList(false), t, false);
    }

    public void replaceTouit(Touit oldTweet, Touit newTweet) {
        if (mListManager!=null)
            mListManager.replaceTouit(oldTweet, newTweet);
    }

    @Override
    protected boolean isCounterIndicatorShown() {
        assertSettings();
        return !mSettings.getBoolean("DisableButtonNotif", false);
    }

    @Override
    protected CounterView.CounterState getCounterStateMode() {
        assertSettings();
        return isLiveColumn() ? CounterView.CounterState.ONLINE : CounterView.CounterState.OFFLINE;
    }

    public void setCounterValue(int cnt, CounterView counterView) {
        if (counterView!=null) {
            // update the counter view
            counterView.setCounter(cnt);
            boolean showCounter = isCounterIndicatorShown();
            if (showCounter && cnt==0 && !isLiveColumn())
                showCounter=false;
            counterView.setVisible(showCounter);
        }

        // update the TouitPending count
        mCounter = cnt;
        if (mListManager!=null) {
            TouitList list = mListManager.getTouitList(false);
            if (list!=null) {
                TouitPending pending = list.getTouitPending();
                if (pending!=null)
                    pending.setCounter(cnt);
            }
        }
    }

    @Override
    public boolean setCounterView(CounterView counterView) {
        boolean changed = super.setCounterView(counterView);
        if (changed)
            setCounterValue(getUnreadCount(), counterView);
        return changed;
    }

    public void setStateMonitor(OnlineStateMonitor stateMonitor) {
        this.mStateMonitor = stateMonitor;
    }

    public void setReadCounterMonitor(ReadCounterMonitor readCounterMonitor) {
        this.mReadMonitor = readCounterMonitor;
    }

    public void setColumnCounterMonitor(CounterChangeMonitor counterMonitor) {
        mCounterMonitor = counterMonitor;
    }

    @Override
    public void setColumnOnlineState(FragmentTouitColumn aColumn, CounterView.CounterState counterState) {
        if (mCounterView!=null)
            mCounterView.setStateMode(counterState);
    }

    @Override
    public void markColumnAsRead(FragmentTouitColumn aColumn) {
        setColumnCounterChanged(aColumn);
    }

    @Override
    public void setColumnCounterChanged(FragmentTouitColumn aColumn) {
        if (mCounterView!=null)
            setCounterValue(getUnreadCount(), mCounterView);
    }

}
