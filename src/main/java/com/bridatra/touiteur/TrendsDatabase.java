/*
 * Stores trend strings in a one-column SQLite table behind the asynchronous database base class,
 * as one shared instance. The data source is built once in a static helper. queryTrends reads all
 * rows as a cursor, and deleteHandler queues a list of trends for adding after a delete completes.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridatra.touiteur.log.PlumeLog;

import java.util.List;

import org.calrevio.asyncdb.AsyncDbHelperHandler;
import org.calrevio.asyncdb.AsynchronousDatabase;
import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.DatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteDataSource;

/**
 * Database of the trends
 */
public final class TrendsDatabase extends AsynchronousDatabase {

    /**
     * Created during class initialization; its constructor builds dataSource through
     * createDataSource.
     */
    private static final TrendsDatabase instance = new TrendsDatabase();
    static TrendsDatabase getInstance() {
        return instance;
    }

    private TrendsDatabase() {
        super(TrendsDatabase.createDataSource(),
                "DBTrends",
                PlumeLog.getLogger());
        if(Touiteur.logger!=null) Touiteur.logger.d("Created new DBTrends Instance");
    }

    /**
     * A compile-time constant, so it is inlined and usable even while the instance above is being
     * built.
     */
    private final static String STRING_COLUMN_TREND = "TREND";

    // no initializer: the instance above creates it during class initialization
    private static SqliteDataSource<String> dataSource;

    private static SqliteDataSource<String> createDataSource() {
        Touiteur context = Touiteur.appContext;
        // Builds the source only once; later calls return the same one.
        if (dataSource==null) {
            dataSource = new SqliteDataSource<>(context, new SQLiteOpenHelper(context, "Touiteur_Trends_v1.sqlite", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // ON CONFLICT REPLACE makes inserting an existing trend overwrite its row
                    // instead of failing, so each trend is stored once.
                    db.execSQL("CREATE TABLE IF NOT EXISTS Trends (TREND VARCHAR primary key ON CONFLICT REPLACE);");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }, "Trends", "Touiteur_Trends_v1.sqlite", new DatabaseElementHandler<String>() {
                @Override
                public String[] getItemSelectArgs(String data) {
                    return new String[]{data};
                }

                @Override
                public String cursorToItem(Cursor cursor) throws InvalidDbEntry {
                    return cursor.getString(cursor.getColumnIndex(STRING_COLUMN_TREND));
                }

                @Override
                public String getItemSelectClause(String data) {
                    // Rows are matched as TREND=? with the trend itself as the argument.
                    return STRING_COLUMN_TREND +"=?";
                }
            });
        }
        return dataSource;
    }

    @Override
    public final ContentValues getValuesFromData(Object data, boolean update) throws RuntimeException {
        ContentValues values = new ContentValues(1);
        values.put(STRING_COLUMN_TREND, (String) data);
        return values;
    }

    public static Cursor queryTrends() {
        // The constant "1 _id" column gives every row an _id of 1, the column name Android's
        // CursorAdapter requires.
        return dataSource.query(new String[] {"1 _id", STRING_COLUMN_TREND},
                null,
                null,
                null,
                null,
                null,
                null);
    }

    final AsyncDbHelperHandler<Long> deleteHandler = new AsyncDbHelperHandler<Long>(this) {
        @Override
        public final void onDeleteComplete(int resultCode, Object cookie, int deleteCount) {
            // On result code 0 the cookie is taken as the List<String> to store next and queued
            // for adding; any other code adds nothing.
            if(resultCode == 0) {
                @SuppressWarnings("unchecked")
                final List<String> localTrends = (List<String>) cookie;
                TrendsDatabase.this.scheduleAddOperation(localTrends);
            }
        }
    };

}
