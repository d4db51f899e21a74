package com.bridatra.touiteur.database;

import android.content.ContentValues;

public interface KeyValueMapper<KEY, VALUE, CURSOR extends ColumnCachingCursor> {

	public VALUE readValue(CURSOR cursor);

	public KEY readKey(CURSOR cursor);

	/**
	 * excludeId says whether the key's id column should be left out of the values.
	 */
	public ContentValues toValues(KEY key, VALUE value, boolean excludeId);

}
