/*
 * Base class for columns whose touits come from the local touit database, optionally limited to
 * one viewing account kept as a parameter. It builds a TouitListManagerDB, holds back loading
 * until the initial position is known, and runs reloads on a background thread guarded by two
 * atomic flags, so a reload that cannot run yet is remembered and replayed once the last-viewed
 * position arrives. The unread count combines one primary and any secondary counter types given by
 * the subclass; secondary counts seen at mark-as-read time are subtracted later. The class listens
 * to counter changes only while it uses an internal counter, is the front view and is in use.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.TouitListManager;

import com.bridatra.touiteur.log.TouiteurLog;

import android.app.Activity;
import android.util.SparseArray;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TouitListFromTouitDB;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.touiteur.RestorableTouitPos;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FragmentColumnTouitDB extends FragmentTouitColumn implements DBTouitCounters.TouitCountersListener {

    /**
     * The parameter holds the account key from AccountRegistry.getAccountKey; RESTORABLE_USER is
     * the same value's key in a saved blob.
     */
    protected static final String BUNDLE_USER = "columndb:user";
    protected static final String RESTORABLE_USER = "user";

    protected enum ReloadMode {
        NONE,
        KEEP_POSITION,
        STORED_POSITION
    }

    /**
     * True while no reload thread is running; reloadPages takes it with getAndSet(false) so only
     * one thread starts at a time.
     */
    private AtomicBoolean mCanStartReloadingThread = new AtomicBoolean(true);
    /**
     * Set when a reload found no list manager or refresh(true) returned false;
     * handleLastViewedReceived consumes it and replays the reload.
     */
    private AtomicBoolean mReloadRequested = new AtomicBoolean();

    /**
     * Per secondary counter type, the counter value at the last mark-as-read or reset of that
     * type; getUnreadCount subtracts it so only newer items count.
     */
    private SparseArray<Integer> mSecondaryCounters = new SparseArray<Integer>();

    FragmentColumnTouitDB() {
        // for subclasses
    }

    /**
     * Copies the saved account key into the parameters so getViewAccount resolves the same viewer
     * after a restore.
     */
    FragmentColumnTouitDB(RestorableBlob restore) {
        super(restore);
        if (restore.contains(RESTORABLE_USER))
            putParamString(BUNDLE_USER, restore.getString(RESTORABLE_USER));
    }

    @Override
    protected boolean isLiveColumn() {
        return mUsesStream;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a manager that already exists is acquired here, and onDetach releases it, keeping
        // the two calls paired.
        if (mListManager!=null) {
            getListManagerDB(false).acquire();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListManager!=null) {
            getListManagerDB(false).release();
        }
    }

    /**
     * The cast holds because createListManager only ever builds a TouitListManagerDB; with
     * createIfNeeded false this can return null.
     */
    TouitListManagerDB getListManagerDB(boolean createIfNeeded) {
        if (createIfNeeded) assertListManager();
        return (TouitListManagerDB) mListManager;
    }

    TouitListFromTouitDB getTouitList(boolean createIfNeeded) {
        TouitListManagerDB manager = getListManagerDB(createIfNeeded);
        return manager == null ? null : manager.getDbList(createIfNeeded);
    }

    @Override
    protected final TouitListManager createListManager() {
        // The viewer account passed here is null when no user parameter is set.
        return new TouitListManagerDB(getActivitySender(), this, getViewAccount(), this, null);
    }

    @Override
    protected void onListManagerCreated() {
        super.onListManagerCreated();
        // Without a known initial position, loading waits until handleLastViewedReceived enables
        // it.
        if (isInitialPositionKnown()) {
            getTouitList(true).setCanLoad(true);
            getTouitList(true).startLoadingMore(true);
        }
    }

    @Override
    protected void setupTouitList(TouitListThreaded list) {
        super.setupTouitList(list);
        ((TouitListFromTouitDB)list).setDbSource(TouitDatabase.getInstance());
        ((TouitListFromTouitDB)list).setViewer(getViewAccount());
    }

    @Override
    protected boolean internal_RefreshData(boolean withTL, boolean withDM, boolean withFB, boolean allowRest) {
        assertSettings();

        // Live columns, or calls that forbid REST, re-read pages from the database; otherwise a
        // network reload is started for the requested sources. Returns true in every case.
        if (allowRest==false || isLiveColumn()) {
            reloadPages();
        } else {
            TouiteurMain.reloadREST(withTL, withDM, withFB);
        }

        return true;
    }

    private Account getViewAccount() {
        final String user = getParamString(BUNDLE_USER);
        if (user==null) return null;
        return AccountRegistry.getInstance().getAccountByKey(user);
    }

    @Override
    protected final ColumnPositionStore.ColumnKind getDisplayMode() {
        // Takes the mode of the first storage id.
        return getStorageID()[0].mMode;
    }

    /**
     * Keeps only authorized accounts of the subclass's account type.
     */
    protected List<Account> getAccounts() {
        ArrayList<Account> result = new ArrayList<Account>();
        final ArrayList<Account> accounts = AccountRegistry.getInstance().getAccountsOfType(getAccountType());
        
        for (int i=0; i<accounts.size(); ++i) {
            if(accounts.get(i).isAccountAuthorized()) {
                result.add(accounts.get(i));
            }
        }
        return result;
    }

    @Override
    protected void updateColumnViews_internal() {
        boolean accountUsed = false;
        // A resolvable viewer gives one column view; with no user parameter, or a key that no
        // longer resolves, there is one view per authorized account.
        if(getParamString(BUNDLE_USER)!=null) {
            final Account account = getViewAccount();
            if (account!=null) {
                mColumnViews.add(new ColumnView(account, getStorageID()));
                accountUsed = true;
            }
        }
        
        if (accountUsed==false) {
            List<Account> accounts = getAccounts();
            for (int i = 0; i < accounts.size(); ++i) {
                mColumnViews.add(new ColumnView(accounts.get(i), getStorageID()));
            }
        }
    }

    public void setAccountViewer(final Account forUser) {
        // Does nothing when clearing a viewer that was never set; otherwise it stores or clears
        // the key, rebuilds the views and passes the viewer to an existing manager.
        if (forUser!=null || containsParam(BUNDLE_USER)) {
            if (forUser == null) {
                putParamString(BUNDLE_USER, null);
            } else { 
                putParamString(BUNDLE_USER, AccountRegistry.getAccountKey(forUser));
            }
            updateColumnViews(true);
            if (mListManager!=null)
                getListManagerDB(false).setAccountViewer(forUser);
        }
    }

    @Override
    public boolean canRestore() {
        return true;
    }

    public void reloadPages() {
        // A call made while a reload thread is running does nothing.
        if (mCanStartReloadingThread.getAndSet(false)) {
            new Thread() {
                @Override
                public void run() {
                    // With no column views nothing is refreshed and no pending request is
                    // recorded.
                    if(!mColumnViews.isEmpty()) {
                        if(mListManager==null || !mListManager.refresh(true)) {
                            mReloadRequested.set(true);
                            TouiteurLog.v(false, "pending reloadPages for "+FragmentColumnTouitDB.this);
                        }
                    }
                    // Reopens the flag at the end of the thread so the next call can start a
                    // reload.
                    mCanStartReloadingThread.set(true);
                }
            }.start();
        }
    }

    @Override 
    protected boolean handleLastViewedReceived(RestorableTouitPos restore) {
        // The minimum visible touit is set before the superclass handles the position.
        if (restore!=null)
            getTouitList(true).setMinimumVisible(restore.getTouit());
        final boolean positionWasUsed = super.handleLastViewedReceived(restore);
        assertListManager();
        TouitListFromTouitDB list = getTouitList(true);
        list.setCanLoad(true);
        mCanStartReloadingThread.set(true);
        // A pending reload is replayed once; otherwise loading continues, passing whether the list
        // still has no content touits.
        if (mReloadRequested.getAndSet(false)) {
            reloadPages();
        } else {
            list.startLoadingMore(list.hasContentTouits(false)==false);
        }
        return positionWasUsed;
    }

    @Override
    public boolean setInUse(boolean inUse) {
        if (super.setInUse(inUse)) {
            if (inUse==false) {
                assertSettings();
                // A column leaving use before its initial position is known stops its list from
                // loading, matching the wait in onListManagerCreated.
                if (!isInitialPositionKnown() && mListManager!=null) {
                    TouitListFromTouitDB list = getTouitList(false);
                    if (list!=null)
                        list.setCanLoad(false);
                }
            }
            updateCounterListener();
            return true;
        }

        return false;
    }

    private void updateCounterListener() {
        // Called after each change to the internal-counter flag, front view or use state, so
        // registration follows all three.
        if (isInternalCounter && isFrontView() && isInUse()) {
            DBTouitCounters.getInstance().addListener(this);
        } else {
            DBTouitCounters.getInstance().removeListener(this);
        }
    }

    @Override
    public void setFrontView(boolean isFrontView, boolean firstDisplay) {
        super.setFrontView(isFrontView, firstDisplay);
        
        updateCounterListener();
    }

    @Override
    protected void setInternalCounter(boolean set) {
        super.setInternalCounter(set);
        updateCounterListener();
    }

    @Override
    public void markColumnAsRead(FragmentTouitColumn fragment) {
        final DBTouitCounters countersManager = DBTouitCounters.getInstance();
        final int[] counterTypes = getCounterTypes();

        // Index 0 is the primary counter and is reset in the database; secondary counters from
        // index 1 are only snapshotted. Example: types {A,B} with B at 5 when marked read; if the
        // combined counter later gives 9, getUnreadCount returns 9 - 5 = 4.
        for (int i=1; i<counterTypes.length; ++i) {
            mSecondaryCounters.put(counterTypes[i], countersManager.getCounter(counterTypes[i]));
        }
        countersManager.resetCounter(counterTypes[0]);
        super.markColumnAsRead(fragment);
    }

    @Override
    protected int getUnreadCount() {
        final int[] counterTypes = getCounterTypes();
        int counter = DBTouitCounters.getInstance().getCounter(counterTypes);
        for (int i=1; i<counterTypes.length; ++i) {
            Integer extraDiscarded = mSecondaryCounters.get(counterTypes[i]);
            if (extraDiscarded!=null)
                counter -= extraDiscarded;
        }
        return counter;
    }

    @Override
    public void onTouitCounterReset(DBTouitCounters source, int counterType) {
        final int[] counterTypes = getCounterTypes();
        // A reset of a secondary type re-snapshots it to its post-reset value; a primary reset
        // needs no snapshot.
        for (int i=1; i<counterTypes.length; ++i) {
            if (counterTypes[i] == counterType) {
                mSecondaryCounters.put(counterType, source.getCounter(counterType));
                break;
            }
        }
        onTouitCounterChanged(source, counterType);
    }

    @Override
    public void onTouitCounterChanged(DBTouitCounters source, int counterType) {
        if (mCounterView!=null) {
            // A negative counter type forces a refresh; otherwise only this column's own counter
            // types update the view.
            boolean updateCounter = counterType < 0;
            if (!updateCounter) {
                final int[] types = getCounterTypes();
                for (int i=0; i<types.length; ++i) {
                    if (counterType == types[i]) {
                        updateCounter = true;
                        break;
                    }
                }
            }
            if (updateCounter)
                setCounterValue(getUnreadCount(), mCounterView);
        }
    }

    protected abstract Class<? extends Account> getAccountType();

    protected abstract int[] getCounterTypes();
}
