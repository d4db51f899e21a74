package org.calrevio.asyncdb.source.typed;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A database table read and written with plain selections.
 *
 * @param <INSERT_ID> what an insert gives back
 * @param <DATABASE_ID> what tells the database apart from others
 * @param <CURSOR> the cursor type queries give back
 */
public interface TypedDatabaseSource<INSERT_ID, DATABASE_ID, CURSOR extends Cursor> {

	/**
	 * Arguments as SQLiteDatabase.query takes them; a null leaves that part out.
	 */
	CURSOR query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit);

	/**
	 * @return the id of the new row, or null if nothing was inserted
	 */
	INSERT_ID insert(ContentValues values) throws RuntimeException;

	/**
	 * @return the number of rows changed
	 */
	int update(ContentValues updateValues, String where, String[] selectionArgs);

	/**
	 * @return the number of rows deleted
	 */
	int delete(String selection, String[] selectionArgs);

	/**
	 * Tells databases apart; the SQLite sources give their database name.
	 */
	DATABASE_ID getDatabaseId();
}
