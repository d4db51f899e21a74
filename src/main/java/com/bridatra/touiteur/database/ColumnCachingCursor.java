/*
 * Wraps a Cursor so columns can be read by name: each name's index is looked up once and then
 * reused from a cache. The typed getters return null for SQL NULL instead of a primitive default.
 */
package com.bridatra.touiteur.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;

public abstract class ColumnCachingCursor extends CursorWrapper {

	private final HashMap<String, Integer> columnIndexCache;

	public ColumnCachingCursor(Cursor mCursor) {
		super(mCursor);
		// Sized so every column fits without a rehash. For example, 9 columns gives a capacity of
		// 12, which HashMap rounds to 16 buckets, and with a 0.75 load factor that holds 12
		// entries before growing.
		columnIndexCache = new HashMap<String, Integer>(mCursor.getColumnCount() * 4 / 3, 0.75f);
	}

	/** cache the column ids value to speed up search */
	private int getCachedColumnIndex(String columnName) {
		Integer columnIndex = columnIndexCache.get(columnName);
		if (columnIndex == null) {
			// A name the cursor lacks throws IllegalArgumentException here, and nothing is cached
			// for it.
			columnIndex = getColumnIndexOrThrow(columnName);
			columnIndexCache.put(columnName, columnIndex);
		}
		return columnIndex;
    }

	public final String getStringValue(String columnName) {
		int indexOfColumn = getCachedColumnIndex(columnName);
		return isNull(indexOfColumn) ? null : getString(indexOfColumn);
	}

	public final Integer getIntegerValue(String columnName) {
		int indexOfColumn = getCachedColumnIndex(columnName);
		return isNull(indexOfColumn) ? null : getInt(indexOfColumn);
	}

	public final Long getLongValue(String columnName) {
		int indexOfColumn = getCachedColumnIndex(columnName);
		return isNull(indexOfColumn) ? null : getLong(indexOfColumn);
	}
}
