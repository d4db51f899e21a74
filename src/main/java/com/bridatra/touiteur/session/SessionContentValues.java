/*
 * Builds the column values for inserting or updating a session row, and can run an update through
 * a ContentResolver at the session URI.
 */
package com.bridatra.touiteur.session;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bridatra.touiteur.base.AbstractContentValues;

@SuppressWarnings("unused")
public class SessionContentValues extends AbstractContentValues {

    public SessionContentValues() {
    }

    /**
     * When forUpdate is true the ID_COLUMN key is left out, so only COLBLOB is written; for an
     * insert both columns are set. SessionDatabaseSerializer passes one SessionModel as both key
     * and value.
     */
    public SessionContentValues(@NonNull SessionKey key, @NonNull SessionValue value, boolean forUpdate) {
        if (!forUpdate)
        putIdColumn(key.getIdColumn());
        putColblob(value.getColblob());
    }

    @Override
    public Uri uri() {
        return SessionColumns.CONTENT_URI;
    }

    public int update(ContentResolver contentResolver, @Nullable SessionSelection where) {
        // A null selection sends null for both the where clause and its arguments; the int
        // returned is the row count the resolver reports.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }


    public SessionContentValues putIdColumn(int value) {
        mContentValues.put(SessionColumns.ID_COLUMN, value);
        return this;
    }

    /**
     * Rejects null explicitly because the annotation alone does not stop a caller from passing it.
     */
    public SessionContentValues putColblob(@NonNull String value) {
        if (value == null) {
            throw new IllegalArgumentException("colblob must not be null");
        }
        mContentValues.put(SessionColumns.COLBLOB, value);
        return this;
    }

}
