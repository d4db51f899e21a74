/*
 * Keeps items of type E in one SQLite table and serves them through the DataSource and
 * TypedDatabaseSource interfaces. Raw queries, inserts, updates and deletes go straight to the
 * helper's readable or writable database. The item-level update and delete first turn the item
 * into a where clause and its arguments through the element handler. queryAllItems walks the whole
 * table and converts each row with the handler, passing good items to the callback. It collects
 * rows that fail conversion and deletes them only after the cursor is closed, so the table is not
 * changed while the cursor walks it.
 */
package org.calrevio.asyncdb.source.typed;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.InvalidEntry;
import org.calrevio.asyncdb.source.BatchReadingCallback;
import org.calrevio.asyncdb.source.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Items stored one a row in a table of an SQLite database, read through cursors wrapped by
 * {@link #wrapCursor(Cursor)}.
 *
 * @param <E> the items stored
 * @param <CURSOR> the wrapped cursor type
 */
public abstract class TypedSqliteDataSource<E, CURSOR extends Cursor> implements DataSource<E, Long>, TypedDatabaseSource<Long, String, CURSOR> {

	/**
	 * Left protected so subclasses can reach it; this class stores it but never reads it.
	 */
	protected final Context context;
	private final SQLiteOpenHelper db;
	private final String tableName;
	/**
	 * Only reported by getDatabaseId and toString; queries always go through the helper, not
	 * through this name.
	 */
	private final String databaseName;
	/**
	 * Turns items into a where clause with arguments that select their row, and turns cursor rows
	 * back into items.
	 */
	private final TypedDatabaseElementHandler<E> elementHandler;

	/**
	 * The database id comes from SQLiteOpenHelper.getDatabaseName(), which exists from API 14 on,
	 * hence the target annotation.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public TypedSqliteDataSource(Context context, SQLiteOpenHelper db, String tableName, TypedDatabaseElementHandler<E> elementHandler) {
		this(context, db, tableName, db.getDatabaseName(), elementHandler);
	}

	public TypedSqliteDataSource(Context context, SQLiteOpenHelper db, String tableName, String databaseName, TypedDatabaseElementHandler<E> elementHandler) {
		// Fails at construction, naming the table, instead of failing later at the first query or
		// item lookup.
		if (db == null) throw new NullPointerException("no SQLiteOpenHelper for " + tableName);
		if (elementHandler == null) throw new NullPointerException("no element handler for " + tableName);
		this.context = context;
		this.db = db;
		this.tableName = tableName;
		this.databaseName = databaseName;
		this.elementHandler = elementHandler;
	}

	/**
	 * Wraps the raw cursors of the table in the cursor type of this source.
	 */
	public abstract Cursor wrapCursor(Cursor cursor);

	public String getTableName() {
		return tableName;
	}

	@Override
	public String getDatabaseId() {
		return databaseName;
	}

	/**
	 * wrapCursor is declared to return a plain Cursor, so the cast is unchecked: a subclass
	 * returning another type only fails with a ClassCastException where the caller uses the result
	 * as CURSOR.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public CURSOR query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		Cursor cursor = db.getReadableDatabase().query(tableName, projection, selection, selectionArgs, groupBy, having, orderBy, limit);
		return (CURSOR) wrapCursor(cursor);
	}

	@Override
	public Long insert(ContentValues values) throws RuntimeException {
		long id = db.getWritableDatabase().insertOrThrow(tableName, null, values);
		// SQLite reports a failed insert as row id -1; that becomes null so callers get no id
		// rather than a bogus one.
		return id == -1 ? null : id;
	}

	@Override
	public int update(ContentValues updateValues, String where, String[] selectionArgs) {
		return db.getWritableDatabase().update(tableName, updateValues, where, selectionArgs);
	}

	@Override
	public boolean update(E itemToUpdate, ContentValues updateValues) {
		// True when at least one row matched the item's clause; an item with no stored row gives
		// false.
		return update(updateValues, elementHandler.getItemSelectClause(itemToUpdate), elementHandler.getItemSelectArgs(itemToUpdate)) != 0;
	}

	@Override
	public int delete(String selection, String[] selectionArgs) {
		return db.getWritableDatabase().delete(tableName, selection, selectionArgs);
	}

	@Override
	public int delete(E itemToDelete) {
		return delete(elementHandler.getItemSelectClause(itemToDelete), elementHandler.getItemSelectArgs(itemToDelete));
	}

	/**
	 * Deletes the row selected by the handler's clause for no item and the entry's arguments.
	 */
	@Override
	public boolean deleteInvalidEntry(InvalidEntry invalidEntry) {
		// A null item asks the handler for its generic clause; the arguments come from the invalid
		// entry, because no item could be built from that row.
		String clause = elementHandler.getItemSelectClause(null);
		if (TextUtils.isEmpty(clause))
			return false; // an empty clause would select every row
		return delete(clause, invalidEntry.getSelectArgs()) != 0;
	}

	@Override
	public int clearAllData() {
		// "1" makes SQLite report the number of rows deleted
		return delete("1", null);
	}

	@Override
	public void queryAllItems(BatchReadingCallback<E> readCallback) {
		List<InvalidEntry> invalidEntries = null;
		// All nulls: every column of every row, in no particular order.
		Cursor cursor = query(null, null, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				try {
					readCallback.addItemInMemory(elementHandler.cursorToItem(cursor));
				} catch (InvalidDbEntry e) {
					// The list is only allocated once the first bad row turns up, so a clean table
					// costs no allocation.
					if (invalidEntries == null) invalidEntries = new ArrayList<InvalidEntry>();
					invalidEntries.add(e.getInvalidEntry());
				}
			}
		} finally {
			cursor.close();
		}
		// Each failed row is deleted one at a time, and the result of each delete is ignored.
		if (invalidEntries != null) {
			for (InvalidEntry invalidEntry : invalidEntries)
				deleteInvalidEntry(invalidEntry);
		}
	}

	@Override
	public String toString() {
		// For example, database "app.db" and table "items" give
		// TypedSqliteDataSource{app.db:items}.
		return "TypedSqliteDataSource{" + databaseName + ':' + tableName + '}';
	}
}
