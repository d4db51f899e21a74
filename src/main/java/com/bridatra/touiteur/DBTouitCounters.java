package com.bridatra.touiteur;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bridatra.socialapi.Account;
import com.bridatra.touiteur.log.TouiteurLog;

import org.calrevio.asyncdb.InMemoryHashmapDb;
import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.InvalidEntry;
import org.calrevio.asyncdb.source.MapDatabaseElementHandler;
import org.calrevio.asyncdb.source.SqliteMapDataSource;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The unread counters: per account and touit type, the number of touits received and not read
 * yet, kept in memory and in the Counters table. TouitCounterListener adds what each update
 * brought, reading a column resets its type; the listeners hear of every change on the UI thread.
 */
public class DBTouitCounters extends InMemoryHashmapDb<AccountTouitType, Integer> {

    public interface TouitCountersListener {
        /** the counters of counterType changed, a negative type for every counter */
        default void onTouitCounterChanged(DBTouitCounters source, int counterType) {}

        /** the counters of counterType were set back to zero */
        default void onTouitCounterReset(DBTouitCounters source, int counterType) {}

        /** an update stored the touits of touitReceiverCounter for the account and type */
        default void onStoredTouitCounterChanged(@Nullable Account<?> account, int type, TouitReceiverCounter touitReceiverCounter) {}
    }

    // must be initialized before INSTANCE, the constructor uses it
    private static final MapDatabaseElementHandler<AccountTouitType,Integer> elementHandler = new MapDatabaseElementHandler<AccountTouitType,Integer>() {
        @NonNull
        @Override
        public AccountTouitType cursorToKey(@NonNull Cursor cursor) throws InvalidDbEntry {
            final int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
            final String accountStr = cursor.getString(cursor.getColumnIndex("ACCOUNT"));
            final Account account = AccountRegistry.getInstance().getAccountByKey(accountStr);
            if (account != null)
                return new AccountTouitType(account, type);
            // the account is gone, its row goes too
            throw new InvalidDbEntry(new InvalidEntry() {
                @NonNull
                @Override
                public String[] getSelectArgs() {
                    return new String[]{String.valueOf(type), accountStr};
                }
            });
        }
        @NonNull
        @Override
        public Integer cursorToValue(@NonNull Cursor cursor) {
            return cursor.getInt(cursor.getColumnIndex("COUNT"));
        }
        @NonNull
        @Override
        public String getKeySelectClause(AccountTouitType key) {
            return "TYPE=? AND ACCOUNT=?";
        }
        @NonNull
        @Override
        public String[] getKeySelectArgs(@NonNull AccountTouitType key) {
            return new String[] { String.valueOf(key.getTouitType()), AccountRegistry.getAccountKey(key.getAccount()) };
        }
    };

    private static DBTouitCounters INSTANCE;

    private final CopyOnWriteArrayList<TouitCountersListener> counterListeners = new CopyOnWriteArrayList<TouitCountersListener>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static synchronized DBTouitCounters getInstance() {
        if (INSTANCE == null)
            INSTANCE = new DBTouitCounters(Touiteur.appContext);
        return INSTANCE;
    }

    private DBTouitCounters(Context context) {
        super(new SqliteMapDataSource<AccountTouitType, Integer>(context, createSqliteHelper(context), "Counters", "TouitCounters.sqlite", elementHandler),
                "DBTouitCounters", TouiteurLog.getLogger());
    }

    private static SQLiteOpenHelper createSqliteHelper(Context context) {
        return new SQLiteOpenHelper(context, "TouitCounters.sqlite", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS Counters (TYPE INTEGER not null, ACCOUNT VARCHAR not null, COUNT INTEGER default 0, "
                        + "PRIMARY KEY (TYPE, ACCOUNT));");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Loading rows reads the accounts, so the accounts database is obtained first.
     */
    @Override
    protected void preloadInit(Object preloadObject) {
        AccountRegistry.getInstance();
        super.preloadInit(preloadObject);
    }

    @Override
    protected ContentValues getValuesFromData(AccountTouitType key, Integer counter, boolean isUpdate) throws RuntimeException {
        ContentValues values = new ContentValues(3);
        values.put("TYPE", key.getTouitType());
        values.put("ACCOUNT", AccountRegistry.getAccountKey(key.getAccount()));
        values.put("COUNT", counter);
        return values;
    }

    /**
     * @return the counter of the key, 0 when nothing was counted for it
     */
    @Override
    public Integer get(Object key) {
        Integer value = super.get(key);
        return value == null ? 0 : value;
    }

    public void addListener(TouitCountersListener listener) {
        counterListeners.addIfAbsent(listener);
    }

    public void removeListener(TouitCountersListener listener) {
        counterListeners.remove(listener);
    }

    /**
     * Counts the touits an update stored for the account and type.
     * @param replace true to set the counter to the given count, false to add the count to it
     */
    public void updateCounter(final Account<?> account, final int type, final TouitReceiverCounter counter, boolean replace) {
        AccountTouitType key = new AccountTouitType(account, type);
        mDataLock.lock();
        try {
            put(key, replace ? counter.getCounter() : get(key) + counter.getCounter());
        } finally {
            mDataLock.unlock();
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TouitCountersListener l : counterListeners) {
                    l.onStoredTouitCounterChanged(account, type, counter);
                    l.onTouitCounterChanged(DBTouitCounters.this, type);
                }
            }
        });
    }

    /**
     * @return the sum of the counters of the type over all the accounts
     */
    public int getCounter(int type) {
        return getCounter(new int[] { type });
    }

    /**
     * @return the sum of the counters of all these types over all the accounts
     */
    public int getCounter(int[] types) {
        int count = 0;
        mDataLock.lock();
        try {
            for (Map.Entry<AccountTouitType, Integer> e : getMap().entrySet()) {
                for (int type : types) {
                    if (e.getKey().getTouitType() == type) {
                        count += e.getValue();
                        break;
                    }
                }
            }
        } finally {
            mDataLock.unlock();
        }
        return count;
    }

    /**
     * @return the sum of the counters of the type over the accounts of the network
     */
    public int countUnreadForAccounts(Class<?> networkClass, int type) {
        int count = 0;
        mDataLock.lock();
        try {
            for (Map.Entry<AccountTouitType, Integer> e : getMap().entrySet()) {
                AccountTouitType key = e.getKey();
                if (key.getTouitType() == type && key.getAccount() != null
                        && key.getAccount().getUser().getNetworkClass() == networkClass)
                    count += e.getValue();
            }
        } finally {
            mDataLock.unlock();
        }
        return count;
    }

    /**
     * Sets the counters of the type back to zero for every account.
     */
    public void resetCounter(final int type) {
        mDataLock.lock();
        try {
            for (AccountTouitType key : getMap().keySet().toArray(new AccountTouitType[0])) {
                if (key.getTouitType() == type && super.get(key) != 0)
                    put(key, 0);
            }
        } finally {
            mDataLock.unlock();
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TouitCountersListener l : counterListeners)
                    l.onTouitCounterReset(DBTouitCounters.this, type);
            }
        });
    }
}
