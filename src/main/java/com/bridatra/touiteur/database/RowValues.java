/*
 * Base for row builders; getValues returns the shared ContentValues without copying it.
 */
package com.bridatra.touiteur.database;

import android.content.ContentValues;

public abstract class RowValues {

	protected ContentValues values = new ContentValues();

	public final ContentValues getValues() {
		return values;
	}
	
}
