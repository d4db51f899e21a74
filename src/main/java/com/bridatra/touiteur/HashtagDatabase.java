/*
 * Stores hashtags found in text, one row per name with the time it was last added, and lets
 * callers search them through a cursor. The singleton's constructor builds the static SQLite
 * source through initHashtagSource, writes through an async handler and attaches a purge handler
 * on the DATE column. searchHashtags queries that same static source directly. Because a duplicate
 * name replaces its row, adding a hashtag again refreshes its DATE.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.ArrayList;

import org.calrevio.asyncdb.AsynchronousDatabase;
import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.purge.DatabasePurgerMaxDate;
import org.calrevio.asyncdb.source.DatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteDataSource;

/**
 * Database to deal with hashtags
 */
public final class HashtagDatabase extends AsynchronousDatabase<String, Long> {
	
	private static final HashtagDatabase instance = new HashtagDatabase();
    /**
     * Calling the static searchHashtags initialises the class, which builds the instance and so
     * sets this source before it is used.
     */
    private static SqliteDataSource<String> hashtagSource;
	
	public static HashtagDatabase getInstance() { return instance; }

	/**
	 * Only NAME is written through this path, so such rows take the column default DATE of -1.
	 */
	@Override
	public ContentValues getValuesFromData(String string, boolean modification) throws RuntimeException {
        ContentValues values = new ContentValues(1);
        values.put("NAME", string);
        return values;
    }

    private final AsynchronousDbHelper<String, Long>.AsyncHandler asyncHandler;

    private static SqliteDataSource<String> initHashtagSource() {
        Touiteur context = Touiteur.appContext;
        // The null check keeps a single shared source even if this method runs again.
        if (hashtagSource==null) {
            hashtagSource = new SqliteDataSource<>(
                    context,
                    new SQLiteOpenHelper(context, "Touiteur_Hashtags.sqlite", null, 1) {

                        @Override
                        public void onCreate(SQLiteDatabase db) {
                            // ON CONFLICT REPLACE on NAME makes re-inserting an existing hashtag
                            // overwrite its row rather than fail.
                            db.execSQL("CREATE TABLE IF NOT EXISTS Hashtags (NAME VARCHAR primary key ON CONFLICT REPLACE, DATE LONG not null DEFAULT -1);");
                        }

                        @Override
                        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        }
                    },
                    "Hashtags",
                    "Touiteur_Hashtags.sqlite",
                    new DatabaseElementHandler<String>() {
                        @Override
                        public String[] getItemSelectArgs(String item) {
                            return new String[] {
                                    item
                            };
                        }

                        @Override
                        public String cursorToItem(Cursor cursor) throws InvalidDbEntry {
                            return cursor.getString(cursor.getColumnIndex("NAME"));
                        }

                        @Override
                        public String getItemSelectClause(String item) {
                            return "NAME=?";
                        }
                    }
            );
        }
        return hashtagSource;
    }

	private HashtagDatabase() {
		super(initHashtagSource(), "DBHashtags", PlumeLog.getLogger());
        if (Touiteur.logger!=null)
            Touiteur.logger.d("Created new DBHashtags Instance");
		
		this.asyncHandler = new AsyncHandler();
        // The purge handler reads the DATE column of the same source that inserts write to.
        setPurgeHandler(new DatabasePurgerMaxDate(300, 5, "DATE", hashtagSource));
	}
	
	/**
	 * Each hashtag FilterHashtag finds in the text is queued for an asynchronous insert stamped
	 * with the current time; nothing is queued when the text has none.
	 */
	public void addHashtags(String content) {
		ArrayList<String> hashTags = FilterHashtag.getHashTags(content);
		for (int i = 0; i < hashTags.size(); i++) {
			String string = hashTags.get(i);
            ContentValues hashtag = new ContentValues(2);
            hashtag.put("NAME", string);
            hashtag.put("DATE", System.currentTimeMillis());
			this.asyncHandler.startInsert(0, null, hashtag);
		}
	}

    /**
     * Must be paired with endTransaction, which pops the modifying transaction pushed here.
     */
    public void startTransaction() {
        pushModifyingTransaction();
    }

    public void endTransaction() {
        popModifyingTransaction();
    }

    /**
     * With startWithHash, a search of "and" matches names beginning with "#and", such as
     * "#android"; otherwise any name containing "and" matches. A null or empty search selects
     * every row. The constant "1 _id" column gives the cursor the _id column that Android cursor
     * adapters require; rows come back sorted by name.
     */
    public static Cursor searchHashtags(boolean startWithHash, String search) {
        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(search)) {
            if (startWithHash) {
                selectionArgs = new String[] {
                        search
                };
                selection = "NAME LIKE '#' || ? || '%'";
            } else {
                selectionArgs = new String[] {
                        search
                };
                selection = "NAME LIKE '%' || ? || '%'";
            }
        }
        return hashtagSource.query(
                new String[] {
                        "1 _id",
                        "NAME"
                },
                selection,
                selectionArgs,
                null,
                null,
                "NAME asc",
                null
        );
    }
}
