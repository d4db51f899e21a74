package org.calrevio.asyncdb.source;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import org.calrevio.asyncdb.source.typed.TypedSqliteDataSource;

/**
 * Items stored one a row in a table of an SQLite database.
 */
public class SqliteDataSource<E> extends TypedSqliteDataSource<E, Cursor> {

	public SqliteDataSource(Context context, SQLiteOpenHelper db, String tableName, String databaseName,
			DatabaseElementHandler<E> elementHandler) {
		super(context, db, tableName, databaseName, elementHandler);
	}

	@Override
	public Cursor wrapCursor(Cursor cursor) {
		// Plain cursors need no wrapping, so the raw one is given back.
		return cursor;
	}
}
