package com.bridatra.touiteur.base;

import android.content.ContentValues;
import android.support.annotation.NonNull;

/**
 *         interface handling conversion between objects and {@link android.content.ContentValues}
 */
public interface MapDatabaseSerializer<KEY, VALUE, CURSOR extends AbstractCursor> {
    /**
     * @return a ContentValue describing the passed data
     */
    @NonNull
    public ContentValues getContentValuesFromData(@NonNull KEY key, @NonNull VALUE value, boolean full);

    /**
     * @return the key read from the cursor
     */
    @NonNull
    public KEY getKeyFromCursor(CURSOR cursor);

    /**
     * @return the value read from the cursor
     */
    @NonNull
    public VALUE getValueFromCursor(CURSOR cursor);

}
