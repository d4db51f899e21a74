package com.bridatra.touiteur.peertable;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.AbstractSelection;

/**
 * Selection for the {@code peer_table} table.
 */
public class PeerTableSelection extends AbstractSelection<PeerTableSelection> {
    @Override
    public Uri uri() {
        return PeerTableColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.
     * @param sortOrder       How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return A {@code PeerTableCursor} object, which is positioned before the first entry, or null.
     */
    public PeerTableCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        // The resolver may return null, for example when the provider cannot be reached; that null
        // is passed on instead of being wrapped.
        Cursor cursor = contentResolver.query(uri(), projection, sel(), args(), sortOrder);
        if (cursor == null) {
            return null;
        }
        return new PeerTableCursor(cursor);
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.
     * @return A {@code PeerTableCursor} object, which is positioned before the first entry, or null.
     */
    public PeerTableCursor query(ContentResolver contentResolver, String[] projection) {
        return query(contentResolver, projection, null);
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @return A {@code PeerTableCursor} object, which is positioned before the first entry, or null.
     */
    public PeerTableCursor query(ContentResolver contentResolver) {
        return query(contentResolver, null, null);
    }

    public PeerTableSelection() {
    }

    public PeerTableSelection(@NonNull PeerTableKey item) {
        // Zero or negative ids count as unsaved, so the row is found by its natural key instead.
        if (item.getId() > 0) {
            id(item.getId());
        } else {
            // Screen and network together identify a peer, so both conditions are required.
            screen(item.getScreen()).and().network(item.getNetwork());
        }
    }

    public PeerTableSelection id(long... value) {
        // Qualified with the table name so the id stays unambiguous if the query joins another
        // table with an _ID column.
        addEquals("peer_table." + PeerTableColumns._ID, toObjectArray(value));
        return this;
    }


    /**
     * Passing several values matches any of them.
     */
    public PeerTableSelection screen(String... value) {
        addEquals(PeerTableColumns.SCREEN, value);
        return this;
    }

    public PeerTableSelection screenNot(String... value) {
        addNotEquals(PeerTableColumns.SCREEN, value);
        return this;
    }

    public PeerTableSelection screenLike(String... value) {
        addLike(PeerTableColumns.SCREEN, value);
        return this;
    }

    public PeerTableSelection screenContains(String... value) {
        addContains(PeerTableColumns.SCREEN, value);
        return this;
    }

    public PeerTableSelection screenStartsWith(String... value) {
        addStartsWith(PeerTableColumns.SCREEN, value);
        return this;
    }

    public PeerTableSelection screenEndsWith(String... value) {
        addEndsWith(PeerTableColumns.SCREEN, value);
        return this;
    }


    /**
     * Enum arguments go to the base class as they are, which must turn them into the stored
     * ordinal form.
     */
    public PeerTableSelection network(NetworkType... value) {
        addEquals(PeerTableColumns.NETWORK, value);
        return this;
    }

    public PeerTableSelection networkNot(NetworkType... value) {
        addNotEquals(PeerTableColumns.NETWORK, value);
        return this;
    }


    public PeerTableSelection name(String... value) {
        addEquals(PeerTableColumns.NAME, value);
        return this;
    }

    public PeerTableSelection nameNot(String... value) {
        addNotEquals(PeerTableColumns.NAME, value);
        return this;
    }

    public PeerTableSelection nameLike(String... value) {
        addLike(PeerTableColumns.NAME, value);
        return this;
    }

    public PeerTableSelection nameContains(String... value) {
        addContains(PeerTableColumns.NAME, value);
        return this;
    }

    public PeerTableSelection nameStartsWith(String... value) {
        addStartsWith(PeerTableColumns.NAME, value);
        return this;
    }

    public PeerTableSelection nameEndsWith(String... value) {
        addEndsWith(PeerTableColumns.NAME, value);
        return this;
    }


    public PeerTableSelection avatar(String... value) {
        addEquals(PeerTableColumns.AVATAR, value);
        return this;
    }

    public PeerTableSelection avatarNot(String... value) {
        addNotEquals(PeerTableColumns.AVATAR, value);
        return this;
    }

    public PeerTableSelection avatarLike(String... value) {
        addLike(PeerTableColumns.AVATAR, value);
        return this;
    }

    public PeerTableSelection avatarContains(String... value) {
        addContains(PeerTableColumns.AVATAR, value);
        return this;
    }

    public PeerTableSelection avatarStartsWith(String... value) {
        addStartsWith(PeerTableColumns.AVATAR, value);
        return this;
    }

    public PeerTableSelection avatarEndsWith(String... value) {
        addEndsWith(PeerTableColumns.AVATAR, value);
        return this;
    }


    /**
     * Boxed values so a null entry can be passed to the equality match.
     */
    public PeerTableSelection fresh(Long... value) {
        addEquals(PeerTableColumns.FRESH, value);
        return this;
    }

    public PeerTableSelection freshNot(Long... value) {
        addNotEquals(PeerTableColumns.FRESH, value);
        return this;
    }

    /**
     * Takes a primitive long, so range filters cannot be given null.
     */
    public PeerTableSelection freshGt(long value) {
        addGreaterThan(PeerTableColumns.FRESH, value);
        return this;
    }

    public PeerTableSelection freshGtEq(long value) {
        addGreaterThanOrEquals(PeerTableColumns.FRESH, value);
        return this;
    }

    public PeerTableSelection freshLt(long value) {
        addLessThan(PeerTableColumns.FRESH, value);
        return this;
    }

    public PeerTableSelection freshLtEq(long value) {
        addLessThanOrEquals(PeerTableColumns.FRESH, value);
        return this;
    }

}
