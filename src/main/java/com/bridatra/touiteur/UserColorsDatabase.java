/*
 * Keeps user colors as an in-memory map from User to integer, backed by a SQLite table keyed by
 * the user's string key with the color stored as hex text. The handler turns rows into User keys
 * and color values when loading, and getValuesFromData turns map entries back into rows. setColor,
 * getColor and removeColor wrap the map's put, get and remove.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.User;
import com.bridatra.touiteur.log.PlumeLog;
import com.belletec.logutils.FLoggerTagged;

import org.calrevio.asyncdb.InMemoryHashmapDb;
import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.InvalidEntry;
import org.calrevio.asyncdb.source.MapDatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteMapDataSource;

public final class UserColorsDatabase extends InMemoryHashmapDb<User, Integer> {

    /**
     * Set when loading starts so the finish log can print the elapsed milliseconds.
     */
    private long loadStartTime;

    public static UserColorsDatabase getInstance() {
        return instance;
    }

    private UserColorsDatabase() {
        super(createDataSource(),
                "DBUserColors",
                PlumeLog.getLogger());
        if(Touiteur.logger!=null) Touiteur.logger.d("Created new DBUserColors Instance");
    }

    private static final MapDatabaseElementHandler<User, Integer> handler = new MapDatabaseElementHandler<User, Integer>() {
        @Override
        public User cursorToKey(Cursor cursor) throws InvalidDbEntry {
            // A NAME that AccountRegistry cannot parse raises InvalidDbEntry carrying that NAME as
            // select args, so the bad row can be identified.
            final String name = cursor.getString(cursor.getColumnIndex("NAME"));
            User user = AccountRegistry.parseUserKey(name);
            if (user==null) {
                log.i(" failed to load user from "+name);
                throw new InvalidDbEntry(new InvalidEntry() {
                    @Override
                    public String[] getSelectArgs() {
                        return new String[]{name};
                    }
                });
            }
            return user;
        }

        @Override
        public Integer cursorToValue(Cursor cursor) {
            final int keyColumn = cursor.getColumnIndex("NAME");
            final int valColumn = cursor.getColumnIndex("COLOR");
            cursor.getString(keyColumn);
            // COLOR holds the hex text written by getValuesFromData.
            return SocialApi.parseHexColor(cursor.getString(valColumn));
        }

        @Override
        public String[] getKeySelectArgs(User user) {
            // Must match the key parsed back by cursorToKey; both go through AccountRegistry.
            return new String[] {AccountRegistry.getUserKey(user)};
        }

        @Override
        public String getKeySelectClause(User user) {
            return "NAME=?";
        }
    };
    // created after the handler it uses
    private static final UserColorsDatabase instance = new UserColorsDatabase();
    static final FLoggerTagged log = new FLoggerTagged("colors");

    private static SqliteMapDataSource createDataSource() {
        Touiteur context = Touiteur.appContext;
        return new SqliteMapDataSource<>(context, new SQLiteOpenHelper(context, "Touiteur_Friends_v1.sqlite", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // ON CONFLICT REPLACE lets storing a user again overwrite the old color row.
                db.execSQL("CREATE TABLE IF NOT EXISTS Friends (NAME VARCHAR primary key ON CONFLICT REPLACE, COLOR VARCHAR not null);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }, "Friends", "Touiteur_Friends_v1.sqlite", handler);
    }

    @Override
    public final ContentValues getValuesFromData(User user, Integer color, boolean overwriteIfExists) throws RuntimeException {
        ContentValues values = new ContentValues(2);
        values.put("NAME", AccountRegistry.getUserKey(user));
        // Lower-case hex padded to at least six digits: 0x00FF00 gives "00ff00", while a value
        // with alpha bits such as 0xFF112233 keeps all eight, "ff112233".
        values.put("COLOR", String.format("%1$06x", color));
        return values;
    }

    @Override
    public void startLoadingInMemory() {
        // loadStartTime is set only when a logger exists, matching the check before the finish
        // log.
        if (Touiteur.logger!=null) {
            Touiteur.logger.d("started loading DBUserColors");
            loadStartTime = System.currentTimeMillis();
        }
        super.startLoadingInMemory();
    }

    @Override
    public void finishLoadingInMemory() {
        super.finishLoadingInMemory();
        if (Touiteur.logger!=null) {
            Touiteur.logger.d("finished loading DBUserColors in "+(System.currentTimeMillis()-loadStartTime));
        }
    }

    public void setColor(User screenName, int color) {
        put(screenName, color);
    }

    public int getColor(User screenName) {
        Integer color = get(screenName);
        // No entry yields 0, the same as a stored 0x000000, so callers cannot tell the two apart.
        return color==null ? 0 : color;
    }

    public boolean removeColor(User screenName) {
        // True only when remove returned a previous value.
        return remove(screenName)!=null;
    }

}
