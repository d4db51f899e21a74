/*
 * Opens and creates columnSession2.sqlite, which stores the column session, at schema version 1
 * with the platform's default error handler. One shared helper is built from the application
 * context on first request and returned afterwards. On creation it makes the session table, one
 * row per column position holding the serialized column as text, plus an index on the position.
 * Upgrades change nothing.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ColumnSessionOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = ColumnSessionOpenHelper.class.getSimpleName();

    private final Context context;
    private final SessionTag sessionTag;
    private static ColumnSessionOpenHelper instance = null;

    public static ColumnSessionOpenHelper getInstance(Context context)
    {
        // Only the first caller's context is used; later contexts are ignored once the helper
        // exists.
        if(instance == null)
        {
            context = context.getApplicationContext();
            instance = new ColumnSessionOpenHelper(context, "columnSession2.sqlite", new DefaultDatabaseErrorHandler());
        }

        return instance;
    }

    private ColumnSessionOpenHelper(final Context context, String name, DatabaseErrorHandler errorListener)
    {
        super(context, name, null, 1, errorListener);
        this.context = context;
        this.sessionTag = new SessionTag();
    }

    @Override
	public void onCreate(SQLiteDatabase db) {
	    // ID_COLUMN is the integer primary key, and ON CONFLICT REPLACE makes a write to an
	    // existing position overwrite that row.
	    db.execSQL("CREATE TABLE IF NOT EXISTS session ( ID_COLUMN INTEGER PRIMARY KEY, COLBLOB TEXT NOT NULL , CONSTRAINT unique_name UNIQUE (ID_COLUMN) ON CONFLICT REPLACE );");
	    db.execSQL("CREATE INDEX IF NOT EXISTS IDX_SESSION_ID_COLUMN  ON session ( ID_COLUMN );");
	}

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
    }

	/**
	 * With only version 1 defined, there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
