/*
 * Builds the column-to-value map for writing a peer_table row, checks the required columns and
 * stores the network enum as its ordinal. The key/value constructor fills the columns from a
 * PeerTableKey and a PeerTableValue. On update it leaves out screen, screen_lower and network, so
 * only name, avatar and fresh are written. update sends the collected values to the content
 * resolver at CONTENT_URI, with an optional selection.
 */
package com.bridatra.touiteur.peertable;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bridatra.touiteur.base.AbstractContentValues;

/**
 * Content values for the {@code peer_table} table.
 */
public class PeerTableContentValues extends AbstractContentValues {
    @Override
    public Uri uri() {
        return PeerTableColumns.CONTENT_URI;
    }

    public PeerTableContentValues() {
    }

    public PeerTableContentValues(@NonNull PeerTableKey key, @NonNull PeerTableValue value, boolean update) {
        if (!update) putScreen(key.getScreen());
        // peer_table keys a row by screen_lower and network, and screen_lower may not be null
        if (!update) mContentValues.put("screen_lower", key.getScreen().toLowerCase());
        if (!update) putNetwork(key.getNetwork());
        putName(value.getName());
        putAvatar(value.getAvatar());
        putFresh(value.getFresh());
    }

    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where           The selection to use (can be {@code null}).
     */
    public int update(ContentResolver contentResolver, @Nullable PeerTableSelection where) {
        // A null selection passes null for both the clause and the arguments, which by
        // ContentResolver convention addresses every row behind the URI.
        return contentResolver.update(uri(), values(), where == null ? null : where.sel(), where == null ? null : where.args());
    }

    public PeerTableContentValues putScreen(@NonNull String value) {
        // The check is explicit because @NonNull is not enforced at run time.
        if (value == null) {
            throw new IllegalArgumentException("screen must not be null");
        }
        mContentValues.put(PeerTableColumns.SCREEN, value);
        return this;
    }


    public PeerTableContentValues putNetwork(@NonNull NetworkType value) {
        if (value == null) {
            throw new IllegalArgumentException("network must not be null");
        }
        // The ordinal is stored, so the first NetworkType constant is written as 0. Reordering the
        // enum changes how existing rows decode in PeerTableCursor.getNetwork.
        mContentValues.put(PeerTableColumns.NETWORK, value.ordinal());
        return this;
    }


    public PeerTableContentValues putName(@Nullable String value) {
        mContentValues.put(PeerTableColumns.NAME, value);
        return this;
    }

    public PeerTableContentValues putNameNull() {
        mContentValues.putNull(PeerTableColumns.NAME);
        return this;
    }


    public PeerTableContentValues putAvatar(@Nullable String value) {
        mContentValues.put(PeerTableColumns.AVATAR, value);
        return this;
    }

    public PeerTableContentValues putAvatarNull() {
        mContentValues.putNull(PeerTableColumns.AVATAR);
        return this;
    }


    public PeerTableContentValues putFresh(@Nullable Long value) {
        mContentValues.put(PeerTableColumns.FRESH, value);
        return this;
    }

    public PeerTableContentValues putFreshNull() {
        mContentValues.putNull(PeerTableColumns.FRESH);
        return this;
    }

}
