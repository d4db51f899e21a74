/*
 * Exposes the current row of a wrapped database cursor as a Peer, reading each column when asked
 * rather than copying the row.
 */
package com.bridatra.touiteur.peers;

import android.database.Cursor;

import com.bridatra.touiteur.database.ColumnCachingCursor;

public final class PeerCursor extends ColumnCachingCursor implements Peer {
    public PeerCursor(Cursor c) {
        super(c);
    }

    @Override
    public long getPeerId() {
        // A null _id throws NullPointerException on unboxing.
        return getLongValue("_id").longValue();
    }

    @Override
    public String getScreen() {
        String value = getStringValue("screen");
        if (null == value)
            throw new NullPointerException("The value of 'screen' in the database was null, which is not allowed according to the model definition");
        return value;
    }

    @Override
    public NetworkType getNetwork() {
        Integer ordinal = getIntegerValue("network");
        if (null == ordinal)
            throw new NullPointerException("The value of 'network' in the database was null, which is not allowed according to the model definition");
        // Maps the stored ordinal back to NetworkType, matching PeerValuesBuilder.setNetwork.
        // Reordering the enum changes how existing rows read, and an out-of-range value throws.
        return NetworkType.values()[ordinal.intValue()];
    }

    @Override
    public String getName() {
        return getStringValue("name");
    }

    @Override
    public String getAvatar() {
        return getStringValue("avatar");
    }

    @Override
    public Long getFresh() {
        return getLongValue("fresh");
    }

    @Override
    public Long getUserId() {
        return getLongValue("user_id");
    }

    @Override
    public boolean isVerified() {
        // Stored 1 reads as true and any other number as false; a null column throws
        // NullPointerException.
        return getIntegerValue("IS_VERIFIED").intValue() == 1;
    }

    @Override
    public boolean isProtected() {
        return getIntegerValue("IS_PROTECTED").intValue() == 1;
    }

    @Override
    public long getUpdateTime() {
        // A null UPDATE_TIME throws NullPointerException on unboxing.
        return getLongValue("UPDATE_TIME").longValue();
    }
}
