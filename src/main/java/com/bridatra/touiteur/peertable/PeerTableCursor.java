/*
 * Reads the current row of a wrapped Cursor as a PeerTableModel, so a cursor position can be
 * passed wherever a model is expected, such as the builders that copy it into immutable objects.
 * Required columns throw NullPointerException when their stored value is null; optional columns
 * return null.
 */
package com.bridatra.touiteur.peertable;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bridatra.touiteur.base.AbstractCursor;

/**
 * Cursor wrapper for the {@code peer_table} table.
 */
public class PeerTableCursor extends AbstractCursor implements PeerTableModel {
    public PeerTableCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public long getId() {
        // If getLongOrNull yields null, auto-unboxing to long throws NullPointerException.
        return getLongOrNull(PeerTableColumns._ID);
    }

    @Override
    @NonNull
    public String getScreen() {
        String res = getStringOrNull(PeerTableColumns.SCREEN);
        if (res == null) {
            throw new NullPointerException("The value of 'screen' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    @Override
    @NonNull
    public NetworkType getNetwork() {
        Integer enumValue = getIntegerOrNull(PeerTableColumns.NETWORK);
        if (enumValue == null) {
            throw new NullPointerException("The value of 'network' in the database was null, which is not allowed according to the model definition");
        }
        // Decodes the ordinal written by PeerTableContentValues.putNetwork; for example, 1 yields
        // the second NetworkType constant. A stored value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return NetworkType.values()[enumValue];
    }

    /**
     * Can be {@code null}.
     */
    @Override
    @Nullable
    public String getName() {
        return getStringOrNull(PeerTableColumns.NAME);
    }

    /**
     * Can be {@code null}.
     */
    @Override
    @Nullable
    public String getAvatar() {
        return getStringOrNull(PeerTableColumns.AVATAR);
    }

    /**
     * Can be {@code null}.
     */
    @Override
    @Nullable
    public Long getFresh() {
        return getLongOrNull(PeerTableColumns.FRESH);
    }

}
