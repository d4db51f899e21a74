/*
 * Keeps each app widget's configuration in a SQLite table named widgets, keyed by app widget id
 * and mirrored in memory by the base hash-map database. Each row holds a scrollable flag, a
 * current index and the type and account of three columns. elementHandler turns rows into
 * WidgetConfig objects, and getValuesFromData turns them back, each with per-column defaults.
 * Lookups fall back to a scrollable flag in SharedPreferences when no record exists, and deletion
 * clears that flag as well. The single instance is created when the class loads.
 */
package com.bridatra.touiteur.appwidgets;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;

import org.calrevio.asyncdb.InMemoryHashmapDb;
import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.MapDatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteMapDataSource;

/**
 * class to manage a list of widgets configuration
 */
public final class WidgetConfigManager extends InMemoryHashmapDb<Integer, WidgetConfig> {

    /**
     * Column names shared by the CREATE TABLE statement, the row reader and getValuesFromData.
     */
    private static final String WIDGETID = "WIDGETID";
    private static final String SCROLLABLE = "SCROLLABLE";
    private static final String CURRENT = "CURRENT";
    private static final String COLUMN_1_TYPE = "COLTYPE1";
    private static final String COLUMN_1_ACCOUNT = "COLACCOUNT1";
    private static final String COLUMN_2_TYPE = "COLTYPE2";
    private static final String COLUMN_2_ACCOUNT = "COLACCOUNT2";
    private static final String COLUMN_3_TYPE = "COLTYPE3";
    private static final String COLUMN_3_ACCOUNT = "COLACCOUNT3";

    private static final MapDatabaseElementHandler<Integer, WidgetConfig> elementHandler = new MapDatabaseElementHandler<Integer, WidgetConfig>() {

        @Override
        public String getKeySelectClause(Integer key) {
            // Records are located by WIDGETID, with the id passed as a bound argument.
            return WIDGETID+"=?";
        }

        @Override
        public String[] getKeySelectArgs(Integer key) {
            return new String[] {key.toString()};
        }

        @Override
        public Integer cursorToKey(Cursor c) throws InvalidDbEntry {
            return c.getInt(c.getColumnIndex(WIDGETID));
        }

        @Override
        public WidgetConfig cursorToValue(Cursor c) {
            WidgetConfig.WidgetConfigBuilder builder = new WidgetConfig.WidgetConfigBuilder();
            int scrollablePos = c.getColumnIndex(SCROLLABLE);
            // A missing SCROLLABLE column is tolerated and leaves the builder default; the other
            // columns are read without such a check.
            if (scrollablePos!=-1) {
                builder.scrollable = c.getInt(scrollablePos)!=0;
            }
            builder.setCurrent(c.getInt(c.getColumnIndex(CURRENT)));
            int type1 = c.getInt(c.getColumnIndex(COLUMN_1_TYPE));
            // Codes 0 to 4 map to the five types; any other code falls back per column to
            // TIMELINE, MENTIONS or MESSAGES, so a stored 7 in column 2 reads as MENTIONS.
            WidgetColumnType t1 = type1==0?WidgetColumnType.TIMELINE:type1==1?WidgetColumnType.MENTIONS:type1==2?WidgetColumnType.MESSAGES:type1==3?WidgetColumnType.FACEBOOK:type1==4?WidgetColumnType.TIMELINE_MENTIONS:null;
            if (t1==null) t1 = WidgetColumnType.TIMELINE;
            builder.type1 = t1;
            String account1 = c.getString(c.getColumnIndex(COLUMN_1_ACCOUNT));
            // The stored key is resolved through the account registry; the result depends on which
            // accounts it holds.
            builder.account1 = AccountRegistry.getInstance().getAccountByKey(account1);
            int type2 = c.getInt(c.getColumnIndex(COLUMN_2_TYPE));
            WidgetColumnType t2 = type2==0?WidgetColumnType.TIMELINE:type2==1?WidgetColumnType.MENTIONS:type2==2?WidgetColumnType.MESSAGES:type2==3?WidgetColumnType.FACEBOOK:type2==4?WidgetColumnType.TIMELINE_MENTIONS:null;
            if (t2==null) t2 = WidgetColumnType.MENTIONS;
            builder.type2 = t2;
            String account2 = c.getString(c.getColumnIndex(COLUMN_2_ACCOUNT));
            builder.account2 = AccountRegistry.getInstance().getAccountByKey(account2);
            int type3 = c.getInt(c.getColumnIndex(COLUMN_3_TYPE));
            WidgetColumnType t3 = type3==0?WidgetColumnType.TIMELINE:type3==1?WidgetColumnType.MENTIONS:type3==2?WidgetColumnType.MESSAGES:type3==3?WidgetColumnType.FACEBOOK:type3==4?WidgetColumnType.TIMELINE_MENTIONS:null;
            if (t3==null) t3 = WidgetColumnType.MESSAGES;
            builder.type3 = t3;
            String account3 = c.getString(c.getColumnIndex(COLUMN_3_ACCOUNT));
            builder.account3 = AccountRegistry.getInstance().getAccountByKey(account3);
            return builder.build();
        }
    };

    /**
     * The inverse of the reader's mapping; default shares the TIMELINE branch, so only these five
     * constants are expected, and callers replace a null type before calling.
     */
    private static int columnTypeToInt(WidgetColumnType widgetColumnType) {
        switch (widgetColumnType) {
            default:
            case TIMELINE:
                return 0;
            case MENTIONS:
                return 1;
            case MESSAGES:
                return 2;
            case FACEBOOK:
                return 3;
            case TIMELINE_MENTIONS:
                return 4;
        }
    }

    @Override
    public ContentValues getValuesFromData(Integer key, WidgetConfig value, boolean useLockForCheck) throws RuntimeException {
        ContentValues values = new ContentValues(7);
        values.put(WIDGETID, key);
        // The reader treats any nonzero SCROLLABLE value as true.
        values.put(SCROLLABLE, value.scrollable);
        values.put(CURRENT, value.current);

        WidgetColumn column1 = value.getColumn(0);
        // A missing type is written as a concrete code: column 1 gets 4 (TIMELINE_MENTIONS),
        // column 2 gets 1 and column 3 gets 2, matching getWidgetConfigOrDefault.
        values.put(COLUMN_1_TYPE, columnTypeToInt(column1.type==null ? WidgetColumnType.TIMELINE_MENTIONS : column1.type));
        // With no account, the key is left out of the values, so the column is not written.
        if (column1.account!=null)
            values.put(COLUMN_1_ACCOUNT, AccountRegistry.getAccountKey(column1.account));

        WidgetColumn column2 = value.getColumn(1);
        values.put(COLUMN_2_TYPE, columnTypeToInt(column2.type==null ? WidgetColumnType.MENTIONS : column2.type));
        if (column2.account!=null)
            values.put(COLUMN_2_ACCOUNT, AccountRegistry.getAccountKey(column2.account));

        WidgetColumn column3 = value.getColumn(2);
        values.put(COLUMN_3_TYPE, columnTypeToInt(column3.type==null ? WidgetColumnType.MESSAGES : column3.type));
        if (column3.account!=null)
            values.put(COLUMN_3_ACCOUNT, AccountRegistry.getAccountKey(column3.account));

        return values;
    }

    /**
     * Built during class initialisation from Touiteur.appContext, which must already be set when
     * this class is first used.
     */
    private static final WidgetConfigManager INSTANCE = new WidgetConfigManager(Touiteur.appContext);

    public static WidgetConfigManager getInstance() {
        return INSTANCE;
    }

    private WidgetConfigManager(Context context) {
        // A version-1 database file whose only table is widgets, read through elementHandler.
        super(new SqliteMapDataSource(context, new SQLiteOpenHelper(context, "WidgetConfig.sqlite", null, 1) {

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }

                @Override
                public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
                    // A downgrade from 2 to 1 keeps the existing data untouched; any other
                    // downgrade goes to the SQLiteOpenHelper default, which fails.
                    if (oldVersion==2 && newVersion==1) {
                        return;
                    }
                    super.onDowngrade(db, oldVersion, newVersion);
                }

                @Override
                public void onCreate(SQLiteDatabase db) {
                    // WIDGETID is the primary key, so each widget has at most one row; SCROLLABLE
                    // and CURRENT default to 0 when omitted.
                    db.execSQL("CREATE TABLE IF NOT EXISTS widgets (" +
                            WIDGETID +" INTEGER, " +
                            SCROLLABLE +" INTEGER default 0, " +
                            CURRENT +" INTEGER default 0, " +
                            COLUMN_1_TYPE + " INTEGER, " +
                            COLUMN_1_ACCOUNT + " VARCHAR, " +
                            COLUMN_2_TYPE + " INTEGER, " +
                            COLUMN_2_ACCOUNT + " VARCHAR, " +
                            COLUMN_3_TYPE + " INTEGER, " +
                            COLUMN_3_ACCOUNT + " VARCHAR, " +
                            "PRIMARY KEY ("+ WIDGETID +")" +
                            ");");
                }
            }, "widgets", "WidgetConfig.sqlite", elementHandler), "WidgetConfig.sqlite", PlumeLog.getLogger());
        if (Touiteur.logger!=null)
            Touiteur.logger.d("Created new DBWidgets Instance");
    }

    /**
     * Only set when a logger exists, and only used to report the load duration.
     */
    private long lastLoadTime;

    @Override
    public void startLoadingInMemory() {
        if (Touiteur.logger!=null) {
            Touiteur.logger.d("started loading DBWidgets");
            this.lastLoadTime = System.currentTimeMillis();
        }
        super.startLoadingInMemory();
    }

    @Override
    public void finishLoadingInMemory() {
        super.finishLoadingInMemory();
        if (Touiteur.logger!=null)
            Touiteur.logger.d("finished loading DBWidgets in "+(System.currentTimeMillis()-this.lastLoadTime));
    }

    @Override
    public WidgetConfig get(Object key) {
        // Map lookups go through the preference fallback too; a key that is not an Integer throws
        // ClassCastException.
        return getWidgetConfig((Integer) key);
    }

    /**
     * get the WidgetConfig for a given widget id
     * @param appWidgetId the appWidgetId of the widget
     */
    public WidgetConfig getWidgetConfig(Integer appWidgetId) {
        // A stored record wins. The preference flag is read only when none exists, and the config
        // it builds is returned but not stored.
        WidgetConfig config = super.get(appWidgetId);
        SharedPreferences preferences = Touiteur.appContext.getSharedPreferences("TouiteurPrefs_v1", Context.MODE_PRIVATE);
        if (config==null && preferences.contains("Scrollable_"+appWidgetId)) {
            WidgetConfig.WidgetConfigBuilder builder = new WidgetConfig.WidgetConfigBuilder();
            builder.scrollable = preferences.getBoolean("Scrollable_"+appWidgetId, false);
            config = builder.build();
        }
        return config;
    }

    /**
     * get the WidgetConfig for a given widget id, if there is no config, applies default values
     * @param appWidgetId the appWidgetId of the widget
     */
    final WidgetConfig getWidgetConfigOrDefault(int appWidgetId) {
        WidgetConfig config = getWidgetConfig(appWidgetId);
        // Defaults apply only when neither the database nor the preferences know the id, and they
        // are not saved.
        if (config==null) {
            WidgetConfig.WidgetConfigBuilder builder = new WidgetConfig.WidgetConfigBuilder();
            builder.type1 = WidgetColumnType.TIMELINE_MENTIONS;
            builder.type2 = WidgetColumnType.MENTIONS;
            builder.type3 = WidgetColumnType.MESSAGES;
            config = builder.build();
        }
        return config;
    }

    @Override
    public WidgetConfig remove(Object key) {
        // Map removal also clears the preference flag; a key that is not an Integer throws
        // ClassCastException.
        return deleteWidgetConfig((Integer) key);
    }

    /**
     * delete the WidgetConfig for a given widget id
     * @param appWidgetId the appWidgetId of the widget
     */
    public WidgetConfig deleteWidgetConfig(Integer appWidgetId) {
        SharedPreferences preferences = Touiteur.appContext.getSharedPreferences("TouiteurPrefs_v1", Context.MODE_PRIVATE);
        // The preference key is removed asynchronously with apply, then the record is removed and
        // whatever the base removal returns is passed back.
        if (preferences.contains("Scrollable_"+appWidgetId)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("Scrollable_"+appWidgetId);
            editor.apply();
        }
        return super.remove(appWidgetId);
    }
}
