/*
 * Key-value table source that hands its MapHandler to the library's typed map data source. The
 * handler reads keys and values from rows and builds per-key selections. The handler is also kept
 * in a field here.
 */
package com.bridatra.touiteur.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import org.calrevio.asyncdb.source.typed.TypedSqliteMapDataSource;

public abstract class MapDataSource<
		KEY,
		VALUE,
		CURSOR extends ColumnCachingCursor,
		SELECTION extends IdListBase<SELECTION>>
		extends TypedSqliteMapDataSource<KEY, VALUE, CURSOR> {

	@SuppressWarnings("UnusedDeclaration")
	private final MapHandler<KEY, VALUE, CURSOR, SELECTION> mapHandler;

	public MapDataSource(Context context, SQLiteOpenHelper helper, String table, String tableId, MapHandler<KEY, VALUE, CURSOR, SELECTION> mapHandler) {
		super(context, helper, table, tableId, mapHandler);
		this.mapHandler = mapHandler;
	}

}
