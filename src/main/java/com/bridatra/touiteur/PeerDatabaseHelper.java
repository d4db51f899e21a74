/*
 * Opens the SQLite file "mypeers.sqlite" at schema version 10 through a single instance made from
 * the application context. A new file gets the current peer_table directly, plus a background fill
 * from Twitter friends. An older file is brought forward by version-gated steps in onUpgrade, and
 * each open makes sure the screen and network index exists.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PeerDatabaseHelper extends SQLiteOpenHelper {

    private static PeerDatabaseHelper instance;
    private static final String TAG = PeerDatabaseHelper.class.getSimpleName();

    private final PeerDatabaseMigration peerMigrator;
    private final Context context;

    /**
     * The first call fixes the context; later calls ignore their argument and return the same
     * instance.
     */
    public static PeerDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            Context ctxt = context.getApplicationContext();
            instance = new PeerDatabaseHelper(ctxt, "mypeers.sqlite", new DefaultDatabaseErrorHandler());
        }
        return instance;
    }

    private PeerDatabaseHelper(Context context, String dbName, DatabaseErrorHandler errorHandler) {
        // Version 10 must equal the last step in onUpgrade; raising it needs a matching step
        // there.
        super(context, dbName, null, 10, errorHandler);
        this.context = context;
        this.peerMigrator = new PeerDatabaseMigration();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique pair with ON CONFLICT REPLACE makes an insert for an existing lowercase
        // screen on the same network replace the old row.
        db.execSQL("CREATE TABLE IF NOT EXISTS peer_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT, screen TEXT NOT NULL, "
                + "screen_lower TEXT NOT NULL, network INTEGER NOT NULL, name TEXT, avatar TEXT, fresh INTEGER, IS_VERIFIED INTEGER default 0, IS_PROTECTED INTEGER default 0,UPDATE_TIME INTEGER default -1, "
                + "CONSTRAINT unique_name UNIQUE (screen_lower, network) ON CONFLICT REPLACE );");

        // Added by ALTER as on the upgrade path, so new and upgraded files end with the same
        // columns.
        db.execSQL("ALTER TABLE peer_table ADD COLUMN user_id INTEGER DEFAULT -1;");
        db.execSQL("CREATE INDEX peer_user_id ON peer_table (user_id);");

        // Only schedules the friends fill and returns; this database is not touched here.
        peerMigrator.findPeersFromFriends();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // The index uses IF NOT EXISTS, so running this on every open is harmless.
        PeerDatabaseMigration.createIndexes(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs first so the steps below find the peer_table that versions below 4 lack.
        PeerDatabaseMigration.migrateFromVersion(db, oldVersion);
        // Versions below 5 only gain user_id; because of the else, the rebuild for versions 5 and
        // 6 is skipped for them.
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE peer_table ADD COLUMN user_id INTEGER DEFAULT -1;");
            db.execSQL("CREATE INDEX peer_user_id ON peer_table (user_id);");
        } else if (oldVersion < 7) {
            // Versions 5 and 6 lose all stored rows: the table is dropped and rebuilt empty.
            db.execSQL("DROP INDEX peer_user_id");
            db.execSQL("DROP TABLE peer_table");

            db.execSQL("CREATE TABLE IF NOT EXISTS peer_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT, screen TEXT NOT NULL, "
                    + "screen_lower TEXT NOT NULL, network INTEGER NOT NULL, name TEXT, avatar TEXT, fresh INTEGER, IS_VERIFIED INTEGER default 0, IS_PROTECTED INTEGER default 0,UPDATE_TIME INTEGER default -1, "
                    + "CONSTRAINT unique_name UNIQUE (screen_lower, network) ON CONFLICT REPLACE );");

            db.execSQL("ALTER TABLE peer_table ADD COLUMN user_id INTEGER DEFAULT -1;");
            db.execSQL("CREATE INDEX peer_user_id ON peer_table (user_id);");
        }
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE peer_table ADD COLUMN IS_VERIFIED INTEGER default 0;");
            db.execSQL("ALTER TABLE peer_table ADD COLUMN IS_PROTECTED INTEGER default 0;");
        }
        if (oldVersion < 9) {
            // Versions below 9 have every row deleted; the peers are filled again later.
            db.execSQL("delete from peer_table");
        }
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE peer_table ADD COLUMN UPDATE_TIME INTEGER default -1;");
        }
    }
}
