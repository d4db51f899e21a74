package org.calrevio.asyncdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import org.calrevio.asyncdb.source.typed.TypedDatabaseSource;
import org.calrevio.asyncdb.typed.TypedAsyncDatabaseHandler;

/**
 * {@link TypedAsyncDatabaseHandler} on the source of a helper, with inserts of plain values and
 * updates and deletes by selection. Each result comes back on the UI thread through the matching
 * on...Complete hook, with the caller's token and cookie.
 */
public class AsyncDbHelperHandler<INSERT_ID> extends TypedAsyncDatabaseHandler<Object, Cursor, INSERT_ID, String> {

	/**
	 * One main-thread handler shared by all instances. Posting here makes every on...Complete hook
	 * run on the UI thread.
	 */
	private static final Handler resultHandler = new Handler(Looper.getMainLooper());

	private final AsynchronousDbHelper<?, INSERT_ID> helper;

	@SuppressWarnings({"unchecked", "rawtypes"})
	public AsyncDbHelperHandler(AsynchronousDbHelper<?, INSERT_ID> helper) {
		// Raw casts join the helper's item type to its source's typed view. They are unchecked at
		// runtime.
		super((AsynchronousDbHelper) helper, (TypedDatabaseSource<INSERT_ID, String, Cursor>) (TypedDatabaseSource) helper.getDataSource());
		this.helper = helper;
	}

	/**
	 * Inserts the values on the database thread, then calls {@link #onInsertComplete(int, Object, Object)}
	 * with the new id, or null if the insert failed.
	 */
	public void startInsert(final int token, final Object cookie, final ContentValues values) {
		// Queued on the helper's database thread behind every earlier operation, so the insert
		// sees their writes.
		helper.scheduleCustomOperation(new AsynchronousDbOperation() {
			@Override
			public void runInMemoryDbOperation(AsynchronousDbHelper<?, ?> db) {
				INSERT_ID insertId = null;
				try {
					// A failing insert is reported as a null id rather than thrown on the database
					// thread.
					insertId = dataSource.insert(values);
				} catch (RuntimeException e) {
					// reported as a null id
				}
				if (insertId != null) {
					// The purge handler and the listeners hear of it only when a row was inserted.
					helper.triggerPurgeHandler();
					helper.onDataSourceChanged();
				}
				final INSERT_ID finalInsertId = insertId;
				// Posted on failure too, so each startInsert gets exactly one completion.
				resultHandler.post(new Runnable() {
					@Override
					public void run() {
						onInsertComplete(token, cookie, finalInsertId);
					}
				});
			}
		});
	}

	/**
	 * Writes the values in the selected rows on the database thread, then calls
	 * {@link #onUpdateComplete(int, Object, int)} with the number of rows changed.
	 */
	public void startUpdate(final int token, final Object cookie, final ContentValues values, final String selection, final String[] selectionArgs) {
		// Queued behind every earlier operation on the database thread.
		helper.scheduleCustomOperation(new AsynchronousDbOperation() {
			@Override
			public void runInMemoryDbOperation(AsynchronousDbHelper<?, ?> db) {
				int updated = 0;
				try {
					updated = dataSource.update(values, selection, selectionArgs);
				} catch (RuntimeException e) {
					// reported as no row changed
				}
				// Listeners are told only when at least one row changed.
				if (updated != 0)
					helper.onDataSourceChanged();
				final int result = updated;
				// Posted even when nothing changed, so each startUpdate gets one completion.
				resultHandler.post(new Runnable() {
					@Override
					public void run() {
						onUpdateComplete(token, cookie, result);
					}
				});
			}
		});
	}

	/**
	 * Deletes the selected rows on the database thread, then calls
	 * {@link #onDeleteComplete(int, Object, int)} with the number of rows deleted.
	 */
	public void startDelete(final int token, final Object cookie, final String selection, final String[] selectionArgs) {
		helper.scheduleCustomOperation(new AsynchronousDbOperation() {
			@Override
			public void runInMemoryDbOperation(AsynchronousDbHelper<?, ?> db) {
				int deleted = 0;
				try {
					deleted = dataSource.delete(selection, selectionArgs);
				} catch (RuntimeException e) {
					// reported as no row deleted
				}
				// Listeners are told only when at least one row was deleted.
				if (deleted != 0)
					helper.onDataSourceChanged();
				final int result = deleted;
				// Posted even when nothing was deleted, so each startDelete gets one completion.
				resultHandler.post(new Runnable() {
					@Override
					public void run() {
						onDeleteComplete(token, cookie, result);
					}
				});
			}
		});
	}
}
