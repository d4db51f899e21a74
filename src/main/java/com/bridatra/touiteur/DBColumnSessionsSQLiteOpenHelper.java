/*
 * Opens and creates the column-session SQLite database, which holds one session table keyed by
 * ID_COLUMN with a required text COLBLOB per row. A single helper is kept in a static field and
 * built from the application context, and the content provider obtains it through getInstance.
 * Creation, open and upgrade all pass through to a callbacks object, which is called before and
 * after the schema statements run.
 */
package com.bridatra.touiteur;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBColumnSessionsSQLiteOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = DBColumnSessionsSQLiteOpenHelper.class.getSimpleName();

	public static final String DATABASE_FILE_NAME = "columnSession2.sqlite";
	/**
	 * Because COLBLOB is NOT NULL, every insert must supply a value for it.
	 */
	public static final String SQL_CREATE_TABLE_SESSION = "CREATE TABLE IF NOT EXISTS session ( ID_COLUMN INTEGER PRIMARY KEY, COLBLOB TEXT NOT NULL , CONSTRAINT unique_name UNIQUE (ID_COLUMN) ON CONFLICT REPLACE );";
	public static final String SQL_CREATE_INDEX_SESSION_KEYS = "CREATE INDEX IF NOT EXISTS IDX_SESSION_KEYS ON session ( ID_COLUMN );";
	public static final String SQL_CREATE_INDEX_SESSION_ID_COLUMN = "CREATE INDEX IF NOT EXISTS IDX_SESSION_ID_COLUMN  ON session ( ID_COLUMN );";

	private final Context context;
	private final DBColumnSessionsSQLiteOpenHelperCallbacks callbacks;

	private static DBColumnSessionsSQLiteOpenHelper instance;

	/**
	 * Once the instance exists, later calls return it whatever context they pass.
	 */
	public static DBColumnSessionsSQLiteOpenHelper getInstance(Context context) {
		// Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.
		if (instance == null) {
			instance = createInstance(context.getApplicationContext());
		}
		return instance;
	}

	private static DBColumnSessionsSQLiteOpenHelper createInstance(Context context) {
		return newHelper(context);
	}

	@TargetApi(11)
	private static DBColumnSessionsSQLiteOpenHelper newHelper(Context context) {
		// Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade, which here only
		// forwards to the callbacks.
		return new DBColumnSessionsSQLiteOpenHelper(context, DATABASE_FILE_NAME, null, 1, new DefaultDatabaseErrorHandler());
	}

	@TargetApi(11)
	private DBColumnSessionsSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
		this.context = context;
		callbacks = new DBColumnSessionsSQLiteOpenHelperCallbacks();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		callbacks.onPreCreate(context, db);
		// Both statements use IF NOT EXISTS, so running them against a database that already has
		// the table and index does not fail.
		db.execSQL(SQL_CREATE_TABLE_SESSION);
		db.execSQL(SQL_CREATE_INDEX_SESSION_ID_COLUMN );
		
		callbacks.onPostCreate(context, db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// The superclass's open handling runs before the callbacks see the database.
		super.onOpen(db);
		callbacks.onOpen(context, db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		callbacks.onUpgrade(context, db, oldVersion, newVersion);
	}
}
