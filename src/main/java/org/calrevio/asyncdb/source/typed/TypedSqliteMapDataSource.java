package org.calrevio.asyncdb.source.typed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.MapEntry;

/**
 * Keys and values stored one pair a row in a table of an SQLite database, read through cursors
 * wrapped by {@link #wrapCursor(Cursor)}. A row is selected by its key.
 */
public abstract class TypedSqliteMapDataSource<K, V, CURSOR extends Cursor> extends TypedSqliteDataSource<MapEntry<K, V>, CURSOR> {

	public TypedSqliteMapDataSource(Context context, SQLiteOpenHelper db, String tableName, String databaseName,
			final TypedMapDatabaseElementHandler<K, V> elementHandler) {
		super(context, db, tableName, databaseName, new TypedDatabaseElementHandler<MapEntry<K, V>>() {
			@Override
			public String getItemSelectClause(MapEntry<K, V> item) {
				// A null item asks for the clause alone, as deleteInvalidEntry does.
				return elementHandler.getKeySelectClause(item == null ? null : item.getKey());
			}

			@Override
			public String[] getItemSelectArgs(MapEntry<K, V> item) {
				// Only the key selects the row, so an update finds it whatever value it held.
				return elementHandler.getKeySelectArgs(item.getKey());
			}

			@Override
			public MapEntry<K, V> cursorToItem(Cursor cursor) throws InvalidDbEntry {
				// The key is read before the value; an unreadable key throws before the value is
				// read.
				return new MapEntry<K, V>(elementHandler.cursorToKey(cursor), elementHandler.cursorToValue(cursor));
			}
		});
	}
}
