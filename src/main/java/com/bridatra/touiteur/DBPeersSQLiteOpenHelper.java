/*
 * Opens the peers SQLite file at schema version 4 as a process-wide singleton and hands lifecycle
 * events to DBPeersSQLiteOpenHelperCallbacks. onCreate builds peer_table between the pre-create
 * and post-create hooks. onOpen and onUpgrade defer to the callbacks, which also create the key
 * index.
 */
package com.bridatra.touiteur;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBPeersSQLiteOpenHelper extends SQLiteOpenHelper {
	@SuppressWarnings("unused")
	private static final String TAG = DBPeersSQLiteOpenHelper.class.getSimpleName();

	public static final String DATABASE_FILE_NAME = "mypeers.sqlite";
	private static DBPeersSQLiteOpenHelper instance = null;

    /**
     * The (screen, network) pair is unique, and ON CONFLICT REPLACE makes an insert for an
     * existing pair replace that row instead of failing.
     */
    public static final String SQL_CREATE_TABLE_PEER_TABLE = "CREATE TABLE IF NOT EXISTS peer_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT, screen TEXT NOT NULL, network INTEGER NOT NULL, name TEXT, avatar TEXT, fresh INTEGER , CONSTRAINT unique_name UNIQUE (screen, network) ON CONFLICT REPLACE );";
    public static final String SQL_CREATE_INDEX_PEER_TABLE_KEYS = "CREATE INDEX IF NOT EXISTS IDX_PEER_TABLE_KEYS ON peer_table ( screen, network );";

	public static DBPeersSQLiteOpenHelper getInstance(Context ctx) {
		if (instance == null) {
			// Holding the application context ties the singleton to the process rather than to the
			// caller's context.
			instance = createInstance(ctx.getApplicationContext());
		}
		return instance;
	}
	
	private static DBPeersSQLiteOpenHelper createInstance(Context ctx) {
		return newInstance(ctx);
	}

	@TargetApi(11)
	private static DBPeersSQLiteOpenHelper newInstance(Context ctx) {
		// onUpgrade compares against version 4, and databases below it are rebuilt.
		return new DBPeersSQLiteOpenHelper(ctx, DATABASE_FILE_NAME, null, 4, new DefaultDatabaseErrorHandler());
	}

	private final Context context;
    private final DBPeersSQLiteOpenHelperCallbacks callbacks;

	@TargetApi(11)
	private DBPeersSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
		this.context = context;
        this.callbacks = new DBPeersSQLiteOpenHelperCallbacks();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        callbacks.onPreCreate(context, db);
        // Only the table is made here. The index is created by the callbacks' onOpen, which runs
        // on every open.
        db.execSQL(SQL_CREATE_TABLE_PEER_TABLE);
        callbacks.onPostCreate(context, db);
	}

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        callbacks.onOpen(context, db);
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        callbacks.onUpgrade(context, db, oldVersion, newVersion);
	}

}
