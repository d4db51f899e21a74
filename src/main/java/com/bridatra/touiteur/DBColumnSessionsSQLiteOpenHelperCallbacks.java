/*
 * Hooks the database helper calls before and after schema creation, on each open and on upgrade;
 * every method body is empty, so they add no work.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBColumnSessionsSQLiteOpenHelperCallbacks {

	private static final String TAG = DBColumnSessionsSQLiteOpenHelperCallbacks.class.getSimpleName();

	public void onPreCreate(Context context, SQLiteDatabase db) {
	}

	public void onPostCreate(Context context, SQLiteDatabase db) {

	}

	public void onOpen(Context context, SQLiteDatabase db) {
	}

	public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
