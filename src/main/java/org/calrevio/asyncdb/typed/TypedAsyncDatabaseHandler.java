package org.calrevio.asyncdb.typed;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.AsynchronousDbOperation;
import org.calrevio.asyncdb.source.typed.TypedDatabaseSource;

/**
 * Runs query, insert, update, delete and arbitrary jobs through the helper's operation scheduling,
 * then reports each result on the main thread through the matching on...Complete hook. The
 * caller's token and cookie come back unchanged. The hooks do nothing unless a subclass overrides
 * them.
 */
public class TypedAsyncDatabaseHandler<E, CURSOR extends Cursor, INSERT_ID, DATABASE_ID> {

    /**
     * The {@link AsynchronousDbHelper} used to schedule the operations.
     */
    private final AsynchronousDbHelper<E, INSERT_ID> asynchronousDbHelper;
    protected final TypedDatabaseSource<INSERT_ID, DATABASE_ID, CURSOR> dataSource;

    /**
     * Static, so all instances share one handler bound to the main looper. Every completion is
     * posted here, so the hooks always run on the UI thread whatever thread ran the operation.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public TypedAsyncDatabaseHandler(AsynchronousDbHelper<E, INSERT_ID> asynchronousDbHelper,
            TypedDatabaseSource<INSERT_ID, DATABASE_ID, CURSOR> dataSource) {
        this.asynchronousDbHelper = asynchronousDbHelper;
        this.dataSource = dataSource;
    }

    /**
     * A null id is accepted and means the source's own database. Any other id must be the same
     * instance that dataSource.getDatabaseId() returns, because the check uses != and not
     * equals(). Otherwise IllegalArgumentException is thrown before anything is scheduled.
     */
    private void checkDatabaseId(DATABASE_ID databaseId) {
        if (databaseId != null && databaseId != dataSource.getDatabaseId()) {
            throw new IllegalArgumentException("wrong database id " + databaseId + " expected "
                    + dataSource.getDatabaseId() + " try startRunnable()");
        }
    }

    public AsynchronousDbHelper<E, INSERT_ID> getAsynchronousDbHelper() {
        return asynchronousDbHelper;
    }

    public TypedDatabaseSource<INSERT_ID, DATABASE_ID, CURSOR> getDataSource() {
        return dataSource;
    }

    public void startQuery(final int token, final Object cookie,
            final String[] projection, final String selection, final String[] selectionArgs, final String orderBy) {
        startQuery(token, cookie, projection, selection, selectionArgs, orderBy, null);
    }

    @Deprecated
    public void startQuery(final int token, final Object cookie, DATABASE_ID databaseId,
                           final String[] projection, final String selection, final String[] selectionArgs,
                           final String orderBy) {
        startQuery(token, cookie, databaseId, projection, selection, selectionArgs, orderBy, null);
    }

    /**
     * Passes the source's own id, so checkDatabaseId always accepts it.
     */
    public void startQuery(final int token, final Object cookie,
                           final String[] projection, final String selection, final String[] selectionArgs,
                           final String orderBy, final String limit) {
        startQuery(token, cookie, dataSource.getDatabaseId(), projection, selection, selectionArgs, orderBy, limit);
    }

    /**
     * Begin an asynchronous query with the specified arguments. When the query is completed
     * {@link #onQueryComplete(int, Object, Cursor)} is called with the supplied initial token and
     * cookie.
     *
     * @param token Initial token to {@link #onQueryComplete(int, Object, Cursor)}.
     * @param cookie Initial cookie to {@link #onQueryComplete(int, Object, Cursor)}.
     * @param projection The projection to pass to the query.
     * @param selection The selection to pass to the query.
     * @param selectionArgs The selection arguments to pass to the query.
     * @param orderBy How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER
     *            BY itself).
     * @param limit LIMIT BY clause
     */
    @Deprecated
    public void startQuery(final int token, final Object cookie, DATABASE_ID databaseId,
                           final String[] projection, final String selection, final String[] selectionArgs,
                           final String orderBy,
                           final String limit) {

        // Checked on the caller's thread, so a wrong id throws here and not inside the background
        // operation.
        checkDatabaseId(databaseId);

        asynchronousDbHelper.scheduleCustomOperation(new AsynchronousDbOperation() {
            @Override
            public void runInMemoryDbOperation(AsynchronousDbHelper<?, ?> asynchronousDbHelper) {
                Cursor cursor = null;
                try {
                    // Group-by and having are always null here. Any exception leaves cursor null,
                    // so a failed query reaches onQueryComplete as a null cursor and not as an
                    // exception.
                    cursor = dataSource.query(
                            projection, selection, selectionArgs, null, null, orderBy, limit);
                } catch (Exception e) {
                    // Suppress it
                }
                final Cursor finalCursor = cursor;
                // Posted even when the query failed. This class never closes the cursor; it is
                // handed to the hook as is.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unchecked cast from Cursor to CURSOR.
                        onQueryComplete(token, cookie, (CURSOR) finalCursor);
                    }
                });
            }
        });
    }

    /**
     * Called when an asynchronous query is completed.
     *
     * @param token the token to identify the query, passed in from
     *            {@link #startQuery}.
     * @param cookie the cookie object that's passed in from
     *            {@link #startQuery}.
     * @param cursor The cursor holding the results from the query.
     */
    protected void onQueryComplete(int token, Object cookie, CURSOR cursor) {
        // Empty
    }

    /**
     * Begin an asynchronous insert with the specified arguments. When the
     * insert is completed, {@link #onInsertComplete(int, Object, Object)}
     * is called with the supplied initial token and cookie.
     *
     * @param token Initial token to {@link #onInsertComplete(int, Object, Object)}
     * @param cookie Initial cookie to {@link #onInsertComplete(int, Object, Object)}
     * @param data item to insert
     */
    public void startInsert(final int token, final Object cookie, E data) {
        // Put the values to insert together
        final ContentValues insertValues = asynchronousDbHelper.getValuesFromData(data, false);
        // If getValuesFromData returns null, nothing is scheduled and onInsertComplete is never
        // called for this token. The flag is false here and true in startUpdate.
        if (insertValues != null) {
            asynchronousDbHelper.scheduleCustomOperation(new AsynchronousDbOperation() {
                @Override
                public void runInMemoryDbOperation(final AsynchronousDbHelper<?, ?> asynchronousDbHelper) {
                    // Perform the insert operation
                    INSERT_ID insertId = null;
                    try {
                        insertId = dataSource.insert(insertValues);
                    } catch (Exception e) {
                        // Suppress it
                    } finally {
                        // The purge is triggered only when the insert produced an id. An exception
                        // or a null id skips it.
                        if (insertId != null) {
                            // Qualified with the outer instance because this method's parameter
                            // has the same name as the field.
                            TypedAsyncDatabaseHandler.this.asynchronousDbHelper.triggerPurgeHandler();
                        }
                    }
                    final INSERT_ID finalInsertId = insertId;

                    // Call back handlers on onInsertComplete()
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // finalInsertId is null when the insert failed.
                            onInsertComplete(token, cookie, finalInsertId);
                        }
                    });
                }
            });
        }
    }

    /**
     * Called when an asynchronous insert is completed.
     *
     * @param token the token to identify the insert, passed in from
     *            {@link #startInsert}.
     * @param cookie the cookie object that's passed in from
     *            {@link #startInsert}.
     * @param insertId the insert ID or {@code null} if something went wrong
     */
    protected void onInsertComplete(int token, Object cookie, INSERT_ID insertId) {
        // Empty
    }

    /**
     * Begin an asynchronous update with the specified arguments. When the
     * update completed {@link #onUpdateComplete(int, Object, int)}
     * is called with the supplied initial token and cookie.
     *
     * @param token Initial token to {@link #onUpdateComplete(int, Object, int)}
     * @param cookie Initial cookie to {@link #onUpdateComplete(int, Object, int)}
     * @param data item to update
     * @param selection The WHERE filter to pass to the update. You're supposed to use
     *              bind arguments to have those values (i.e. "?"), and use them in the {@code selectionArgs} parameter
     * @param selectionArgs The values bound to the arguments of {@code selection}
     */
    public void startUpdate(int token, Object cookie, E data, String selection, final String[] selectionArgs) {
        // A null result means nothing is scheduled and onUpdateComplete is never called.
        final ContentValues updateValues = asynchronousDbHelper.getValuesFromData(data, true);
        if (updateValues != null) {
            asynchronousDbHelper.scheduleCustomOperation(new AsynchronousDbOperation() {
                @Override
                public void runInMemoryDbOperation(AsynchronousDbHelper<?, ?> asynchronousDbHelper) {

                    // Stays 0 if the update throws, so the callback sees a failure the same way as
                    // "no matching rows".
                    int finalUpdatedRows = 0;
                    try {
                        // Perform the update operation
                        finalUpdatedRows = dataSource.update(updateValues, selection, selectionArgs);
                    } catch (Exception ex) {
                        // Suppress it
                    }

                    // Call back handlers on onUpdateComplete()
                    final int finalReturnCode = finalUpdatedRows;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onUpdateComplete(token, cookie, finalReturnCode);
                        }
                    });
                }
            });
        }
    }

    /**
     * Called when an asynchronous update is completed.
     *
     * @param token the token to identify the update, passed in from
     *            {@link #startUpdate}.
     * @param cookie the cookie object that's passed in from
     *            {@link #startUpdate}.
     * @param result the number of affected rows
     */
    protected void onUpdateComplete(int token, Object cookie, int result) {
        // Empty
    }

    /**
     * Begin an asynchronous delete with the specified arguments. When the
     * delete completed {@link #onDeleteComplete(int, Object, int)}
     * is called with the supplied initial token and cookie.
     *
     * @param token Initial token to {@link #onDeleteComplete(int, Object, int)}
     * @param cookie Initial cookie to {@link #onDeleteComplete(int, Object, int)}
     * @param dataToDelete item to delete
     */
    public void startDelete(int token, Object cookie, E dataToDelete) {
        final E item = dataToDelete;
        asynchronousDbHelper.scheduleCustomOperation(new AsynchronousDbOperation() {
            @Override
            public void runInMemoryDbOperation(AsynchronousDbHelper<?, ?> asynchronousDbHelper) {

                // Perform the delete operation
                int finalDeleted = 0;
                try {
                    // Deletes through the helper's own data source rather than this handler's
                    // dataSource, and by item rather than by selection. The count stays 0 on
                    // exception.
                    finalDeleted = TypedAsyncDatabaseHandler.this.asynchronousDbHelper.getDataSource().delete(item);
                } catch (Exception e) {
                    // Suppress it
                }

                // Call back handlers on onDeleteComplete()
                final int finalReturnCode = finalDeleted;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        onDeleteComplete(token, cookie, finalReturnCode);
                    }
                });
            }
        });
    }

    /**
     * Called when an asynchronous delete is completed.
     *
     * @param token the token to identify the delete, passed in from
     *            {@link #startDelete}.
     * @param cookie the cookie object that's passed in from
     *            {@link #startDelete}.
     * @param result the number of affected rows
     */
    protected void onDeleteComplete(int token, Object cookie, int result) {
        // Empty
    }

    /**
     * Begin an asynchronous runnable in background thread and call back in
     * ui thread. When the job is completed
     * {@link #onRunnableCompleted(int, Object)} is called with the supplied
     * initial token and cookie.
     * 
     * @param token Initial token to {@link #onRunnableCompleted(int, Object)}
     * @param cookie Initial cookie to
     *            {@link #onRunnableCompleted(int, Object)}
     * @param job The runnable to run
     */
    public final void startRunnable(final int token, final Object cookie, final Runnable job) {
        asynchronousDbHelper.scheduleCustomOperation(new AsynchronousDbOperation() {

            @Override
            public void runInMemoryDbOperation(AsynchronousDbHelper<?, ?> asynchronousDbHelper) {

                // Not wrapped in try/catch. If job throws, onRunnableCompleted is not posted.
                job.run();

                // Call back handlers on onRunnableCompleted()
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRunnableCompleted(token, cookie);
                    }
                });
            }
        });
    }

    /**
     * Called when an asynchronous runnable is completed.
     * 
     * @param token the token to identify the runnable, passed in from
     *            {@link #startRunnable}.
     * @param cookie the cookie object that's passed in from
     *            {@link #startRunnable}.
     */
    protected void onRunnableCompleted(int token, Object cookie) {
        // Empty
    }
}
