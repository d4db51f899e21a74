package com.bridatra.touiteur;

import android.content.Context;
import android.os.Bundle;

import com.bridatra.Toaster;
import com.bridatra.socialapi.NewTouitListener;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListSearchText;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.stream.TouitListSearchTextStream;
import com.viewpagerindicator.CounterView;

import twitter4j.ConnectionLifeCycleListener;

/**
 * Search column backed by a text query; a live column when mUsesStream is set, otherwise a paged
 * REST list. It also tracks the stream connection to drive the counter state.
 */
public class FragmentColumnSearchText extends FragmentTouitColumn implements NewTouitListener, ConnectionLifeCycleListener {

	private static final String BUNDLE_TERM = "textsearch:term";
	private static final String BUNDLE_ID = "textsearch:id";

	private static final String RESTORABLE_ID = "searchid";
	private static final String RESTORABLE_TEXT = "term";

    /**
     * Version 1 blobs carry no search id; blobs newer than this version are rejected.
     */
    private static final int RESTORE_VERSION = 2;
    
	public FragmentColumnSearchText() {
	}

	public FragmentColumnSearchText(RestorableBlob restorable) throws ImpossibleToRestoreColumnException {
		super(restorable);
		if (restorable.getVersion()>RESTORE_VERSION) {
			throw new ImpossibleToRestoreColumnException();
		}
        // Defaults to -1 so that version 1 blobs, or blobs without an id, restore as an unsaved
        // search.
        int searchid = -1;
        if (restorable.getVersion()!=1) {
            if (restorable.contains(RESTORABLE_ID)) {
                searchid = restorable.getInt(RESTORABLE_ID);
            }
        }
        setSearchText(new SearchInfo(restorable.getString(RESTORABLE_TEXT), searchid));
	}

	@Override
	protected boolean isLiveColumn() {
		return mUsesStream;
	}
	
	@Override
	protected TouitListManagerSearch createListManager() {
		return new TouitListManagerSearch(getActivitySender(), this, this, null);
	}

	public void setSearchText(SearchInfo searchTerm) {
		// Only acts when the query differs from the stored term, so re-selecting the current
		// search leaves the stored position and views untouched. A null info or query is ignored.
		if (searchTerm!=null && searchTerm.getQuery()!=null && !searchTerm.getQuery().equals(getParamString(BUNDLE_TERM))) {
			// The stored position belongs to the previous term and has to be cleared before the
			// term changes.
			resetStoragePos();
			putParamString(BUNDLE_TERM, searchTerm.getQuery());
			putParamInt(BUNDLE_ID, searchTerm.getId());
			// Before the list manager exists, the term is only kept in the params and is applied
			// later by setupTouitList.
			if (mListManager!=null)
				if (((TouitListManagerSearch) mListManager).setSearchTerm(searchTerm.getQuery()))
					updateColumnName();
			updateColumnViews(true);
		}
	}

	public String getSearchTerm() {
		return getParamString(BUNDLE_TERM);
	}

	@Override
	protected boolean internal_RefreshData(boolean allowNewData, boolean checkMessages, boolean checkFacebook, boolean allowRest) {
		// Only paging a TouitListSearchText is attempted; the refresh flags are not used here.
		boolean loadingMore = false;
		if (mListManager!=null) {
			TouitListSearchText touitList = (TouitListSearchText) mListManager.getTouitList(false);
			if (touitList!=null)
				loadingMore = touitList.startLoadingMore(true);
		}
		return loadingMore;
	}

	@Override
	public TouitListThreaded createTouitList_internal() {
		assertSettings();
		// The stream variant gets this column as its listener, so onConnect and onDisconnect
		// update the counter state.
		return mUsesStream ? new TouitListSearchTextStream(AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class), getTouitsPerPage(), true, this) : new TouitListSearchText(AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class), getTouitsPerPage(), true);
	}

	@Override
	protected void setupTouitList(TouitListThreaded list) {
		super.setupTouitList(list);
		if (list instanceof TouitListSearchTextStream) ((TouitListSearchTextStream) list).setUpdateListener(this);
		// Whether retweets are included comes from the "SearchRetweets" setting, false when unset.
		boolean searchRt = mSettings.getBoolean("SearchRetweets", false);
		((TouitListSearchText) list).setSearchTerm(getParamString(BUNDLE_TERM), searchRt);
	}

	@Override
	public String getColumnName(Context ctx) {
		return ctx.getString(R.string.msg_refreshing_searching, getParamString(BUNDLE_TERM));
	}

	@Override
	public String getColumnTitle() {
		return getParamString(BUNDLE_TERM);
	}

    @Override
    public String getColumnTitle(Context context) {
        return getParamString(BUNDLE_TERM);
    }

    @Override
	public RestorableBlob getColumnSettings() {
		// This writes the id under RESTORABLE_ID, which the restoring constructor reads back with
		// getInt.
		RestorableBlob restorable = new RestorableBlob(getClass(), RESTORE_VERSION);
		restorable.put(RESTORABLE_TEXT, getParamString(BUNDLE_TERM));
        restorable.put(RESTORABLE_ID, getParamString(BUNDLE_ID));
		return restorable;
	}

	@Override
	protected ColumnPositionStore.ColumnKind getDisplayMode() {
		return ColumnPositionStore.ColumnKind.SEARCH;
	}

	@Override
	public boolean canRestore() {
		// we assume a saved search is stable
		return getParamInt(BUNDLE_ID)!=-1;
	}
	
	@Override
	protected ColumnID[] getStorageID() {
		// we assume a saved search is stable
		return getParamInt(BUNDLE_ID)!=-1 ? new ColumnID[]{new ColumnIDSearch(getParamInt(BUNDLE_ID), getParamString(BUNDLE_TERM))} : getParamString(BUNDLE_TERM)!=null ? new ColumnID[]{new ColumnIDSearch(-1, getParamString(BUNDLE_TERM))} : new ColumnID[]{new ColumnID(ColumnPositionStore.ColumnKind.SEARCH)};
	}

	@Override
	protected void updateColumnViews_internal() {
        TwitterAccount twitter = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        // Without a default Twitter viewer, no column view is added.
        if (twitter!=null)
            mColumnViews.add(new ColumnView(twitter, getStorageID()));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the stream list needs an explicit start; REST lists load through refresh.
		TouitList list = mListManager.getTouitList(true);
		if (list!=null && list instanceof TouitListSearchTextStream) ((TouitListSearchTextStream) list).startSearch();
	}

	@Override
	public void onDestroy() {
		if (mListManager!=null) {
			TouitList list = mListManager.getTouitList(false);
			// Stops the stream before the base teardown so the search does not outlive the
			// fragment.
			if (list instanceof TouitListSearchTextStream) ((TouitListSearchTextStream) list).stopSearch();
		}
		super.onDestroy();
	}

	@Override
	protected int getUnreadCount() {
		int count=0;
		if (mListManager!=null) {
			TouitList tl = mListManager.getTouitList(false);
			// Only the stream list keeps an unread count; other lists report 0.
			if (tl instanceof TouitListSearchTextStream) count = ((TouitListSearchTextStream) tl).getUnreadCount();
		}
		return count;
	}

	// NewTouitListener
	@Override
	public void onNewTouit(TimeStampedTouit touit) {
		if (mCounterMonitor!=null) mCounterMonitor.setColumnCounterChanged(this);
	}

	@Override
	public void onStreamException(Exception e) {
	}

	@Override
	public void thListStep(TouitListThreaded list, TouitListThreaded.ThreadedListProgressHandler.ProgressStep step) {
		// The toast needs an attached activity, so it is skipped once the fragment has been
		// detached.
		if (step==TouitListThreaded.ThreadedListProgressHandler.ProgressStep.LOADED_NOTHING && getActivity()!=null) Toaster.createToast(getActivity(), R.string.search_noresults, R.drawable.toast_other);
		super.thListStep(list, step);
	}

	@Override
	protected String getBusyStatus(TouitListThreaded list) {
		return getColumnName();
	}

	/**
	 * Last state reported by the stream callbacks; onConnect and onDisconnect act only on a
	 * change.
	 */
	private boolean mConnected;
	
	@Override
	public void setStateMonitor(OnlineStateMonitor stateMonitor) {
		super.setStateMonitor(stateMonitor);
		if (mStateMonitor!=null) {
			// Non-live columns always show OFFLINE, whatever the connection state.
			if (!isLiveColumn()) {
				mStateMonitor.setColumnOnlineState(this, CounterView.CounterState.OFFLINE);
			} else {
				if (mConnected)
					mStateMonitor.setColumnOnlineState(this, CounterView.CounterState.ONLINE);
				else
					mStateMonitor.setColumnOnlineState(this, CounterView.CounterState.CONNECTING);
			}
		}
	}
	
	@Override
	public void onConnect() {
		if (!mConnected) {
			mConnected = true;
			if (mStateMonitor!=null) {
				if (!isLiveColumn()) {
					mStateMonitor.setColumnOnlineState(this, CounterView.CounterState.OFFLINE);
				} else {
					mStateMonitor.setColumnOnlineState(this, CounterView.CounterState.ONLINE);
				}
			}
		}
	}
	@Override
	public void onDisconnect() {
		if (mConnected) {
			mConnected = false;
			if (mStateMonitor!=null) {
				if (!isLiveColumn()) {
					mStateMonitor.setColumnOnlineState(this, CounterView.CounterState.OFFLINE);
				} else {
					mStateMonitor.setColumnOnlineState(this, CounterView.CounterState.CONNECTING);
				}
			}
		}
	}

	@Override
	protected CounterView.CounterState getCounterStateMode() {
		if (!isLiveColumn())
			return CounterView.CounterState.OFFLINE;
		if (mConnected)
			return CounterView.CounterState.ONLINE;
		return CounterView.CounterState.CONNECTING;
	}

	@Override
	public void onCleanUp() {
	}

	@Override
	public void onTimeOuts() {
	}
	
}
