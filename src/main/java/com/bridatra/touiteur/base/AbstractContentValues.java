package com.bridatra.touiteur.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * The values of a row to write through a content provider.
 */
public abstract class AbstractContentValues {

    /**
     * One set of values per instance. values() hands out this object itself, so changes made
     * through it go into insert().
     */
    protected final ContentValues mContentValues = new ContentValues();

    /**
     * @return the URI the values are written to
     */
    public abstract Uri uri();

    public ContentValues values() {
        return mContentValues;
    }

    /**
     * Inserts a row with these values.
     * @return the URI of the new row
     */
    public Uri insert(ContentResolver contentResolver) {
        // Writes to uri() the values as they are at the moment of the call.
        return contentResolver.insert(uri(), values());
    }
}
