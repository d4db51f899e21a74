/*
 * Reads the user's saved Twitter lists from a private SQLite database opened once by the
 * singleton's constructor, turning each row into a UserTweetList. Rows are keyed by NAME with
 * replace on conflict, so a repeated name overwrites the earlier row. getLists resolves each row's
 * owning account through AccountRegistry and its creator through parseUserKey.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.ArrayList;

/**
 * User's lists database
 */
public final class ListDatabase {
	
	private static final ListDatabase instance = new ListDatabase();
	
	public static ListDatabase getInstance() { return instance; }
	/**
	 * Package-visible, so other classes in this package can use the same open connection.
	 */
	final SQLiteDatabase database;

	private ListDatabase() {
        Context context = Touiteur.appContext;
		this.database = context.openOrCreateDatabase("Touiteur_Lists_v1.sqlite", Context.MODE_PRIVATE, null);
		this.database.execSQL("CREATE TABLE IF NOT EXISTS Lists (NAME VARCHAR primary key ON CONFLICT REPLACE, SHORTNAME VARCHAR not null, ID LONG not null, FROMUSER VARCHAR not null, USER VARCHAR not null);");
        if (Touiteur.logger!=null)
            Touiteur.logger.d("Created new DBLists Instance");
	}

	public ArrayList<UserTweetList> getLists() {
		ArrayList<UserTweetList> result = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = this.database.query("Lists", null, null, null, null, null, null, null);
			result = new ArrayList<>(cursor.getCount());
			AccountRegistry accounts = AccountRegistry.getInstance();
			while (cursor.moveToNext()) {
                TwitterAccount user = (TwitterAccount) accounts.getAccountByKey(cursor.getString(cursor.getColumnIndex("USER")));
                UserTwitter fromUser = (UserTwitter) AccountRegistry.parseUserKey(cursor.getString(cursor.getColumnIndex("FROMUSER")));
				// Rows whose account is not registered are skipped.
				if (user!=null)
					result.add(
							new UserTweetList(
                                    user,
									cursor.getLong(cursor.getColumnIndex("ID")),
                                    fromUser,
									cursor.getString(cursor.getColumnIndex("NAME")),
									cursor.getString(cursor.getColumnIndex("SHORTNAME"))
									)
							);
			}
		} catch (Throwable e) {
			// Any failure is logged and the lists built before it are returned; if the query
			// itself fails, the initial empty list is returned.
			PlumeLog.logWarning(ListDatabase.class, "failed to load lists", e);
		} finally {
            // A failure while closing is logged as well, so it cannot replace the returned list
            // with an exception.
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Throwable closeError) {
                PlumeLog.logWarning(ListDatabase.class, "failed to load lists", closeError);
            }
        }
		return result;
	}
}
