/*
 * Keeps the current list of trend strings in a one-column SQLite table, behind an asynchronous
 * database wrapper with a single instance built at class load. The data source from getDataSource
 * maps each row to its TREND string and selects a trend with TREND=?, while getValuesFromData
 * turns a trend back into a row. setNewTrends replaces the whole list in two steps: the handler
 * first deletes every row, and only when that delete, tagged with token 0, completes does it queue
 * an insert of the new list, so the new trends are never wiped by the delete. runIdQuery reads all
 * rows with an extra _id column for list adapters.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bridatra.touiteur.log.TouiteurLog;

import java.util.List;

import org.calrevio.asyncdb.AsyncDbHelperHandler;
import org.calrevio.asyncdb.AsynchronousDatabase;
import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.DatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteDataSource;

/**
 * Database of the Trends
 */
final public class DBTrends extends AsynchronousDatabase<String, Long> {

    /**
     * Built when the class loads, so Touiteur.appContext must already be set when getInstance is first
     * called.
     */
    private static final DBTrends sInstance = new DBTrends();

    static DBTrends getInstance() {
        return DBTrends.sInstance;
    }

    /**
     * Shared by every caller and created on the first getDataSource call; runIdQuery reads it
     * directly, so it is set only once the constructor has run.
     */
    private static SqliteDataSource<String> dataSource;
    final AsyncDbHelperHandler<Long> handler;

    /**
     * Constructor: Create a new DB Helper, private because singleton.
     */
    private DBTrends() {
        // The data source is built from Touiteur.appContext before the super constructor runs, so
        // the app context must already exist at this point.
        super(DBTrends.getDataSource(Touiteur.appContext), "DBTrends", TouiteurLog.getLogger());
        if (Touiteur.logger != null) Touiteur.logger.d("Created new DBTrends Instance");
        // Chains the two halves of setNewTrends: the cookie is the list passed to startDelete, and
        // only a completed delete with token 0 leads to the insert.
        handler = new AsyncDbHelperHandler<Long>(this) {
            @Override
            protected void onDeleteComplete(int token, Object cookie, int result) {
                if (token == 0) {
                    @SuppressWarnings("unchecked")
                    List<String> queuedItems = (List<String>) cookie;
                    // Runs only after every old row is gone, so the new list is the only content
                    // of the table.
                    scheduleAddOperation(queuedItems);
                }
            }

        };
    }

    private static SQLiteOpenHelper createOpenHelper(Context context) {
        return new SQLiteOpenHelper(context, "Touiteur_Trends_v1.sqlite", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // With ON CONFLICT REPLACE on the primary key, inserting a trend that is already
                // stored replaces that row instead of failing, so a list holding "a" twice leaves
                // one row for "a".
                db.execSQL("CREATE TABLE IF NOT EXISTS Trends (TREND VARCHAR primary key ON CONFLICT REPLACE);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        };
    }

    private static SqliteDataSource<String> getDataSource(Context context) {
        if (dataSource==null) {
            dataSource = new SqliteDataSource<>(context, createOpenHelper(context), "Trends", "Touiteur_Trends_v1.sqlite", new DatabaseElementHandler() {
                @NonNull
                @Override
                public Object cursorToItem(@NonNull Cursor cursor) throws InvalidDbEntry {
                    return cursorToTrend(cursor);
                }

                @NonNull
                @Override
                public String[] getItemSelectArgs(@NonNull Object item) {
                    return selectArgs((String) item);
                }

                @NonNull
                @Override
                public String getItemSelectClause(@Nullable Object item) {
                    return selectClause((String) item);
                }

                // The argument is ignored: every trend is matched by the same TREND=? clause, with
                // selectArgs supplying the trend string as its only argument.
                @NonNull
                public String selectClause(@Nullable String unused) {
                    return "TREND=?";
                }

                @NonNull
                public String[] selectArgs(@NonNull String trend) {
                    return new String[]{trend};
                }

                @NonNull
                public String cursorToTrend(@NonNull Cursor cursor) throws InvalidDbEntry {
                    return cursor.getString(cursor.getColumnIndex("TREND"));
                }
            });
        }
        return dataSource;
    }

    @Override
    public ContentValues getValuesFromData(String trend, boolean insertOnly) throws RuntimeException {
        // Capacity 1 because the table has only the TREND column; insertOnly makes no difference
        // here.
        ContentValues trendValues = new ContentValues(1);
        trendValues.put("TREND", trend);
        return trendValues;
    }

    /**
     * Run a {@link Cursor} to get all the Trends with an id column.
     * @return a {@link Cursor} for all Trends
     */
    public Cursor runIdQuery() {
        // The "1 _id" alias gives every row the constant 1 as its _id value.
        return dataSource.query(
                new String[] { "1 _id", "TREND" }, //columns, "1 _id" is because CursorAdapter needs a _id to get the Cursor.getId()
                null, //selection
                null, //selectionArgs
                null, //groupBy
                null, //having
                null, //orderBy
                null //limit
        );
    }

	public void setNewTrends(List<String> trends) {
        // Token 0 is the value onDeleteComplete waits for, the list travels as the cookie, and the
        // where clause "1" matches every row. Example: calling with ["a","b"] first clears the
        // table, then adds "a" and "b".
        handler.startDelete(0, trends, "1", null);
    }
}
