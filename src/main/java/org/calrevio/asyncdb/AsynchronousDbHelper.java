package org.calrevio.asyncdb;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import org.calrevio.asyncdb.adapter.UIHandler;
import org.calrevio.asyncdb.purge.PurgeHandler;
import org.calrevio.asyncdb.source.DataSource;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reads and writes the items of a {@link DataSource} on a thread of its own, in the order they are
 * scheduled. Right after construction that thread runs {@link #preloadInit(Object)}, then the
 * loading between {@link #startLoadingInMemory()} and {@link #finishLoadingInMemory()}, holding
 * {@link #mDataLock}. The listeners are told on the UI thread once the data is loaded and when it
 * changes.
 *
 * @param <E> the items stored
 * @param <INSERT_ID> what an insert in the source gives back
 */
public abstract class AsynchronousDbHelper<E, INSERT_ID> {

	/**
	 * Shared by every helper. It posts listener calls to the UI thread.
	 */
	private static final UIHandler uiHandler = new UIHandler();

	/**
	 * Held while reading or changing the data; held by the database thread during the loading.
	 */
	protected final ReentrantLock mDataLock = new ReentrantLock();

	protected final String name;
	protected final Logger logger;

	private final DataSource<E, INSERT_ID> dataSource;
	private final HandlerThread dbThread;
	private final Handler dbHandler;
	private final CopyOnWriteArrayList<InMemoryDbListener<E>> listeners = new CopyOnWriteArrayList<InMemoryDbListener<E>>();
	private final Object loadedLock = new Object();
	/**
	 * Only ever goes from false to true, inside markDataLoaded under loadedLock. It is volatile so
	 * checks without the lock see it.
	 */
	private volatile boolean dataLoaded;
	private volatile AsynchronousDbErrorHandler<E> errorHandler;
	private volatile PurgeHandler purgeHandler;
	/**
	 * Nesting depth of pushModifyingTransaction. Notices are held while it is above 0.
	 */
	private final AtomicInteger modifyingTransactionLevel = new AtomicInteger();
	private volatile boolean changedInTransaction;
	/**
	 * Set while a notice is queued, so a burst of changes posts a single runnable.
	 */
	private volatile boolean notifyPosted;

	/**
	 * Passes no object to {@link #preloadInit(Object)}.
	 */
	protected AsynchronousDbHelper(DataSource<E, INSERT_ID> db, String name, Logger logger) {
		this(db, name, logger, null);
	}

	/**
	 * @param initCookie handed to {@link #preloadInit(Object)} on the database thread
	 */
	protected AsynchronousDbHelper(DataSource<E, INSERT_ID> db, String name, Logger logger, final Object initCookie) {
		// Checked before the thread starts, so a missing source fails in the constructor.
		if (db == null) throw new NullPointerException("no data source for " + name);
		this.dataSource = db;
		this.name = name;
		this.logger = logger;
		// Called from this constructor before subclass fields are assigned, so an override must
		// not rely on them.
		prepareStorage();

		dbThread = new HandlerThread("AsyncDB-" + name, Process.THREAD_PRIORITY_BACKGROUND);
		dbThread.start();
		dbHandler = new Handler(dbThread.getLooper());
		// The load is the first message in the queue, so every operation scheduled later runs
		// after it.
		dbHandler.post(new Runnable() {
			@Override
			public void run() {
				loadData(initCookie);
			}
		});
	}

	/**
	 * Creates what keeps the data in memory, on the constructing thread before the database thread
	 * starts.
	 */
	void prepareStorage() {
	}

	private void loadData(Object initCookie) {
		try {
			// A helper built by the static initializer of its class is only complete once that
			// initializer ends: initializing the class here waits for it.
			Class.forName(getClass().getName(), true, getClass().getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			// the static initializer failed; the data is still loaded for whoever holds this helper
		}
		try {
			// A failing preloadInit is logged, and the load still goes on.
			preloadInit(initCookie);
		} catch (RuntimeException e) {
			logError("preloadInit failed", e);
		}
		// Held through the load and finishLoadingInMemory, so code that takes mDataLock never sees
		// half-loaded data.
		mDataLock.lock();
		try {
			try {
				startLoadingInMemory();
				loadInMemory();
			} catch (SQLiteDatabaseCorruptException e) {
				logError("corrupted database", e);
				AsynchronousDbErrorHandler<E> handler = errorHandler;
				if (handler != null)
					handler.onCorruption(this);
			} catch (RuntimeException e) {
				logError("failed to load the data", e);
			}
			// Runs even when the load failed, so the data ends up marked loaded either way.
			finishLoadingInMemory();
		} finally {
			mDataLock.unlock();
			// Covers an override of finishLoadingInMemory that throws or never calls
			// markDataLoaded.
			if (!dataLoaded)
				markDataLoaded(); // so that nobody waits forever
		}
	}

	/**
	 * Runs first on the database thread, before the loading, without the data lock.
	 *
	 * @param cookie the object given to the constructor
	 */
	protected void preloadInit(Object cookie) {
	}

	/**
	 * Runs on the database thread, with the data lock held, before the data is read.
	 */
	protected void startLoadingInMemory() {
	}

	/**
	 * Reads the source between {@link #startLoadingInMemory()} and {@link #finishLoadingInMemory()};
	 * nothing is kept in memory here.
	 */
	void loadInMemory() {
	}

	/**
	 * Runs on the database thread, with the data lock held, once the data is read. Marks the data
	 * loaded, wakes whoever waits for it and tells the listeners.
	 */
	protected void finishLoadingInMemory() {
		markDataLoaded();
		if (logger != null) logger.d(name, "data loaded");
		notifyDataChanged();
	}

	private void markDataLoaded() {
		synchronized (loadedLock) {
			dataLoaded = true;
			loadedLock.notifyAll();
		}
	}

	public boolean isDataLoaded() {
		return dataLoaded;
	}

	/**
	 * Blocks until the data is loaded. Returns at once on the database thread itself, which could
	 * never finish the loading while waiting.
	 */
	public void waitForDataLoaded() {
		if (dataLoaded || Thread.currentThread() == dbThread)
			return;
		synchronized (loadedLock) {
			// The loop guards against spurious wakeups.
			while (!dataLoaded) {
				try {
					loadedLock.wait();
				} catch (InterruptedException e) {
					// The interrupt status is kept, and the caller returns before the data is
					// loaded.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public DataSource<E, INSERT_ID> getDataSource() {
		return dataSource;
	}

	/**
	 * @return the values to write for the item, or null to write nothing
	 * @param update true when the values replace those of a stored item
	 */
	public abstract ContentValues getValuesFromData(E data, boolean update) throws RuntimeException;

	public void setDbErrorHandler(AsynchronousDbErrorHandler<E> errorHandler) {
		this.errorHandler = errorHandler;
	}

	public void setPurgeHandler(PurgeHandler purgeHandler) {
		this.purgeHandler = purgeHandler;
	}

	/**
	 * Tells the purge handler, if any, that items were inserted; called on the database thread.
	 */
	public void triggerPurgeHandler() {
		PurgeHandler handler = purgeHandler;
		if (handler != null)
			handler.onElementsAdded(this);
	}

	/**
	 * A listener added after the loading hears of the loaded data on the UI thread.
	 */
	public void addListener(final InMemoryDbListener<E> listener) {
		// A listener already present is neither added twice nor told again.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			if (dataLoaded)
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// Skipped if the listener was removed before this runs.
						if (listeners.contains(listener))
							listener.onMemoryDbChanged(AsynchronousDbHelper.this);
					}
				});
		}
	}

	public void removeListener(InMemoryDbListener<E> listener) {
		listeners.remove(listener);
	}

	/**
	 * Changes made until the matching {@link #popModifyingTransaction()} tell the listeners once, at
	 * the end.
	 */
	protected void pushModifyingTransaction() {
		modifyingTransactionLevel.incrementAndGet();
	}

	protected void popModifyingTransaction() {
		// A pop without a matching push would go negative. The count is reset to 0 so later pushes
		// count from there.
		if (modifyingTransactionLevel.decrementAndGet() <= 0) {
			modifyingTransactionLevel.set(0);
			if (changedInTransaction) {
				// Cleared first. With the level back at 0, notifyDataChanged posts normally.
				changedInTransaction = false;
				notifyDataChanged();
			}
		}
	}

	/**
	 * Tells the listeners on the UI thread that the data changed; changes made before the
	 * listeners run are told once.
	 */
	protected void notifyDataChanged() {
		// Inside a transaction the change is only remembered and reported at the final pop.
		if (modifyingTransactionLevel.get() > 0) {
			changedInTransaction = true;
			return;
		}
		// A notice already queued also covers this change, because listeners read the data when
		// they run.
		if (notifyPosted)
			return;
		notifyPosted = true;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Cleared before the listeners run, so a change made by a listener posts a fresh
				// notice.
				notifyPosted = false;
				for (InMemoryDbListener<E> listener : listeners)
					listener.onMemoryDbChanged(AsynchronousDbHelper.this);
			}
		});
	}

	/**
	 * Called on the database thread after the source was written.
	 */
	void onDataSourceChanged() {
	}

	public void scheduleCustomOperation(final AsynchronousDbOperation operation) {
		// Runs in posting order on the database thread, after the initial load.
		dbHandler.post(new Runnable() {
			@Override
			public void run() {
				operation.runInMemoryDbOperation(AsynchronousDbHelper.this);
			}
		});
	}

	private ContentValues valuesOf(E item, boolean update) {
		try {
			return getValuesFromData(item, update);
		} catch (RuntimeException e) {
			logError("no values for " + item, e);
			return null;
		}
	}

	/**
	 * Inserts the item in the source on the database thread.
	 */
	public void scheduleAddOperation(final E item) {
		// Values are taken on the calling thread when the add is scheduled. Later changes to the
		// item are not written.
		final ContentValues values = valuesOf(item, false);
		// With no values nothing is queued, and the error handler is not told.
		if (values == null)
			return;
		dbHandler.post(new Runnable() {
			@Override
			public void run() {
				if (insertValues(item, values)) {
					triggerPurgeHandler();
					onDataSourceChanged();
				}
			}
		});
	}

	/**
	 * Inserts the items in the source on the database thread, one after the other.
	 */
	public void scheduleAddOperation(Collection<E> items) {
		for (E item : items)
			scheduleAddOperation(item);
	}

	private boolean insertValues(E item, ContentValues values) {
		Throwable cause = null;
		try {
			// A null id also counts as failure. The error handler then gets a null cause.
			if (dataSource.insert(values) != null)
				return true;
		} catch (Throwable e) {
			cause = e;
		}
		logError("failed to add " + item, cause);
		AsynchronousDbErrorHandler<E> handler = errorHandler;
		if (handler != null)
			handler.onAddItemFailed(this, item, values, cause);
		return false;
	}

	/**
	 * Writes the current values of the stored item on the database thread.
	 */
	public void scheduleUpdateOperation(final E item) {
		final ContentValues values = valuesOf(item, true);
		if (values == null)
			return;
		dbHandler.post(new Runnable() {
			@Override
			public void run() {
				Throwable cause = null;
				try {
					// false means no row was written. This is reported as a failure with a null
					// cause.
					if (dataSource.update(item, values)) {
						onDataSourceChanged();
						return;
					}
				} catch (Throwable e) {
					cause = e;
				}
				logError("failed to update " + item, cause);
				AsynchronousDbErrorHandler<E> handler = errorHandler;
				if (handler != null)
					handler.onUpdateItemFailed(AsynchronousDbHelper.this, item, cause);
			}
		});
	}

	/**
	 * Writes the values of the replacement in the row of the original on the database thread.
	 */
	public void scheduleReplaceOperation(final E original, final E replacement) {
		// The replacement's values are written into the original's row.
		final ContentValues values = valuesOf(replacement, true);
		if (values == null)
			return;
		dbHandler.post(new Runnable() {
			@Override
			public void run() {
				Throwable cause = null;
				try {
					if (dataSource.update(original, values)) {
						onDataSourceChanged();
						return;
					}
				} catch (Throwable e) {
					cause = e;
				}
				logError("failed to replace " + original + " by " + replacement, cause);
				AsynchronousDbErrorHandler<E> handler = errorHandler;
				if (handler != null)
					handler.onReplaceItemFailed(AsynchronousDbHelper.this, original, replacement, cause);
			}
		});
	}

	/**
	 * Deletes the item from the source on the database thread.
	 */
	public void scheduleRemoveOperation(final E item) {
		dbHandler.post(new Runnable() {
			@Override
			public void run() {
				Throwable cause = null;
				try {
					// Deleting zero rows is reported as a failure too.
					if (dataSource.delete(item) != 0) {
						onDataSourceChanged();
						return;
					}
				} catch (Throwable e) {
					cause = e;
				}
				logError("failed to remove " + item, cause);
				AsynchronousDbErrorHandler<E> handler = errorHandler;
				if (handler != null)
					handler.onRemoveItemFailed(AsynchronousDbHelper.this, item, cause);
			}
		});
	}

	/**
	 * Deletes every item from the source on the database thread.
	 */
	public void scheduleClearOperation() {
		dbHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// A failing clear is only logged. The error handler has no method for it.
					dataSource.clearAllData();
					onDataSourceChanged();
				} catch (RuntimeException e) {
					logError("failed to clear the data", e);
				}
			}
		});
	}

	/**
	 * Writes the values in the stored row of the item, on the calling thread.
	 *
	 * @return true if the row was changed
	 */
	public boolean directUpdate(E item, ContentValues values) {
		// Runs at once, outside the queue. It does not wait for scheduled operations and tells no
		// listener.
		try {
			return dataSource.update(item, values);
		} catch (RuntimeException e) {
			logError("failed to update " + item, e);
			return false;
		}
	}

	private void logError(String msg, Throwable cause) {
		// With a null logger, errors are dropped silently.
		if (logger != null) {
			if (cause != null)
				logger.w(name, msg, cause);
			else
				logger.w(name, msg);
		}
	}

	@Override
	public String toString() {
		return "AsynchronousDbHelper{" + name + '}';
	}

	/**
	 * Runs queries and writes of this helper on its database thread and reports each result on
	 * the UI thread.
	 */
	public class AsyncHandler extends AsyncDbHelperHandler<INSERT_ID> {
		/**
		 * Bound to the enclosing helper, so its operations share that helper's database thread and
		 * ordering.
		 */
		public AsyncHandler() {
			super(AsynchronousDbHelper.this);
		}
	}
}
