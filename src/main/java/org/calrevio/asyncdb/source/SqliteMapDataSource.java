/*
 * Stores key/value pairs as rows of an SQLite table through the typed map source, using plain
 * Cursors: the constructor adapts a Cursor-based handler to the typed handler interface, and
 * wrapCursor hands each query cursor on unchanged.
 */
package org.calrevio.asyncdb.source;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.typed.TypedMapDatabaseElementHandler;
import org.calrevio.asyncdb.source.typed.TypedSqliteMapDataSource;

/**
 * Keys and values stored one pair a row in a table of an SQLite database.
 */
public class SqliteMapDataSource<K, V> extends TypedSqliteMapDataSource<K, V, Cursor> {

	public SqliteMapDataSource(Context context, SQLiteOpenHelper db, String tableName, String databaseName,
			final MapDatabaseElementHandler<K, V> elementHandler) {
		// The typed handler receives cursors as Object, so each method casts back to Cursor before
		// forwarding; the cast holds because wrapCursor returns the very Cursor it was given.
		super(context, db, tableName, databaseName, new TypedMapDatabaseElementHandler<K, V>() {
			@Override
			public String getKeySelectClause(K key) {
				return elementHandler.getKeySelectClause(key);
			}

			@Override
			public String[] getKeySelectArgs(K key) {
				return elementHandler.getKeySelectArgs(key);
			}

			@Override
			public K cursorToKey(Object cursor) throws InvalidDbEntry {
				return elementHandler.cursorToKey((Cursor) cursor);
			}

			@Override
			public V cursorToValue(Object cursor) {
				return elementHandler.cursorToValue((Cursor) cursor);
			}
		});
	}

	/**
	 * No wrapping, so the handler reads the rows straight from the query cursor.
	 */
	@Override
	public Cursor wrapCursor(Cursor cursor) {
		return cursor;
	}
}
