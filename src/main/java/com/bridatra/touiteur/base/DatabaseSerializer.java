package com.bridatra.touiteur.base;

import android.content.ContentValues;
import android.support.annotation.NonNull;

/**
 *         interface handling conversion between objects and {@link android.content.ContentValues}
 */
public interface DatabaseSerializer<MODEL extends BaseModel, CURSOR extends AbstractCursor> {
    /**
     * @return a ContentValue describing the passed data
     */
    @NonNull
    public ContentValues getContentValuesFromData(@NonNull MODEL data, boolean full);

    /**
     * @return the data read from the cursor
     */
    @NonNull
    public MODEL getValueFromCursor(CURSOR cursor);

}
