/*
 * Converts a cursor row into a model, and a model into column values for writes.
 */
package com.bridatra.touiteur.database;

import android.content.ContentValues;

public interface ItemMapper<MODEL extends Model, CURSOR extends ColumnCachingCursor> {

	public MODEL fromCursor(CURSOR cursor);

	public ContentValues toValues(MODEL model, boolean forUpdate);

}
