/*
 * Keeps the ordered list of columns as a singleton map from position to column. The map is held in
 * memory and persisted to an SQLite file through a codec that stores each column as a serialized
 * blob keyed by its position. put and remove are routed to setColumn and removeColumn, which pad,
 * shift and compact entries so that positions stay 0 to size()-1. When loading ends, columns from
 * an older database file are migrated and defaults are added to an empty session. Bad, duplicate
 * and out-of-range entries are then repaired before the instance registers for account changes.
 * The mutating methods take mDataLock and pair pushModifyingTransaction with
 * popModifyingTransaction, and they call one another while holding both.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.touiteur.columndb.BlobValuesBuilder;
import com.bridatra.touiteur.columndb.ColumnKey;
import com.bridatra.touiteur.columndb.ColumnRecord;
import com.bridatra.touiteur.columndb.PositionProvider;
import com.bridatra.touiteur.columndb.PositionSelectionBuilder;
import com.bridatra.touiteur.columndb.SessionRow;
import com.bridatra.touiteur.columndb.SessionTable;
import com.bridatra.touiteur.columns.ColumnRestorableDBMentions;
import com.bridatra.touiteur.columns.ColumnRestorableDBMessages;
import com.bridatra.touiteur.columns.ColumnRestorableDBTweetsMentions;
import com.bridatra.touiteur.columns.ColumnRestorableFacebookComments;
import com.bridatra.touiteur.columns.ColumnRestorableFacebookWall;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.store.ColumnCodec;
import com.bridatra.touiteur.store.ColumnStoreHelper;
import com.bridatra.touiteur.store.KeyedEntryFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.calrevio.asyncdb.InMemoryHashmapDb;

/**
 * in memory SQL database to keep track of the columns while the application is running
 */
public final class DBColumnSession extends InMemoryHashmapDb<Integer, ColumnRestorableTouit<?, ?>> implements AccountsListener {

    /**
     * Maps between a position/column pair and the stored record: the key becomes the position
     * selection and the column's serialize() output becomes the blob, with onlyKey passed through
     * to SessionTable unchanged.
     */
    private static final ColumnCodec<Integer, ColumnRestorableTouit<?, ?>, ColumnRecord> converter = new ColumnCodec<Integer, ColumnRestorableTouit<?, ?>, ColumnRecord>() {
        @Override
        public ContentValues toValues(Integer key, ColumnRestorableTouit<?, ?> column, boolean onlyKey) {
            return SessionTable.TABLE.toContentValues(new PositionSelectionBuilder()
                    .setPosition(key.intValue())
                    .build(),
                    new BlobValuesBuilder()
                    .setBlob(column.serialize())
                    .build(),
                    onlyKey);
        }

        @Override
        public Integer getKey(ColumnRecord record) {
            return record.getPosition();
        }

        @Override
        public ColumnRestorableTouit<?, ?> getValue(ColumnRecord record) {
            // Reads the stored row from the record and turns its blob back into a column; a blob
            // that fails to deserialize gives null, which is logged together with the blob and
            // returned as null.
            SessionRow team = SessionTable.TABLE.readRow(record);

            ColumnRestorableTouit<?, ?> column = (ColumnRestorableTouit<?, ?>) ColumnRestorableTouit.deserialize(team.getBlob());
            if (column == null)
                TouiteurLog.e(DBColumnSession.class, "failed to read column from blob:" + team.getBlob());
            return column;
        }
    };

    /**
     * Created when the class is initialised, and the constructor builds the store from
     * Touiteur.appContext, so that context must already be set the first time DBColumnSession is
     * touched.
     */
    private static final DBColumnSession instance = new DBColumnSession();

    public static DBColumnSession getInstance() {
        return instance;
    }

    private DBColumnSession() {
        super(createStore(Touiteur.appContext), "DBColumnSession", TouiteurLog.getLogger());
        if (Touiteur.logger != null) Touiteur.logger.d("Created new DBColumnSession Instance");
    }

    /**
     * Builds the store in columnSession2.sqlite under the name session; each Integer key is
     * wrapped in a ColumnKey whose PositionProvider returns that integer, and cursors are wrapped
     * in ColumnRecord so the converter's getKey and getValue can read them.
     */
    private static ColumnStoreHelper<Integer, ColumnRestorableTouit<?, ?>, ColumnRecord, ColumnKey> createStore(Context context) {
        return new ColumnStoreHelper<Integer, ColumnRestorableTouit<?, ?>, ColumnRecord, ColumnKey>(context, DbHelper.getInstance(context), "session", "columnSession2.sqlite",
                new KeyedEntryFactory<Integer, ColumnRestorableTouit<?, ?>, ColumnRecord, ColumnKey>(converter) {
                    @Override
                    protected ColumnKey createKey(final Integer aInteger) {
                        return new ColumnKey(new PositionProvider() {
                            @Override
                            public int getPosition() {
                                return aInteger;
                            }
                        });
                    }
                }) {
            public ColumnRecord newRecord(Cursor cursor) {
                return new ColumnRecord(cursor);
            }

            @Override
            public Cursor wrapCursor(Cursor cursor) {
                return newRecord(cursor);
            }
        };
    }

    @Override
    protected ContentValues getValuesFromData(Integer key, ColumnRestorableTouit<?, ?> column, boolean onlyKey) throws RuntimeException {
        return toContentValues(key, column, onlyKey);
    }

    /**
     * Routing put through setColumn applies its null and negative-index checks and its padding;
     * setColumn itself calls super.put, because calling put there would recurse back into this
     * method.
     */
    @Override
    public ColumnRestorableTouit<?, ?> put(Integer key, ColumnRestorableTouit<?, ?> column) {
        return setColumn(key, column);
    }

    @Override
    protected void putEntry(Integer key, ColumnRestorableTouit<?, ?> column) {
        putValidEntry(key, column);
    }

    /**
     * Remove goes through removeColumn, which shifts later columns down one place; code that must
     * drop a single key without shifting calls super.remove instead, as the gap repair in
     * finishLoadingInMemory does.
     */
    @Override
    public ColumnRestorableTouit<?, ?> remove(Integer key) {
        return removeColumn(key);
    }

    /**
     * Appends the three defaults in order, so on an empty session they land at positions 0, 1 and
     * 2; each append has its own catch so one duplicate does not stop the others, and the method
     * always returns true.
     */
    private boolean addDefaultColumns() {
        pushModifyingTransaction();
        try {
            appendColumn(new ColumnRestorableDBTweetsMentions());
        } catch (ColumnAlreadyExists e) {
            TouiteurLog.e(DBColumnSession.class, "failed to add default Tweets+Mentions");
        }
        try {
            appendColumn(new ColumnRestorableDBMentions());
        } catch (ColumnAlreadyExists e) {
            TouiteurLog.e(DBColumnSession.class, "failed to add default Mentions");
        }
        try {
            appendColumn(new ColumnRestorableDBMessages());
        } catch (ColumnAlreadyExists e) {
            TouiteurLog.e(DBColumnSession.class, "failed to add default DMs");
        }
        popModifyingTransaction();

        return true;
    }

    /**
     * Set only when a logger exists, in startLoadingInMemory, and read for the elapsed-time
     * message at the end of finishLoadingInMemory.
     */
    private long loadStartTime;

    @Override
    protected void finishLoadingInMemory() {
        // handle the migration of the previous database file
        File previousDbFile = Touiteur.appContext.getDatabasePath("columnSession.sqlite");
        // When the older columnSession.sqlite file is still present, its columns replace whatever
        // was loaded: the map is cleared and each COLBLOB row is deserialized and appended in
        // query order.
        if (previousDbFile.exists()) {
            mDataLock.lock();
            pushModifyingTransaction();
            try {
                clear();

                Cursor c = null;
                SQLiteDatabase sess = null;
                try {
                    sess = Touiteur.appContext.openOrCreateDatabase("columnSession.sqlite", Context.MODE_PRIVATE, null);
                    c = sess.query("Session", null, null, null, null, null, null);
                    if (c.moveToFirst()) {
                        int idxBlob = c.getColumnIndex("COLBLOB");
                        do {
                            String str = c.getString(idxBlob);
                            ColumnRestorableTouit column = (ColumnRestorableTouit) ColumnRestorableTouit.deserialize(str);
                            try {
                                // ColumnAlreadyExists extends Throwable, not Exception, so the
                                // outer catch (Exception) would not catch it; catching it here
                                // lets the remaining rows still be migrated after a duplicate.
                                appendColumn(column);
                            } catch (ColumnAlreadyExists ex) {
                                TouiteurLog.e(DBColumnSession.class, "failed to recover double column " + column);
                            }
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    // an unreadable previous database is dropped
                } finally {
                    if (c != null) c.close();
                    if (sess != null) sess.close();
                }
            } finally {
                // The old file is deleted whether reading succeeded or failed, so later loads skip
                // this branch once the file is gone.
                Touiteur.appContext.deleteDatabase("columnSession.sqlite");
                popModifyingTransaction();
                mDataLock.unlock();
            }
        }

        // if we have an empty database, let's add default columns for new users
        if (size() == 0) {
            // size() is checked after the migration, so a migrated session with any columns gets
            // no defaults, while a session left with none gets the three defaults again on the
            // next load.
            addDefaultColumns();
        }

        // remove any bad entry in the database
        {
            // Drops entries with a negative key or a null column; the key set is rescanned from
            // the start after each removal instead of continuing over a set the removal has
            // changed, and the loop ends after a pass with no removal.
            boolean removedEntry;
            do {
                removedEntry = false;
                for (Integer vekey: getMap().keySet()) {
                    if (vekey != null && (vekey < 0 || get(vekey) == null)) {
                        removedEntry = removeColumn(vekey)!=null;
                    }
                    if (removedEntry) break;
                }
            } while (removedEntry);
        }

        // remove any duplicate column
        {
            // For each key, looks at every later position below size() for an equal column and
            // removes the first one found; removeColumn shifts the following columns down, so the
            // scan restarts. Example: A, B, A at 0 to 2 — key 0 matches position 2, which is
            // removed, leaving A, B.
            boolean removedEntry;
            do {
                removedEntry = false;
                for (Integer vekey: getMap().keySet()) {
                    ColumnRestorableTouit<?, ?> column = get(vekey);
                    for (Integer position=vekey+1; position<size(); position++) {
                        if (column.equals(get(position))) {
                            removedEntry = removeColumn(position)!=null;
                            break;
                        }
                    }
                    if (removedEntry) break;
                 }
            } while (removedEntry);
        }

        // fix any missing column
        {
            // Moves an entry whose key is at or beyond size() into the lowest free position below
            // size(). Example: keys 0, 1, 3 give size 3; key 3 is not below 3 and position 2 is
            // free, so the column is written at 2 and key 3 is dropped with super.remove, which
            // shifts nothing.
            boolean shiftedEntry;
            do {
                shiftedEntry = false;
                for (Integer vekey: getMap().keySet()) {
                    if (vekey<size()) continue;
                    for (int position=0; position<size(); position++) {
                        if (!containsKey(position)) {
                            setColumn(position, get(vekey));
                            super.remove(vekey);
                            shiftedEntry = true;
                            break;
                        }
                    }
                    if (shiftedEntry) break;
                }
            } while (shiftedEntry);
        }

        AccountManager.getInstance().addListener(this);
        super.finishLoadingInMemory();
        if (Touiteur.logger != null)
            Touiteur.logger.d("finished loading DBColumnSession in "+(System.currentTimeMillis()-loadStartTime));
    }

    @Override
    protected void startLoadingInMemory() {
        if (Touiteur.logger != null) {
            Touiteur.logger.d("started loading DBColumnSession");
            loadStartTime = System.currentTimeMillis();
        }
        super.startLoadingInMemory();
    }

    @Override
    protected void preloadInit(Object dbParam) {
        // load the accounts before the columns
        AccountManager.getInstance();
        super.preloadInit(dbParam);
    }

    /**
     * Null columns are logged and dropped; any other column is stored through the superclass's
     * putEntry.
     */
    protected void putValidEntry(Integer number, ColumnRestorableTouit<?, ?> column) {
        if (column == null) {
            TouiteurLog.w(DBColumnSession.class, "discard null column entry");
        } else {
            super.putEntry(number, column);
        }
    }

    @Override
    public void onAccountsChanged(boolean hasFacebook) {
    }

    /**
     * With hasFacebook and exactly one Facebook account, a wall column is appended if none exists;
     * with no Facebook account, wall and comments columns are removed.
     */
    @Override
    public void updateFacebookColumns(boolean hasFacebook) {
        mDataLock.lock();
        pushModifyingTransaction();
        try {
            if (hasFacebook && AccountManager.getInstance().getAccountCount(FacebookAccount.class)==1) {
                // mDataLock is taken a second time here while the outer hold is still in place;
                // the inner finally releases only this second hold.
                mDataLock.lock();
                try {
                    boolean hasWallColumn = false;
                    for (Integer key : getMap().keySet()) {
                        if (get(key) instanceof ColumnRestorableFacebookWall) {
                            hasWallColumn = true;
                            break;
                        }
                    }

                    if (!hasWallColumn) {
                        // where equals size(), so insertColumn takes its append path and the wall
                        // column goes after the last position.
                        int where = size();
                        try {
                            insertColumn(where, new ColumnRestorableFacebookWall());
                        } catch (ColumnAlreadyExists columnAlreadyExists) {
                            TouiteurLog.e(DBColumnSession.class, "failed to add default FB");
                        }
                    }
                } finally {
                    mDataLock.unlock();
                }

            } else if (!hasFacebook && AccountManager.getInstance().getAccountCount(FacebookAccount.class)==0) {
                // remove facebook columns
                for (int i=0; i<size(); ) {
                    // i is advanced only when the column is kept, because removeColumn shifts the
                    // next column into position i. Example: with Wall, Tweets, Comments, Wall is
                    // removed at 0, Tweets moves to 0 and is kept, then Comments is removed at 1.
                    if (get(i) instanceof ColumnRestorableFacebookWall
                            || get(i) instanceof ColumnRestorableFacebookComments) {
                        removeColumn(i);
                    } else {
                        i++;
                    }
                }
            }

            // Whenever hasFacebook is false, each column that uses an account but has none is
            // removed, again advancing i only past kept columns.
            if (!hasFacebook) {
                // remove columns that need an account but have none
                for (int i=0; i<size(); ) {
                    ColumnRestorableTouit<?, ?> column = get(i);
                    if (!column.usesAccount()) {
                        i++;
                    } else if (column.getAccount()==null) {
                        removeColumn(i);
                    } else {
                        i++;
                    }
                }
            }
        } finally {
            popModifyingTransaction();
            mDataLock.unlock();
        }
    }

    /**
     * Delegates to the shared converter, passing forAdd on as its onlyKey flag.
     */
    protected ContentValues toContentValues(Integer aKey, ColumnRestorableTouit<?, ?> aModel, boolean forAdd) throws RuntimeException {
        return converter.toValues(aKey, aModel, forAdd);
    }

    /**
     * Refuses a column equal to one already stored, checked with containsValue; otherwise writes
     * it at idx, replacing any column already there rather than shifting it.
     */
    public void addColumn(int idx, ColumnRestorableTouit<?, ?> column) throws ColumnAlreadyExists {
        mDataLock.lock();
        try {
            if (getMap().containsValue(column))
                throw new ColumnAlreadyExists();

            setColumn(idx, column);
        } finally {
            mDataLock.unlock();
        }
    }

    /**
     * Pads every position from size() up to idx-1 with null before writing. Example: size 2 and
     * idx 4 put null at 2 and 3, then the column at 4; the value returned is what super.put
     * reports for idx.
     */
    public ColumnRestorableTouit<?,?> setColumn(Integer idx, ColumnRestorableTouit<?, ?> column) {
        if (column==null) throw new IllegalArgumentException("Setting a null column at "+idx);
        if (idx<0) throw new IllegalArgumentException("Can't store a column at "+idx);

        mDataLock.lock();
        pushModifyingTransaction();
        try {
            while (size()<idx) {
                // just in case we are adding before any existing column
                super.put(size(), null);
            }
            return super.put(idx, column);
        } finally {
            popModifyingTransaction();
            mDataLock.unlock();
        }
    }

    /**
     * Uses size() as the index, so with positions 0 to size()-1 the column goes right after the
     * last one.
     */
    public void appendColumn(ColumnRestorableTouit<?,?> column) throws ColumnAlreadyExists {
        addColumn(size(), column);
    }

    /**
     * Returns true when both indices are equal. Returns false for negative indices or when either
     * index is at or beyond size(). With fixDb the columns are written with setColumn and no
     * duplicate check; otherwise two equal columns are refused with ColumnAlreadyExists.
     */
    public boolean swapColumns(int idxA, int idxB, boolean fixDb) throws ColumnAlreadyExists {
        if (idxA==idxB) return true;
        if (idxA<0 || idxB<0) return false;

        mDataLock.lock();
        pushModifyingTransaction();
        try {
            // Example: with size 3, swapColumns(0, 2, false) writes the column from 2 to 0 and the
            // one from 0 to 2, while swapColumns(0, 3, false) changes nothing and returns false.
            if (idxA < size() && idxB < size()) {
                ColumnRestorableTouit<?, ?> colA = get(idxA);
                ColumnRestorableTouit<?, ?> colB = get(idxB);
                if (fixDb) {
                    setColumn(idxA, colB);
                    setColumn(idxB, colA);
                } else {
                    if (colA != null && colA.equals(colB))
                        throw new ColumnAlreadyExists();
                    setColumn(idxA, colB);
                    setColumn(idxB, colA);
                }
                return true;
            }

        } finally {
            popModifyingTransaction();
            mDataLock.unlock();
        }

        return false;
    }

    /**
     * Returns the column that was at the key. A negative key is removed alone; otherwise each
     * later column moves down one place and the last position is removed. Example: size 4,
     * removing 1 copies 2 to 1 and 3 to 2, then removes 3, leaving size 3.
     */
    public ColumnRestorableTouit<?,?> removeColumn(Integer column) {
        mDataLock.lock();
        pushModifyingTransaction();
        try {
            ColumnRestorableTouit<?, ?> removed = get(column);
            if (column<0) {
                super.remove(column);
            } else {
                for (int i = column; i<size()-1; i++) {
                    setColumn(i, get(i + 1));
                }
                super.remove(size() - 1);
            }
            return removed;
        } finally {
            popModifyingTransaction();
            mDataLock.unlock();
        }
    }

    private void insertColumn(Integer position, ColumnRestorableTouit<?, ?> column) throws ColumnAlreadyExists {
        mDataLock.lock();
        // The lock is taken outside the try, so it is released by hand before the duplicate throw;
        // the finally below releases it on every other path.
        if (getMap().containsValue(column)) {
            mDataLock.unlock();
            throw new ColumnAlreadyExists();
        }

        pushModifyingTransaction();
        try {
            while (size()<position) {
                setColumn(size(), null);
            }
            // Appending is a single write, while inserting inside the list shifts from the end
            // down. Example: size 3 and position 1 copy 2 to 3 and 1 to 2, then write the new
            // column at 1.
            if (position == size()) {
                setColumn(size(), column);
            } else {
                for (int idx = size(); idx>position && idx>0; idx--) {
                    setColumn(idx, get(idx-1));
                }
                setColumn(position, column);
            }
        } finally {
            popModifyingTransaction();
            mDataLock.unlock();
        }
    }

    /**
     * Builds a new list under the lock, in position order and skipping null padding entries, so
     * later changes to the map do not alter it; the column objects themselves are shared with the
     * map.
     */
    public List<ColumnRestorableTouit<?, ?>> getColumns() {
        ArrayList<ColumnRestorableTouit<?, ?>> columns;
        mDataLock.lock();
        try {
            columns = new ArrayList<ColumnRestorableTouit<?, ?>>(size());
            for (int i=0; i<size(); i++) {
                if (get(i) != null)
                    columns.add(get(i));
            }
        } finally {
            mDataLock.unlock();
        }
        return columns;
    }

    /**
     * As a Throwable rather than an Exception it must be declared or caught by name wherever it
     * can escape.
     */
    public static class ColumnAlreadyExists extends Throwable {
        private static final long serialVersionUID = -8818932278784882153L;
    }
}
