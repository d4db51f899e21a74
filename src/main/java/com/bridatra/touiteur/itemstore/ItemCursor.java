package com.bridatra.touiteur.itemstore;

import android.database.Cursor;

import com.bridatra.touiteur.database.ColumnCachingCursor;

/**
 * Cursor wrapper for item rows.
 */
public final class ItemCursor extends ColumnCachingCursor implements ItemRow {
    
    public ItemCursor(Cursor c) {
        super(c);
    }
    
    /**
     * Get the {@code ID_COLUMN} value.
     */
    @Override
    public int getId() {
        // Column lookups go through the name cache kept by ColumnCachingCursor.
        return getIntegerValue("ID_COLUMN");
    }
    
    /**
     * Get the {@code COLBLOB} value.
     * Throws if the stored value is {@code null}.
     */
    @Override
    public String getBlob() {
        // A null blob is treated as corrupt data and is rejected here instead of being passed on
        // to callers.
        String value = getStringValue("COLBLOB");
        if (null == value) {
            throw new NullPointerException("The value of 'colblob' in the database was null, which is not allowed according to the model definition");
        }
        return value;
    }
    
}
