/*
 * Holds a color per user in an in-memory map that is loaded from, and written to, a SQLite table
 * named Friends, keyed by the string from AccountRegistry.getUserKey. The static elementHandler
 * turns rows into User keys and Integer colors and builds NAME=? selections, and getValuesFromData
 * does the reverse, storing the color as hex text. setUserColor, getUserColor and deleteUserColor
 * are thin wrappers over the map's put, get and remove. The startLoadingInMemory and
 * finishLoadingInMemory overrides only time the load for the app logger.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.User;
import com.bridatra.touiteur.log.TouiteurLog;
import com.belletec.logutils.FLoggerTagged;

import org.calrevio.asyncdb.InMemoryHashmapDb;
import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.InvalidEntry;
import org.calrevio.asyncdb.source.MapDatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteMapDataSource;

final public class DBUserColors extends InMemoryHashmapDb<User, Integer> {

    public final static String DATABASE_NAME = "Touiteur_Friends_v1.sqlite";

    /**
     * Must stay declared above the singleton field: static fields initialize in source order, and
     * the constructor passes this handler to the data source.
     */
    private static final MapDatabaseElementHandler<User, Integer> elementHandler = new MapDatabaseElementHandler<User, Integer>() {

        @NonNull
        @Override
        public User cursorToKey(@NonNull Cursor cursor) throws InvalidDbEntry {
            final String accountInfo = cursor.getString(cursor.getColumnIndex("NAME"));
            // A NAME value that AccountRegistry cannot parse makes the row invalid; the exception
            // carries the raw NAME value as select args, matching the NAME=? clause used for keys.
            User user = AccountRegistry.parseUserKey(accountInfo);
            if (user == null) {
                logger.i(" failed to load user from " + accountInfo);
                throw new InvalidDbEntry(new InvalidEntry() {
                    @Override
                    public String[] getSelectArgs() {
                        return new String[]{accountInfo};
                    }
                });
            }
            return user;
        }

        @NonNull
        @Override
        public Integer cursorToValue(@NonNull Cursor cursor) {
            int nameIndex = cursor.getColumnIndex("NAME");
            int colorIndex = cursor.getColumnIndex("COLOR");
            final String userInfo = cursor.getString(nameIndex);
            // The COLOR column holds the hex text written by getValuesFromData, turned back into
            // an int by TouitContext.getColor.
            final int color = TouitContext.getColor(cursor.getString(colorIndex));
            return color;
        }

        @NonNull
        @Override
        public String[] getKeySelectArgs(@NonNull User key) {
            return selectArgs(key);
        }

        @NonNull
        @Override
        public String getKeySelectClause(User key) {
            return selectClause(key);
        }

        @NonNull
        public String selectClause(User user) {
            return "NAME=?";
        }

        @NonNull
        public String[] selectArgs(@NonNull User user) {
            // Uses the same key string that getValuesFromData writes into NAME, so lookups and
            // deletes match the stored rows.
            return new String[]{ AccountRegistry.getUserKey(user) };
        }
    };

	/**
	 * Singleton
	 */
	private static final DBUserColors instance = new DBUserColors();

    /**
     * Logger
     */
    final static FLoggerTagged logger = new FLoggerTagged("colors");

    /**
     * @return the instance
     */
    public static DBUserColors getInstance() {
        return DBUserColors.instance;
    }

    /**
     * Constructor: Create a new DB Helper, private because singleton.
     */
    private DBUserColors() {
        // Built at class load, so Touiteur.appContext must be set before this class is first used.
        super(createDataSource(Touiteur.appContext), "DBUserColors", TouiteurLog.getLogger());
        if (Touiteur.logger != null) Touiteur.logger.d("Created new DBUserColors Instance");
    }


    private static SqliteMapDataSource<User, Integer> createDataSource(Context context) {
        return new SqliteMapDataSource<User, Integer>(context, createOpenHelper(context), "Friends", DBUserColors.DATABASE_NAME, elementHandler);
    }

    /**
     * Set only when a logger exists, and finishLoadingInMemory reads it under the same condition.
     */
    private long loadStartTime;
    @Override
    protected void startLoadingInMemory() {
        if (Touiteur.logger != null) {
            Touiteur.logger.d("started loading DBUserColors");
            loadStartTime = System.currentTimeMillis();
        }
        // The time is taken before super starts loading, so the logged duration covers the whole
        // load.
        super.startLoadingInMemory();
    }

    @Override
    protected void finishLoadingInMemory() {
        super.finishLoadingInMemory();
        if (Touiteur.logger != null) Touiteur.logger.d("finished loading DBUserColors in "+(System.currentTimeMillis()-loadStartTime));
    }

    public void setUserColor(User user, int color) {
        put(user, color);
    }

    /** Get the color assigned to a {@link User}
     * @param user the User
     * @return the color associated with the given @user, 0 if there is none
     */
    public int getUserColor(User user) {
        Integer result = get(user);
        // A user with no entry gives 0, which a caller cannot tell apart from a stored color of 0.
        return result == null ? 0 : result;
    }

    /** Delete the color for a {@link User}
     * @param user the User
     * @return true if we successfully deleted the color
     */
    public boolean deleteUserColor(User user) {
        // True only when the map held a color for that user before the call.
        return remove(user) != null;
    }

    private static SQLiteOpenHelper createOpenHelper(Context context) {
        return new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // ON CONFLICT REPLACE on NAME makes saving a color for a user who already has one
                // overwrite that row.
                db.execSQL("CREATE TABLE IF NOT EXISTS Friends (NAME VARCHAR primary key ON CONFLICT REPLACE, COLOR VARCHAR not null);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }

        };
    }

    @Override
    protected ContentValues getValuesFromData(User user, Integer color, boolean insertOnly) throws RuntimeException {
        ContentValues colorValues = new ContentValues(2);
        colorValues.put("NAME", AccountRegistry.getUserKey(user));
        // Formats the color as lowercase hex padded to six digits: 0xFF0000 gives "ff0000" and 255
        // gives "0000ff", while a color with alpha bits such as 0xFFFF0000 gives all eight digits,
        // "ffff0000".
        colorValues.put("COLOR", String.format("%1$06x", color));
        return colorValues;
    }
}
