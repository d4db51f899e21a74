/*
 * Wraps a Cursor and adds typed getters that find a column by name and return null when the stored
 * value is SQL NULL, so callers can tell a missing value from a stored one. Each getter resolves
 * the index with getColumnIndexOrThrow, so an unknown column name throws IllegalArgumentException
 * instead of reading some other column.
 */
package com.bridatra.touiteur.base;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor reading its columns by name, a NULL value read as {@code null}.
 */
public abstract class AbstractCursor extends CursorWrapper {

    public AbstractCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * @return the id of the current row
     */
    public abstract long getId();

    public String getStringOrNull(String colName) {
        int index = getColumnIndexOrThrow(colName);
        if (isNull(index)) return null;
        return getString(index);
    }

    public Integer getIntegerOrNull(String colName) {
        int index = getColumnIndexOrThrow(colName);
        if (isNull(index)) return null;
        return getInt(index);
    }

    public Long getLongOrNull(String colName) {
        int index = getColumnIndexOrThrow(colName);
        if (isNull(index)) return null;
        return getLong(index);
    }

    public Float getFloatOrNull(String colName) {
        int index = getColumnIndexOrThrow(colName);
        if (isNull(index)) return null;
        return getFloat(index);
    }

    public Double getDoubleOrNull(String colName) {
        int index = getColumnIndexOrThrow(colName);
        if (isNull(index)) return null;
        return getDouble(index);
    }

    public Boolean getBooleanOrNull(String colName) {
        int index = getColumnIndexOrThrow(colName);
        if (isNull(index)) return null;
        // Booleans are stored as integers: any non-zero value reads as true, so a stored 1 gives
        // true and 0 gives false, matching the 1 and 0 that AbstractSelection binds for a Boolean.
        return getInt(index) != 0;
    }

    public byte[] getBlobOrNull(String colName) {
        int index = getColumnIndexOrThrow(colName);
        if (isNull(index)) return null;
        return getBlob(index);
    }
}
