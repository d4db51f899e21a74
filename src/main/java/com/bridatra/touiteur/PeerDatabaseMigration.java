/*
 * Holds schema steps shared with the database helper: moving rows from a legacy peers table into
 * peer_table, creating the lookup index and starting a fill of peers from Twitter friends. The
 * legacy copy rebuilds peer_table in its version-4 shape, without the flag and user id columns,
 * which later upgrade steps add. Most failures are caught and ignored so that opening the database
 * goes on.
 */
package com.bridatra.touiteur;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bridatra.socialapi.LoadedTouitsHasMore;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.LoadedTouitsPaged;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TouitListFriends;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.peers.NetworkType;
import com.bridatra.touiteur.peers.PeerValuesBuilder;

import java.util.ArrayList;

import org.calrevio.asyncdb.adapter.UIHandler;

public class PeerDatabaseMigration {

    private static final String TAG = PeerDatabaseMigration.class.getSimpleName();

    /** Loads the friends of every Twitter account on a background thread to fill the peers table. */
    void findPeersFromFriends() {
        // The posted runnable only starts a new thread, so the friends loading runs neither on the
        // UI thread nor during onCreate.
        Touiteur.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        // Accounts are read when the thread runs and handled one after another by
                        // a single finder.
                        ArrayList<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
                        PeerFinder finder = new PeerFinder();
                        for (TwitterAccount account : accounts) {
                            finder.findPeers(account);
                        }
                    }
                }.start();
            }
        });
    }

    public static void createIndexes(SQLiteDatabase db) {
        try {
            // A failure is printed and swallowed so that opening the database is not aborted.
            db.execSQL("CREATE INDEX IF NOT EXISTS IDX_PEER_TABLE_KEYS ON peer_table ( screen, network );");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void migrateFromVersion(SQLiteDatabase db, int oldVersion) {
        // Below 4 the rows of the old "peers" table are copied into a fresh peer_table of version 4
        // and the old table is dropped; the upgrade steps then add the later columns.
        if (oldVersion < 4) {
            try {
                // The drop fails when no such table exists, which is expected and ignored.
                db.execSQL("DROP TABLE peer_table");
            } catch (SQLException e) {
            }

            // Version-4 shape: the columns added by later versions are missing on purpose.
            db.execSQL("CREATE TABLE IF NOT EXISTS peer_table ( _id INTEGER PRIMARY KEY AUTOINCREMENT, screen TEXT NOT NULL, "
                    + "screen_lower TEXT NOT NULL, network INTEGER NOT NULL, name TEXT, avatar TEXT, fresh INTEGER, "
                    + "CONSTRAINT unique_name UNIQUE (screen_lower, network) ON CONFLICT REPLACE );");

            Cursor c = null;
            try {
                // If the legacy table does not exist the SQLException is caught, the copy is
                // skipped and peer_table stays empty.
                c = db.query("peers", null, null, null, null, null, null);
                if (c.moveToFirst()) {
                    // Legacy column names are upper case; getColumnIndex returns -1 for any that
                    // are absent.
                    int colNetwork = c.getColumnIndex("NETWORK");
                    int colScreen = c.getColumnIndex("SCREEN");
                    int colName = c.getColumnIndex("NAME");
                    int colAvatar = c.getColumnIndex("AVATAR");
                    int colFresh = c.getColumnIndex("FRESH");

                    do {
                        int network = c.getInt(colNetwork);
                        String screen = c.getString(colScreen);
                        String name = c.getString(colName);
                        String avatar = c.getString(colAvatar);
                        long fresh = c.getLong(colFresh);

                        // The lowercase screen feeds the unique constraint; a null screen breaks
                        // the NOT NULL rule, so insertOrThrow throws and the remaining rows are
                        // not copied.
                        String screenLower = screen != null ? screen.toLowerCase() : null;

                        PeerValuesBuilder b = new PeerValuesBuilder();
                        // Legacy code 1 becomes Twitter, 0 Facebook, and any other value UNKNOWN.
                        b.setNetwork(network == 1 ? NetworkType.TWITTER : network == 0 ? NetworkType.FACEBOOK : NetworkType.UNKNOWN);
                        b.setScreen(screen);
                        b.setScreenLower(screenLower);
                        b.setName(name);
                        b.setAvatar(avatar);
                        b.setFresh(fresh);
                        // With the REPLACE constraint, two legacy rows with the same lowercase
                        // screen on one network leave only the later one.
                        db.insertOrThrow("peer_table", "", b.getValues());
                    } while (c.moveToNext());
                }
            } catch (SQLException sql) {
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            try {
                // The legacy table is dropped even when the copy stopped partway.
                db.execSQL("DROP TABLE peers");
            } catch (SQLException sql) {
            }
        }
    }
}
