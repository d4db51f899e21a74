/*
 * Builds where-clause criteria on the session columns and runs them as a query through a
 * ContentResolver. Each filter method adds one condition through the base class and returns this,
 * so calls can be chained, as in new SessionSelection().idColumnGt(5).colblobContains("x"). The
 * query methods pass the built selection and its arguments to the resolver and wrap the result in
 * a SessionCursor, so the chain must be complete before querying.
 */
package com.bridatra.touiteur.session;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.AbstractSelection;

@SuppressWarnings("unused")
public class SessionSelection extends AbstractSelection<SessionSelection> {

    public SessionSelection() {
        super();
    }

    /**
     * Starts with a single equality test on the key's idColumn; the model handlers use it to find
     * one stored row.
     */
    public SessionSelection(@NonNull SessionKey key) {
        super();
        idColumn(key.getIdColumn());
    }

    @Override
    public Uri uri() {
        return SessionColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using the current selection criteria.
     */
    public SessionCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        // A null projection asks for all columns, and a null sortOrder leaves the ordering to the
        // provider.
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), sortOrder);
        // The resolver can return null, and that null is passed on unwrapped.
        if (cursor == null) {
            return null;
        }
        return new SessionCursor(cursor);
    }

    public SessionCursor query(ContentResolver contentResolver, String[] projection) {
        return query(contentResolver, projection, null);
    }

    public SessionCursor query(ContentResolver contentResolver) {
        return query(contentResolver, null, null);
    }

    public SessionSelection id(long... value) {
        // Because _ID equals ID_COLUMN, this filters the same column as idColumn, but qualified as
        // session.ID_COLUMN and with long values.
        addEquals("session." + SessionColumns._ID, toObjectArray(value));
        return this;
    }



    public SessionSelection idColumn(int... value) {
        addEquals(SessionColumns.ID_COLUMN, toObjectArray(value));
        return this;
    }

    public SessionSelection idColumnNot(int... value) {
        addNotEquals(SessionColumns.ID_COLUMN, toObjectArray(value));
        return this;
    }


    public SessionSelection idColumnGt(int value) {
        addGreaterThan(SessionColumns.ID_COLUMN, value);
        return this;
    }

    public SessionSelection idColumnGtEq(int value) {
        addGreaterThanOrEquals(SessionColumns.ID_COLUMN, value);
        return this;
    }

    public SessionSelection idColumnLt(int value) {
        addLessThan(SessionColumns.ID_COLUMN, value);
        return this;
    }

    public SessionSelection idColumnLtEq(int value) {
        addLessThanOrEquals(SessionColumns.ID_COLUMN, value);
        return this;
    }



    /**
     * The String varargs are passed as they are; only the int and long filters are converted to
     * object arrays.
     */
    public SessionSelection colblob(String... value) {
        addEquals(SessionColumns.COLBLOB, value);
        return this;
    }

    public SessionSelection colblobNot(String... value) {
        addNotEquals(SessionColumns.COLBLOB, value);
        return this;
    }

    public SessionSelection colblobLike(String... value) {
        addLike(SessionColumns.COLBLOB, value);
        return this;
    }

    public SessionSelection colblobContains(String... value) {
        addContains(SessionColumns.COLBLOB, value);
        return this;
    }

    public SessionSelection colblobStartsWith(String... value) {
        addStartsWith(SessionColumns.COLBLOB, value);
        return this;
    }

    public SessionSelection colblobEndsWith(String... value) {
        addEndsWith(SessionColumns.COLBLOB, value);
        return this;
    }

}
