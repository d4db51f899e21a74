/*
 * Keeps the user's ordered list of columns in memory, keyed by position, and mirrors it to the
 * session table of columnSession2.sqlite through a codec that stores each column as a serialized
 * blob under its position id. One shared instance is used. Writes and removals go through
 * putColumn and removeColumn, which hold the data lock and a modifying transaction, pad gaps with
 * null entries and shift later columns down after a removal. When loading ends, columns from the
 * older session database are migrated, defaults are added to an empty session, the map is
 * repaired, and the instance starts listening for account changes, adding or dropping columns as
 * accounts come and go.
 */
package com.bridatra.touiteur;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.touiteur.columns.ColumnRestorableDBMentions;
import com.bridatra.touiteur.columns.ColumnRestorableDBMessages;
import com.bridatra.touiteur.columns.ColumnRestorableDBTweetsMentions;
import com.bridatra.touiteur.columns.ColumnRestorableFacebookComments;
import com.bridatra.touiteur.columns.ColumnRestorableFacebookWall;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.database.IdListBase;
import com.bridatra.touiteur.database.KeyValueMapper;
import com.bridatra.touiteur.database.MapDataSource;
import com.bridatra.touiteur.database.MapHandler;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.itemstore.Blob;
import com.bridatra.touiteur.itemstore.HasBlob;
import com.bridatra.touiteur.itemstore.IdFilter;
import com.bridatra.touiteur.itemstore.Item;
import com.bridatra.touiteur.itemstore.ItemCursor;
import com.bridatra.touiteur.itemstore.ItemId;
import com.bridatra.touiteur.itemstore.ItemMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.calrevio.asyncdb.InMemoryHashmapDb;

/**
 * Persist the information about the columns
 */
public final class ColumnSessionDb extends InMemoryHashmapDb<Integer, ColumnRestorableTouit<?,?>> implements AccountRegistry.AccountListener {
    /**
     * Checked signal, thrown by setColumn when an equal column is already stored at any position
     * and by swapColumns when both swapped columns are equal; callers such as addDefaultColumns
     * log it and move on.
     */
    public static final class DuplicateColumnException extends Throwable {
        private static final long serialVersionUID = -8818932278784882153L;
    }

    /**
     * Translates between database rows and map entries: the row id is the column position and the
     * blob holds the serialized column.
     */
    private static final KeyValueMapper<Integer, ColumnRestorableTouit<?, ?>, ItemCursor> touitCodec = new KeyValueMapper<Integer, ColumnRestorableTouit<?,?>, ItemCursor>() {
        @Override
        public Integer readKey(ItemCursor element) {
            return element.getId();
        }

        @Override
        public ColumnRestorableTouit<?, ?> readValue(ItemCursor element) {
            ItemCursor cursor = element;
            HasBlob blob = ItemMapper.INSTANCE.readBlob(cursor);
            // A blob that fails to deserialize yields null, which is logged and still returned as
            // the value.
            ColumnRestorableTouit<?, ?> column = (ColumnRestorableTouit<?, ?>) ColumnRestorableTouit.deserialize(blob.getBlob());
            if (column==null) PlumeLog.logInfo(ColumnSessionDb.class, "failed to read column from blob:" + blob.getBlob());
            return column;
        }

        @Override
        public ContentValues toValues(Integer pkey, ColumnRestorableTouit<?, ?> value, boolean needsId) {
            Item.ItemBuilder itemBuilder = new Item.ItemBuilder();
            // The position becomes the row id, so the table keeps one row per position.
            itemBuilder.id = pkey;
            Item item = itemBuilder.build();
            Blob.BlobBuilder blobBuilder = new Blob.BlobBuilder();
            blobBuilder.blob = value.serialize();
            // needsId is passed through, so the mapper decides whether the id goes into the
            // values.
            return ItemMapper.INSTANCE.buildContentValues(item, blobBuilder.build(), needsId);
        }
    };

    /**
     * Built when the class is initialized, so Touiteur.appContext must already be set because the
     * constructor passes it to the data source and the open helper.
     */
    private static final ColumnSessionDb instance = new ColumnSessionDb();

    public static ColumnSessionDb getInstance() {
        return instance;
    }

    /**
     * Set only when a logger exists, and read only for the load-time message under the same
     * condition.
     */
    private long loadStartTime;
    private ColumnSessionDb() {
        super(new MapDataSource(Touiteur.appContext, ColumnSessionOpenHelper.getInstance(Touiteur.appContext), "session", "columnSession2.sqlite", new MapHandler(touitCodec) {
            @Override
            public IdListBase toSelection(Object pKey) {
                // Restricts reads and writes for a key to the row whose id equals that position.
                final Integer position = (Integer) pKey;
                return new IdFilter(new ItemId() {
                    @Override
                    public int getId() {
                        return position.intValue();
                    }
                });
            }

        }) {
            @Override
            public Cursor wrapCursor(Cursor cursor) {
                // Wraps raw cursors so the codec can read ids and blobs through ItemCursor.
                return new ItemCursor(cursor);
            }
        }, "DBColumnSession",
        PlumeLog.getLogger());
        if (Touiteur.logger != null) Touiteur.logger.d("Created new DBColumnSession Instance");
    }

    /**
     * Appends the three default columns in one modifying transaction; a column refused as a
     * duplicate is logged and skipped, and the method returns true in every case.
     */
    private boolean addDefaultColumns() {
        pushModifyingTransaction();
        try {
            addColumn(new ColumnRestorableDBTweetsMentions());
        } catch (DuplicateColumnException e) {
            PlumeLog.logInfo(ColumnSessionDb.class, "failed to add default Tweets+Mentions");
        }
        try {
            addColumn(new ColumnRestorableDBMentions());
        } catch (DuplicateColumnException e) {
            PlumeLog.logInfo(ColumnSessionDb.class, "failed to add default Mentions");
        }
        try {
            addColumn(new ColumnRestorableDBMessages());
        } catch (DuplicateColumnException e) {
            PlumeLog.logInfo(ColumnSessionDb.class, "failed to add default DMs");
        }
        popModifyingTransaction();
        return true;
    }

    @Override
    public void finishLoadingInMemory() {
        // migrate the columns from the old session database, then drop it
        File oldFile = Touiteur.appContext.getDatabasePath("columnSession.sqlite");
        // The old file is deleted in the finally block below, so this migration runs at most once.
        if (oldFile.exists()) {
            mDataLock.lock();
            pushModifyingTransaction();
            try {
                // Empties the map so migrated columns are appended from position zero in the order
                // the query returns them.
                clear();
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = Touiteur.appContext.openOrCreateDatabase("columnSession.sqlite", Context.MODE_PRIVATE, null);
                    try {
                        cursor = db.query("Session", null, null, null, null, null, null);

                        if (cursor.moveToFirst()) {
                            int iclcolblob = cursor.getColumnIndex("COLBLOB");

                            do {
                                // Each COLBLOB string is deserialized and appended; a column equal
                                // to one already migrated is logged and dropped.
                                ColumnRestorableTouit<?, ?> col = (ColumnRestorableTouit<?, ?>) ColumnRestorableTouit.deserialize(cursor.getString(iclcolblob));
                                try {
                                    addColumn(col);
                                } catch (ColumnSessionDb.DuplicateColumnException e) {
                                    PlumeLog.logInfo(ColumnSessionDb.class, "failed to recover double column "+col);
                                }
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                    } finally {
                        db.close();
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } finally {
                // The old database is deleted even when reading failed, since exceptions above are
                // caught and ignored.
                Touiteur.appContext.deleteDatabase("columnSession.sqlite");
                popModifyingTransaction();
                mDataLock.unlock();
            }
        }

        // A session that is new or got nothing from migration receives the defaults.
        if (size() == 0) {
            addDefaultColumns();
        }

        // check and remove spaces in the session
        boolean removed = false;
        // Each removal shifts later positions and changes the key set, so the scan restarts from
        // the start after every removal until a full pass removes nothing.
        do {
            removed = false;
            for (Integer position : getMap().keySet()) {
                if (position==null) continue;
                // Negative keys and null entries, such as padding left by putColumn, are removed.
                if (position.intValue()<0 || get(position)==null) {
                    removed = removeColumn(position)!=null;
                }
                if (removed) break;
            }
        } while (removed);

        // check and remove duplicated columns
        do {
            removed = false;
            for (Integer position : getMap().keySet()) {
                ColumnRestorableTouit<?, ?> column = get(position);
                // Compares a column only with later positions; e.g. with A, B, A at 0 to 2,
                // position 2 is removed, leaving A, B.
                int nextPosition = position+1;
                while (nextPosition<size()) {
                    if (column.equals(get(nextPosition))) {
                        removed = removeColumn(Integer.valueOf(nextPosition))!=null;
                        break;
                    }
                    nextPosition++;
                }
                if (removed) break;
            }
        } while (removed);

        // check the session and move rows if there are holes
        do {
            removed = false;
            for (Integer position : getMap().keySet()) {
                // A key at or beyond size() lies past the number of entries, so its column is
                // moved into a missing index below size().
                if (position>=size()) for (int i=0; i<size(); i++)
                    if (!containsKey(i)) {
                        putColumn(Integer.valueOf(i), get(position));
                        removeColumn(position);
                        removed = true;
                    }
                if (removed) break;
            }
        } while (removed);

        // From here on onAccountsChanged can add or remove columns of this session.
        AccountRegistry.getInstance().addListener(this);
        super.finishLoadingInMemory();
        if (Touiteur.logger != null) Touiteur.logger.d("finished loading DBColumnSession in "+(System.currentTimeMillis()-loadStartTime));
    }

    @Override
    public void startLoadingInMemory() {
        if (Touiteur.logger != null) {
            Touiteur.logger.d("started loading DBColumnSession");
            loadStartTime = System.currentTimeMillis();
        }
        super.startLoadingInMemory();
    }

    @Override
    public void preloadInit(Object loadKey) {
        // we need to initialize the Account registry before we start loading the session
        AccountRegistry.getInstance();
        super.preloadInit(loadKey);
    }

    /**
     * Refuses a column equal to any stored one, even at this same position, then stores it through
     * putColumn under the data lock.
     */
    public void setColumn(int position, ColumnRestorableTouit<?, ?> col) throws DuplicateColumnException {
        mDataLock.lock();
        try {
            if (getMap().containsValue(col))
                throw new DuplicateColumnException();
            else
                putColumn(Integer.valueOf(position), col);
        } finally {
            mDataLock.unlock();
        }
    }

    /**
     * @param pos position must be zero or more
     */
    private ColumnRestorableTouit<?, ?> putColumn(Integer pos, ColumnRestorableTouit<?, ?> col) {
        // Null columns and negative positions are rejected before any lock is taken.
        if (col==null) {
            throw new IllegalArgumentException("Setting a null column at "+pos);
        } else if (pos.intValue()<0) {
            throw new IllegalArgumentException("Can't store a column at "+pos);
        } else {
            mDataLock.lock();
            pushModifyingTransaction();
            try {
                // Pads the gap with null entries; e.g. with size 2 and pos 4, nulls go to 2 and 3
                // and the column to 4. super.put is used so the padding skips this class's put
                // override, which would reject null.
                while (size()<pos.intValue()) {
                    super.put(Integer.valueOf(size()), null);
                }
                // Returns the column that was at pos, or null if none.
                return super.put(pos, col);
            } finally {
                popModifyingTransaction();
                mDataLock.unlock();
            }
        }
    }

    /**
     * Appends at the current size, which is the next free position when positions run from zero
     * without gaps.
     */
    public void addColumn(ColumnRestorableTouit<?, ?> column) throws DuplicateColumnException {
        setColumn(size(), column);
    }

    /**
     * Returns true when both positions are the same, false when either is negative or past the
     * end. When notifyListener is false, two equal columns are refused with
     * DuplicateColumnException.
     */
    public boolean swapColumns(int pos1, int pos2, boolean notifyListener) throws DuplicateColumnException {
        if (pos1==pos2)
            return true;

        if (pos1<0 || pos2<0)
            return false;

        mDataLock.lock();
        pushModifyingTransaction();
        try {
            // Checked after taking the lock so the size cannot change between this check and the
            // swap.
            if (pos1>=size() || pos2>=size())
                return false;

            ColumnRestorableTouit<?, ?> tmpCol1 = get(pos1);
            ColumnRestorableTouit<?, ?> tmpCol2 = get(pos2);

            if (notifyListener) {
                // The two reads above hold both columns, so overwriting pos1 first loses nothing.
                putColumn(pos1, tmpCol2);
                putColumn(pos2, tmpCol1);
            } else {
                // both columns are stored already, so only two equal columns are refused
                if (tmpCol1 != null && tmpCol1.equals(tmpCol2))
                    throw new DuplicateColumnException();
                putColumn(pos1, tmpCol2);
                putColumn(pos2, tmpCol1);
            }

        } finally {
            popModifyingTransaction();
            mDataLock.unlock();
        }

        return true;
    }

    /**
     * A negative key is simply dropped. Otherwise every later column moves down one place and the
     * last entry is deleted: with columns at 0 to 3, removing 1 copies 2 to 1 and 3 to 2, then
     * deletes 3, leaving size 3. Returns the column that was at the key.
     */
    public ColumnRestorableTouit<?, ?> removeColumn(Integer column) {
        mDataLock.lock();
        pushModifyingTransaction();
        try {
            ColumnRestorableTouit<?, ?> deletedColumn = get(column);
            if (column.intValue()<0) {
                super.remove(column);
            } else {
                // shift the following columns down by one
                for (int i=column.intValue(); i<size()-1; i++) {
                    putColumn(Integer.valueOf(i), get(Integer.valueOf(i+1)));
                }
                super.remove(Integer.valueOf(size()-1));
            }

            return deletedColumn;
        } finally {
            popModifyingTransaction();
            mDataLock.unlock();
        }
    }

    @Override
    public void onAccountRemoving() {
    }

    @Override
    public void onAccountsChanged(boolean isAdded) {
        mDataLock.lock();
        pushModifyingTransaction();
        try {
            // A wall column is offered only when this addition leaves exactly one authorized
            // Facebook account.
            if (isAdded && AccountRegistry.getInstance().countAuthorizedAccounts(FacebookAccount.class)==1) {
                mDataLock.lock();
                try {
                    boolean hasWall = false;
                    for (Integer pos : getMap().keySet()) {
                        ColumnRestorableTouit<?, ?> col = get(pos);
                        if (col instanceof ColumnRestorableFacebookWall) {
                            hasWall = true;
                            break;
                        }
                    }
                    // add a FB wall column to the session if there's not already one
                    if (!hasWall) {
                        // The new column goes at the end; since position equals size(), the
                        // padding loop does nothing and the append branch is taken.
                        int pos = size();
                        try {
                            Integer position = Integer.valueOf(pos);
                            ColumnRestorableFacebookWall col = new ColumnRestorableFacebookWall();
                            mDataLock.lock();
                            // An equal wall column already stored is reported as a duplicate and
                            // logged below.
                            if (getMap().containsValue(col))
                                throw new DuplicateColumnException();
                            pushModifyingTransaction();
                            try {
                                while (size()<position.intValue()) {
                                    putColumn(Integer.valueOf(size()), null);
                                }
                                if (position.intValue()==size()) {
                                    putColumn(Integer.valueOf(size()), col);
                                } else {
                                    for (int i=size(); i>position.intValue() && i>0; i--)
                                        putColumn(Integer.valueOf(i), get(Integer.valueOf(i-1)));
                                    putColumn(position, col);
                                }
                            } finally {
                                popModifyingTransaction();
                                mDataLock.unlock();
                            }

                        } catch (DuplicateColumnException e) {
                            PlumeLog.logInfo(ColumnSessionDb.class, "failed to add default FB");
                        }
                    }
                } finally {
                    mDataLock.unlock();
                }
            } else if (!isAdded && AccountRegistry.getInstance().countAuthorizedAccounts(FacebookAccount.class)==0) {
                // remove Facebook specific columns, they have no more account to run
                for (int pos=0; pos<size(); ) {
                    ColumnRestorableTouit<?, ?> col = get(pos);
                    if (col instanceof ColumnRestorableFacebookWall || col instanceof ColumnRestorableFacebookComments)
                        removeColumn(Integer.valueOf(pos));
                    else
                        pos++;
                }
            }

            if (!isAdded) {
                // remove account specific columns whose account is gone
                for (int pos=0; pos<size(); ) {
                    ColumnRestorableTouit<?, ?> col = get(pos);
                    // Columns that take an account parameter but whose account no longer resolves
                    // are removed, with the same scan as above.
                    if (col.hasParam("account") && col.getAccount()==null)
                        removeColumn(Integer.valueOf(pos));
                    else
                        pos++;
                }
            }
        } finally {
            popModifyingTransaction();
            mDataLock.unlock();
        }
    }

    /**
     * Returns stored columns in position order, skipping null padding, so list indexes can differ
     * from positions when gaps exist.
     */
    public List<ColumnRestorableTouit<?, ?>> getColumns()
    {
        mDataLock.lock();
        try {
            List<ColumnRestorableTouit<?, ?>> columns = new ArrayList<>(size());
            for (int pos=0; pos<size(); pos++) {
                if (get(pos)!=null)
                    columns.add(get(Integer.valueOf(pos)));
            }
            return columns;
        } finally {
            mDataLock.unlock();
        }
    }

    @Override
    public ContentValues getValuesFromData(Integer pKey, ColumnRestorableTouit<?, ?> pData,
            boolean pNeedRowId) throws RuntimeException {
        // Uses the same codec as the data source, so rows written by either path share one layout.
        return touitCodec.toValues(pKey, pData, pNeedRowId);
    }

    @Override
    public ColumnRestorableTouit<?, ?> put(Integer key, ColumnRestorableTouit<?, ?> value) {
        // Routes the generic map put through putColumn, so its checks, padding, lock and
        // transaction apply.
        return putColumn(key, value);
    }

    @Override
    public void putEntry(Integer key, ColumnRestorableTouit<?, ?> value) {
        // Null values are logged and dropped instead of reaching the parent.
        if (value==null) {
            PlumeLog.logWarning(ColumnSessionDb.class, "discard null column entry");
            return;
        }
        super.putEntry(key, value);
    }

    @Override
    public ColumnRestorableTouit<?, ?> remove(Object key) {
        // Generic removal shifts later columns down like removeColumn; a key that is not an
        // Integer fails the cast.
        return removeColumn((Integer) key);
    }

}
