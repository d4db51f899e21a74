/*
 * Loads a touit list from a database cursor supplied by a TouitDbAccessor and keeps it in step
 * with that database. onCreateLoader has the accessor bind a CursorTouitLoader to the subclass
 * types, the viewer and the sort order. Each delivered cursor is wrapped in a LoadedTouitsCursor
 * builder, given the touit pool and the accessor, and installed through useNewResult. Two
 * observers watch the cursors, and database listener callbacks trigger full reloads. A loader
 * created before setDbSource is left unbound.
 */
package com.bridatra.socialapi;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcel;

import androidx.loader.content.Loader;

/**
 * This class is used for extending localized touit loaders.<br/>
 * It provide loading/monitoring of the DB for presence of touits<br/>
 * It provide reading the database and loading the touit instances
 *
 * @param <N> the Class of the Network
 */
public abstract class TouitListFromTouitDB<N> extends TouitListThreaded<Cursor, Void, N> implements TouitDbAccessor.DbListener {

	/**
	 * Registered only on a cursor held back while delivery is not allowed. Any change or
	 * invalidation drops that held cursor, so stale data is not delivered later.
	 */
	private final DataSetObserver mPendingCursorObserver = new DataSetObserver() {

		@Override
		public void onInvalidated() {
			discardPendingResult();
		}

		@Override
		public void onChanged() {
			discardPendingResult();
		}

		public String toString() {
			return "pendingObserver:" + TouitListFromTouitDB.this.toString();
		}
	};

	/**
	 * Registered on each delivered cursor, where any change clears the shown data. useNewResult
	 * unregisters it once another cursor replaces that one.
	 */
	private final DataSetObserver mCurrentCursorObserver = new DataSetObserver() {

		@Override
		public void onInvalidated() {
			resetData();
		}

		@Override
		public void onChanged() {
			resetData();
		}

		public String toString() {
			return "currentObserver:" + TouitListFromTouitDB.this.toString();
		}
	};

	private Account<N> forUser;
	/**
	 * Filled during field initialization, before the subclass constructor body runs, so
	 * createTouitPool cannot rely on subclass fields being set.
	 */
	private final TouitBuilderFactory<N> mTouitPools = createTouitPool();

	private TouitDbAccessor<N> mDB;

	public TouitListFromTouitDB(Parcel p) {
		super(p);

		// The viewer is parceled as its User and mapped back to an account through the account
		// provider; it stays null when no user was written.
		final User user = p.readParcelable(getClass().getClassLoader());
		if (user != null)
			this.forUser = SocialApi.getAccountProvider().getAccountByUser(user);
	}

	public TouitListFromTouitDB(SortOrder order, boolean useThread) {
		// With a thread, results wait as pending until setCanDeliver allows them; otherwise each
		// result is delivered as soon as it arrives.
		super(order, null, useThread ? WaitType.DELIVER : WaitType.NO_WAIT);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeParcelable(forUser == null ? null : forUser.getUser(), 0);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    CursorTouitLoader loader = new CursorTouitLoader();
	    if (mDB != null) {
	        mDB.bindLoader(loader, getTypes(), forUser, this.mSortOrder, false, null);
	    }
	    return loader;
	}

	@Override
	protected void builderPostCreate(LoadedTouits.Builder<?, N> builder, Void config) {
		super.builderPostCreate(builder, config);
		// Only a cursor-backed builder gets the pool and accessor, and it must already hold its
		// cursor or IllegalBuilderException is thrown.
		LoadedTouitsCursor.Builder cursorBuilder = builder.findLoadedTouitsBuilderByClass(LoadedTouitsCursor.Builder.class);
		if (cursorBuilder!=null) {
			if (cursorBuilder.cursor == null)
				throw new IllegalBuilderException();
			if (mTouitPools == null)
				throw new NullPointerException();
			cursorBuilder.context = mTouitPools;
			if (mDB == null)
				throw new NullPointerException();
			cursorBuilder.source = mDB;
		}
	}

    /**
     * Switching accessors removes the listener from the old one and drops any pending cursor, then
     * listens on the new one. Passing the same accessor does nothing.
     */
    public void setDbSource(TouitDbAccessor<N> db) {
        if (mDB != db) {
            release();
            mDB = db;
            acquire();
        }
    }

	protected TouitDbAccessor<N> getDBSource() {
	    return mDB;
	}

    protected abstract int[] getTypes();

    protected abstract TouitBuilderFactory<N> createTouitPool();

	public void acquire() {
	    if (mDB != null) {
	        mDB.addListener(this);
	    }
	}

	public void release() {
	    if (mDB != null) {
	        mDB.removeListener(this);
	    }
	    discardPendingResult();
	}

	@Override
	protected void onKeepPendingResult(Cursor result) {
		super.onKeepPendingResult(result);
		if (result != null)
			result.registerDataSetObserver(mPendingCursorObserver);
	}

	@Override
	protected void onDiscardPendingResult(Cursor result) {
		if (result != null)
			result.unregisterDataSetObserver(mPendingCursorObserver);
		super.onDiscardPendingResult(result);
	}

	@Override
	protected void onDeliverResult(Cursor result) {
		try {
			// The framework throws IllegalStateException when this observer is already registered
			// on the cursor; that is logged and delivery still goes on.
			result.registerDataSetObserver(mCurrentCursorObserver);
		} catch (IllegalStateException e) {
			AppLogger.logger.i("PlumeSocial", "bad registration of "+mCurrentCursorObserver+" on "+result, e);
		}

		LoadedTouits.Builder<?, N> builder = new LoadedTouitsCursor.Builder<>(mSortOrder, result);
		builder = createTouitBuilder(builder);
		builderPostCreate(builder, null);
		// A cursor holds every matching touit, so no further page is offered.
		builder.setHasMore(false);
		useNewResult(builder, false, true);
	}

	@Override
	protected boolean onRefreshData() {
		// we don't support force refresh
		return false;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		resetData();
	}

	@Override
	void useNewResult(LoadedTouits.Builder<?, N> builder, boolean forceUnique, boolean forceFilterDuplicate) {

		// The cursor in use is compared before and after the swap. Its observer is unregistered
		// only when the cursor actually changed, so redelivering the same cursor keeps it watched.
		LoadedTouitsCursor old = getLoadedTouitsWithType(LoadedTouitsCursor.class);
		super.useNewResult(builder, forceUnique, forceFilterDuplicate);
		LoadedTouitsCursor latest = getLoadedTouitsWithType(LoadedTouitsCursor.class);

		if (old!=null && (latest==null || old.cursor != latest.cursor)) {
			try {
				old.cursor.unregisterDataSetObserver(mCurrentCursorObserver);
			} catch (IllegalStateException e) {
				AppLogger.logger.i("PlumeSocial", "bad registration prev:"+old+" pending:"+latest, e);
			}
		}
	}

	@Override
	public void onDbTouitDataChanged() {
		reloadFromScratch();
	}

	@Override
	public void onDbTouitRemoved(TouitId touitId) {
		// Reloads only when the removed touit sits at an exact position in the current list;
		// removals of touits not shown are ignored.
		if (getLoadedTouits().isTouitPositionRestorable(touitId)
				&& getLoadedTouits().getTouitIndex(touitId, ExactPositionStrategy.INSTANCE, null)!=-1)
			reloadFromScratch();
	}

	public void setViewer(Account<N> account) {
		// Reloads only when the viewer really changes, judged by equals, so an equal account keeps
		// the current list.
		if ((account==null && forUser!=null) || (account!=null && !account.equals(forUser))) {
			forUser = account;
			this.reloadFromScratch();
		}
	}

	public final Account<N> getViewer() {
		return forUser;
	}
}
