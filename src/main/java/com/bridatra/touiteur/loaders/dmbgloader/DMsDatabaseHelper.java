/*
 * Opens the SQLite file that holds the DM task queue and creates its table and timestamp index
 * when the file is first created. getInstance hands out one cached helper built on the application
 * context.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DMsDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DMsDatabaseHelper.class.getSimpleName();

    private static DMsDatabaseHelper instance = null;
    private final Context context;
    private final DMsLog log;

    public static DMsDatabaseHelper getInstance(Context context) {
        //TODO: instances is not thread safe
        if (DMsDatabaseHelper.instance == null) {
            // Uses the application context, so the cached helper does not keep the caller's
            // context alive.
            Context applicationContext = context.getApplicationContext();
            DMsDatabaseHelper.instance =
                    new DMsDatabaseHelper(applicationContext, "dmtasks.sqlite", new DefaultDatabaseErrorHandler());
        }
        return DMsDatabaseHelper.instance;
    }

    private DMsDatabaseHelper(Context context, String databaseName, DatabaseErrorHandler databaseErrorHandler) {
        // Sets schema version 1 with no cursor factory. SQLiteOpenHelper calls onCreate only when
        // the file has no schema yet.
        super(context, databaseName, null, 1, databaseErrorHandler);
        this.context = context;
        log = new DMsLog();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The table name is the last path segment of CONTENT_URI. The unique pair (account,
        // next_cursor) with ON CONFLICT REPLACE means a second insert for the same pair drops the
        // old row. For example, two inserts for account A with cursor c leave a single row.
        database.execSQL(""
                + "CREATE TABLE IF NOT EXISTS " + DMsColumns.CONTENT_URI.getLastPathSegment()
                + " ( "
                + DMsColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DMsColumns.NEXT_CURSOR + " TEXT NOT NULL, "
                + DMsColumns.TIMESTAMP + " INTEGER NOT NULL, "
                + DMsColumns.STATE + " INTEGER NOT NULL,"
                + DMsColumns.ACCOUNT + " VARCHAR NOT NULL, "
                + "CONSTRAINT unique_next_cursor UNIQUE ("
                + DMsColumns.ACCOUNT + ", "
                + DMsColumns.NEXT_CURSOR
                + ")"
                + " ON CONFLICT REPLACE "
                + ");");
        // Indexes timestamp, which is the column handed to the purge handler in DMDatabase.
        database.execSQL(""
                + "CREATE INDEX timestamp_index "
                + "ON " + DMsColumns.CONTENT_URI.getLastPathSegment() + " (" + DMsColumns.TIMESTAMP + ");"
        );
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
