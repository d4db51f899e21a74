/*
 * Counts the writable database handles this SQLiteOpenHelper hands out and logs that count: each
 * getWritableDatabase call raises a shared static counter and each close lowers it, and both log
 * the new total at verbose level. Subclasses supply the schema callbacks.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class LoggingDbHelper extends SQLiteOpenHelper {

	public LoggingDbHelper(Context context, String databaseName) {
		// No cursor factory is passed, and the schema version is fixed at 26 for every subclass.
		super(context, databaseName, null, 26);
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		// The counter goes up only after the superclass call returns, so a failed open is not
		// counted.
		WritableLinkLog.writableLinks++;
		WritableLinkLog.log("xxx "+db.hashCode());
		return db;
	}

	@Override
	public synchronized void close() {
		// close lowers the counter on every call, even when no writable database was opened.
		WritableLinkLog.writableLinks--;
		WritableLinkLog.log("xxx");
		super.close();
	}

	public static final class WritableLinkLog {
		static int writableLinks;

		public static void log(String message) {
			Log.v(SQLiteOpenHelper.class.getSimpleName()+"WithLog", message+"\nwritable links= "+writableLinks);
		}
	}
}
