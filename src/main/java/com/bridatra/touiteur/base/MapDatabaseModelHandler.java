package com.bridatra.touiteur.base;

import android.support.annotation.NonNull;

import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.typed.TypedMapDatabaseElementHandler;

/**
 * Finds the row of a key with its selection and reads a key and its value from a row with its
 * serializer.
 */
public abstract class MapDatabaseModelHandler<KEY, VALUE, CURSOR extends AbstractCursor, SELECTION extends AbstractSelection<SELECTION>>
        implements TypedMapDatabaseElementHandler<KEY, VALUE> {

    @NonNull
    public final MapDatabaseSerializer<KEY, VALUE, CURSOR> serializer;

    protected MapDatabaseModelHandler(@NonNull MapDatabaseSerializer<KEY, VALUE, CURSOR> serializer) {
        this.serializer = serializer;
    }

    /**
     * @return the selection of the row holding the key
     */
    protected abstract SELECTION getItemSelection(@NonNull KEY item);

    /**
     * Built again by getKeySelectArgs, so getItemSelection must give the same clause and arguments
     * at every call for the same key.
     */
    @Override
    public String getKeySelectClause(KEY key) {
        return getItemSelection(key).sel();
    }

    @Override
    public String[] getKeySelectArgs(KEY key) {
        return getItemSelection(key).args();
    }

    /**
     * Unchecked cast from Object. The cursor must be the CURSOR type, or the serializer fails when
     * it reads from it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public KEY cursorToKey(Object cursor) throws InvalidDbEntry {
        return serializer.getKeyFromCursor((CURSOR) cursor);
    }

    /**
     * Unlike cursorToKey, declares no InvalidDbEntry.
     */
    @SuppressWarnings("unchecked")
    @Override
    public VALUE cursorToValue(Object cursor) {
        return serializer.getValueFromCursor((CURSOR) cursor);
    }
}
