/*
 * Holds the schema hooks for the peers database. Each open makes sure the screen/network index
 * exists, and a newly created database triggers a background peer search over every Twitter
 * account. An upgrade from below version 4 rebuilds peer_table, copies rows from the legacy peers
 * table, then drops that table.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.peertable.NetworkType;
import com.bridatra.touiteur.peertable.PeerTableContentValues;

import java.util.ArrayList;

public class DBPeersSQLiteOpenHelperCallbacks {
	private static final String TAG = DBPeersSQLiteOpenHelperCallbacks.class.getSimpleName();
	
	public void onOpen(final Context context, SQLiteDatabase db) {
        try {
            // IF NOT EXISTS makes this a no-op after the first open, and failures are only
            // printed.
            db.execSQL(DBPeersSQLiteOpenHelper.SQL_CREATE_INDEX_PEER_TABLE_KEYS);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

	public void onPreCreate(final Context context, SQLiteDatabase db) {
	}

	public void onPostCreate(final Context context, SQLiteDatabase db) {
        // Posting to the UI handler and then starting a thread keeps the peer search out of the
        // database creation call.
        Touiteur.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        // Each registered Twitter account is searched in turn with one shared
                        // PeerFinder.
                        ArrayList<TwitterAccount> twitterAccounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
                        PeerFinder finder = new PeerFinder();
                        for (TwitterAccount account : twitterAccounts) {
                            finder.findPeers(account);
                        }
                    }
                }.start();
            }
        });
	}

    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // An older schema is dropped and recreated rather than altered in place.
        if (oldVersion<4) {
            try {
                db.execSQL("DROP TABLE peer_table");
            } catch (SQLException ignore) {}
            db.execSQL(DBPeersSQLiteOpenHelper.SQL_CREATE_TABLE_PEER_TABLE);
            Cursor cursor = null;
            try {
                // If the legacy table is missing, the SQLException is caught and the copy is
                // skipped. A failure partway through keeps the rows already inserted.
                cursor = db.query("peers", null, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    int colNetwork = cursor.getColumnIndex("NETWORK");
                    int colScreen = cursor.getColumnIndex("SCREEN");
                    int colName = cursor.getColumnIndex("NAME");
                    int colAvatar = cursor.getColumnIndex("AVATAR");
                    int colFresh = cursor.getColumnIndex("FRESH");
                    do {
                        int network = cursor.getInt(colNetwork);
                        String screen = cursor.getString(colScreen);
                        String name = cursor.getString(colName);
                        String avatar = cursor.getString(colAvatar);
                        long fresh = cursor.getLong(colFresh);

                        PeerTableContentValues peerValues = new PeerTableContentValues();
                        // Legacy network codes are mapped as 1 to TWITTER, 0 to FACEBOOK, and
                        // anything else to UNKNOWN.
                        peerValues.putNetwork(network==1 ? NetworkType.TWITTER : network==0 ? NetworkType.FACEBOOK : NetworkType.UNKNOWN);
                        peerValues.putScreen(screen);
                        peerValues.putName(name);
                        peerValues.putAvatar(avatar);
                        peerValues.putFresh(fresh);

                        db.insertOrThrow("peer_table", "", peerValues.values());

                    } while (cursor.moveToNext());
                }
            } catch (SQLException ignore) {
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            try {
                // The legacy table is dropped even when the copy failed.
                db.execSQL("DROP TABLE peers");
            } catch (SQLException ignore) {}
        }
    }
}
